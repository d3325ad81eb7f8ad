// Stand-in for the handheld's serial port driver (a device, not served anywhere): it switches
// nothing, it logs what the device would do.
package cn.pda.serialport;

import android.util.Log;

import java.io.IOException;

public class SerialPort {
    private static final String TAG = "SerialPort";

    public SerialPort() {
    }

    public SerialPort(int port, int baudrate, int flags) throws IOException {
        Log.i(TAG, "open port " + port + " at " + baudrate);
    }

    public void power_5Voff() {
        Log.i(TAG, "5V power off");
    }

    public void close() {
        Log.i(TAG, "close port");
    }
}
