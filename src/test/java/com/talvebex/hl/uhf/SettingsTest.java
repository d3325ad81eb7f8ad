/*
 * Checks the controller's open, close, version, debug logging and radio settings against the
 * simulated module, reading Robolectric's captured log through ShadowLog. Setting tests set a
 * value and read it back through the matching getter. Refusal tests check that an out-of-range
 * value calls back false and keeps the old setting. The last test calls every method without open
 * and expects the empty answer of each.
 */
package com.talvebex.hl.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uhf.api.cls.Reader;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Debug logging, open, close, version and the reader's settings. */
public class SettingsTest extends ModuleTestBase {
    @Test
    public void debugLoggingFollowsTheSwitch() {
        // Debug is switched on before open, so open's own logging counts.
        assertEquals(true, call(cb -> module.setDebuggable(true, cb)));
        open();
        int logged = ShadowLog.getLogsForTag(module.TAG).size();
        assertTrue(logged > 0);
        assertEquals(true, call(cb -> module.setDebuggable(false, cb)));
        // With debug off, a further call must add no line under the module's tag.
        call(module::getHardware);
        assertEquals(logged, ShadowLog.getLogsForTag(module.TAG).size());
    }

    @Test
    public void opensTheShippedModuleAndReadsItsVersion() {
        // Uses the module file under stubs instead of the test's; its version must contain 1.1.02.
        System.setProperty("uhf.module", "stubs/module.txt");
        open();
        assertTrue(((String) call(module::getHardware)).contains("1.1.02"));
    }

    @Test
    public void openWithNoModuleFailsAndSwitchesThePortsPowerOff() {
        // A missing file makes the open fail; the port's power must then be switched off, which
        // the stub SerialPort logs as 5V power off.
        System.setProperty("uhf.module", folder.getRoot() + "/none.txt");
        assertEquals(false, call(module::initUhf));
        assertTrue(ShadowLog.getLogsForTag("SerialPort").stream().anyMatch(log -> log.msg.equals("5V power off")));
        // A failed open leaves no reader, so the version is empty.
        assertEquals("", call(module::getHardware));
    }

    @Test
    public void closesTheReader() {
        open();
        assertEquals(true, call(module::closeUhf));
        assertEquals("", call(module::getHardware));
        // The second close finds no reader and calls back false.
        assertEquals(false, call(module::closeUhf));
    }

    @Test
    public void settingsAreSetAndReadBack() {
        open();
        // The version is the first line of the module file, trimmed.
        assertEquals("TEST-UHF 1.1.01", call(module::getHardware));
        assertEquals(true, call(cb -> module.setPower(21, cb)));
        assertEquals(21, call(module::getPower));
        assertEquals(true, call(cb -> module.setRegion(Reader.Region_Conf.RG_EU, cb)));
        // The region comes back as its numeric value.
        assertEquals(Reader.Region_Conf.RG_EU.value(), call(module::getRegion));
        assertEquals(true, call(cb -> module.setFrequencyPoints(new int[]{902750, 927250}, cb)));
        assertArrayEquals(new int[]{902750, 927250}, (int[]) call(module::getFrequencyPoints));
        assertEquals(true, call(cb -> module.setGen2session(2, cb)));
        assertEquals(2, call(module::getGen2session));
        // The stub takes only 0 and 1 as target.
        assertEquals(true, call(cb -> module.setGen2Tar(1, cb)));
        assertEquals(1, call(module::getGen2Tar));
    }

    @Test
    public void refusedValuesCallBackFalseAndKeepTheSetting() {
        open();
        assertEquals(true, call(cb -> module.setPower(20, cb)));
        // 34 is above the stub's maximum of 33, so the earlier 20 stays.
        assertEquals(false, call(cb -> module.setPower(34, cb)));
        assertEquals(20, call(module::getPower));
        // An empty list of points, session 4 and target 2 are all refused, and the target keeps
        // its default of 0.
        assertEquals(false, call(cb -> module.setFrequencyPoints(new int[0], cb)));
        assertEquals(false, call(cb -> module.setGen2session(4, cb)));
        assertEquals(false, call(cb -> module.setGen2Tar(2, cb)));
        assertEquals(0, call(module::getGen2Tar));
        // A bit length of 9 needs more than the 8 bits of one byte of filter data.
        assertEquals(false, call(cb -> module.setInventoryFilter("AA", 0, 9, true, cb)));
    }

