// Stand-in for the UHF module's driver types (a device, not served anywhere): the LED tag read's
// result, filled by com.handheld.uhfr.UHFRManager.ReadTagLED.
package com.uhf.api.cls;

import java.util.ArrayList;
import java.util.List;

public class R2000_calibration {
    public static class TagLED_DATA {
        public List<Reader.TAGINFO> Tags = new ArrayList<>();
    }
}
