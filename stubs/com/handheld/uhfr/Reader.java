// Stand-in for the UHF module's driver types (a device, not served anywhere): a temperature tag
// read by com.handheld.uhfr.UHFRManager.getYueheTagTemperature.
package com.handheld.uhfr;

public class Reader {
    public static class TEMPTAGINFO {
        public byte[] Epc;
        public short Epclen;
        public double Temperature;
    }
}