    @Test
    public void inventoryFilterKeepsOrDropsTheMatchingTagsUntilCancelled() {
        open();
        // BB over bits 0 to 7 with match true keeps only B.
        assertEquals(true, call(cb -> module.setInventoryFilter("BB", 0, 8, true, cb)));
        assertEquals(B, epcs(call(cb -> module.tagInventoryByTimer((short) 10, cb))));
        // B2 at bit 88 is the last byte of a 12-byte EPC (88 = 11 × 8). Match false drops B, whose
        // EPC ends in B2, leaving A and C.
        assertEquals(true, call(cb -> module.setInventoryFilter("B2", 88, 8, false, cb)));
        assertEquals(A + "," + C, epcs(call(cb -> module.tagInventoryByTimer((short) 10, cb))));
        // Cancelling removes the filter, so all three tags come back.
        assertEquals(true, call(module::setCancleInventoryFilter));
        assertEquals(A + "," + B + "," + C, epcs(call(cb -> module.tagInventoryByTimer((short) 10, cb))));
    }

    @Test
    public void fastIdBringsEachTagsTid() {
        open();
        // With FastID on, A's TID comes as embedded data and B, without a TID, has none. Once it
        // is off again, no tag carries data.
        assertEquals(true, call(cb -> module.setFastID(true, cb)));
        List<?> tags = (List<?>) call(cb -> module.tagInventoryByTimer((short) 10, cb));
        assertEquals(TID_A, hex(((Reader.TAGINFO) tags.get(0)).EmbededData));
        assertEquals(0, ((Reader.TAGINFO) tags.get(1)).EmbededDatalen);
        assertEquals(true, call(cb -> module.setFastID(false, cb)));
        assertEquals(0, ((Reader.TAGINFO) ((List<?>) call(cb -> module.tagInventoryByTimer((short) 10, cb))).get(0)).EmbededDatalen);
    }

    @Test
    public void withNoReaderEveryMethodAnswersEmpty() {
        // Before open, getters give -1 for numbers and empty strings, arrays or lists, and actions
        // call back false.
        assertEquals(false, call(module::closeUhf));
        assertEquals("", call(module::getHardware));
        assertEquals(false, call(cb -> module.setPower(20, cb)));
        assertEquals(-1, call(module::getPower));
        assertEquals(false, call(cb -> module.setRegion(Reader.Region_Conf.RG_NA, cb)));
        assertEquals(-1, call(module::getRegion));
        assertEquals(false, call(cb -> module.setFrequencyPoints(new int[]{915250}, cb)));
        assertEquals(0, ((int[]) call(module::getFrequencyPoints)).length);
        assertEquals(false, call(cb -> module.setGen2session(1, cb)));
        assertEquals(-1, call(module::getGen2session));
        assertEquals(false, call(cb -> module.setGen2Tar(0, cb)));
        assertEquals(-1, call(module::getGen2Tar));
        assertEquals(false, call(cb -> module.setInventoryFilter("AA", 0, 8, true, cb)));
        assertEquals(false, call(module::setCancleInventoryFilter));
        assertEquals(false, call(cb -> module.setFastID(true, cb)));
        assertEquals("", epcs(call(cb -> module.tagInventoryByTimer((short) 10, cb))));
        assertEquals("", epcs(call(cb -> module.tagEpcTidInventoryByTimer((short) 10, cb))));
        assertEquals("", epcs(call(cb -> module.tagEpcOtherInventoryByTimer((short) 10, 3, 0, 2, "", cb))));
        assertEquals(false, call(module::asyncStartReading));
        assertEquals(false, call(module::asyncStopReading));
        assertEquals("", epcs(call(module::tagInventoryRealTime)));
        assertEquals(0, ((byte[]) call(cb -> module.getTagData(3, 0, 4, "00000000", (short) 100, cb))).length);
        assertEquals(false, call(cb -> module.writeTagData(3, 0, "00000000", 2, "0102", (short) 100, cb)));
        assertEquals(false, call(cb -> module.writeTagEPC("00000000", "AB12", (short) 100, cb)));
        assertEquals(false, call(cb -> module.lockTag(0x10, 0x02, "00000000", (short) 100, cb)));
        assertEquals(false, call(cb -> module.killTag("0BADF00D", (short) 100, cb)));
    }
}
