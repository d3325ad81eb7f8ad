// Stand-in for the handheld's serial port helper (a device's driver, not served anywhere).
package cn.pda.serialport;

public class Tools {
    public static byte[] HexString2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
