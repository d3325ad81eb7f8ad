/*
 * Drives the controller's inventory methods against the three-tag simulated module of
 * ModuleTestBase and checks the uhf_tag_event data collected in events. Continuous inventories
 * report asynchronously, so the tests poll with awaitEvents and sleep before checking the stop
 * event. The main looper is advanced by hand wherever the timer and the beep throttle depend on
 * its clock. Callback results come through call, which requires exactly one callback.
 */
package com.talvebex.hl.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uhf.api.cls.Reader;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Continuous, single and hardware inventories, their stop, and the beeps. */
public class InventoryTest extends ModuleTestBase {
    /**
     * Map.of compares by content, so any event map holding only this entry equals it.
     */
    private static final Map<String, Object> STOP = Map.of("inventory_event", "stopInventory");

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until count events have come, and gives the tags of the last one. */
    private List<?> awaitEvents(int count) {
        // Polls in 10 ms steps for up to 3 s of real time; the assert then fails if fewer events
        // came.
        for (int waited = 0; events.size() < count && waited < 3000; waited += 10) {
            sleep(10);
        }
        assertTrue(events.size() >= count);
        // Takes the tag list of the last event, which may be newer than the count-th if more
        // events arrived meanwhile.
        return (List<?>) events.get(events.size() - 1).get("tag_info_list");
    }

    /** Stops the inventory and checks that its stop event is the last event, also a while later. */
    private void stopAndCheckStopIsLast(boolean useHardware) {
        module.stopInventory(useHardware);
        // The 150 ms wait lets a round already under way send its event. A tag event after the
        // stop then fails the first assert, and a second stop event fails the count.
        sleep(150);
        assertEquals(STOP, events.get(events.size() - 1));
        assertEquals(1, events.stream().filter(STOP::equals).count());
    }

    private int beeps() {
        // Counts the beep plays Robolectric recorded on the process-wide SoundPool singleton.
        return shadowOf(SoundPoolMgr.getInstance(RuntimeEnvironment.getApplication()).mSoundPool).getResourcePlaybacks(R.raw.beep).size();
    }

    @Test
    public void continuousInventorySetsPowerAndSessionAndReportsTheTagsUntilStopped() {
        open();
        // Filter CC over bits 0 to 7 with match false drops tag C, whose EPC starts with CC, so
        // the events carry only A and B.
        assertEquals(true, call(cb -> module.setInventoryFilter("CC", 0, 8, false, cb)));
        assertEquals(true, call(cb -> module.startInventory(18, 3, false, 0, false, cb)));
        assertEquals(A + "," + B, epcs(awaitEvents(2)));
        // The start arguments 18 and 3 must have been applied as power and session.
        assertEquals(18, call(module::getPower));
        assertEquals(3, call(module::getGen2session));
        stopAndCheckStopIsLast(false);
    }

    @Test
    public void refusedStartsCallBackFalse() {
        // Before open there is no reader, so both kinds of start are refused.
        assertEquals(false, call(cb -> module.startInventory(20, 0, false, 0, false, cb)));
        assertEquals(false, call(cb -> module.startYueHeInventory(0, false, cb)));
        open();
        // Power 40 and session 5 are out of range; the simulated module takes 5 to 33 and 0 to 3.
        assertEquals(false, call(cb -> module.startInventory(40, 0, false, 0, false, cb)));
        assertEquals(false, call(cb -> module.startInventory(20, 5, false, 0, false, cb)));
        // While an inventory runs, further starts of either kind are refused.
        module.startInventory(false, 0, false);
        assertEquals(false, call(cb -> module.startInventory(20, 0, false, 0, false, cb)));
        assertEquals(false, call(cb -> module.startYueHeInventory(0, false, cb)));
        stopAndCheckStopIsLast(false);
    }

    @Test
    public void closingTheReaderStopsTheRunningInventory() {
        open();
        assertEquals(true, call(cb -> module.startInventory(20, 0, false, 0, false, cb)));
        awaitEvents(1);
        // closeUhf must also end the running inventory; its stop event is last after the wait.
        assertEquals(true, call(module::closeUhf));
        sleep(150);
        assertEquals(STOP, events.get(events.size() - 1));
        // Reopening and starting again must succeed, so the close left nothing marked as running.
        open();
        assertEquals(true, call(cb -> module.startInventory(20, 0, false, 0, false, cb)));
        module.stopInventory(false);
    }

    @Test
    public void hardwareInventoryReadsUntilStoppedAndStopsTheReading() {
        open();
        // With useHardware true, the first event already carries all three tags.
        assertEquals(true, call(cb -> module.startInventory(25, 1, true, 0, false, cb)));
        assertEquals(A + "," + B + "," + C, epcs(awaitEvents(1)));
        stopAndCheckStopIsLast(true);
        // The stub gives null from tagInventoryRealTime only while hardware reading is off, so
        // this shows that the stop also stopped the reading.
        assertNull(module.mManager.tagInventoryRealTime());

        // events still holds the earlier events, so 3 is a total count, not a count of new events.
        module.startInventory(true, 0, false);
        assertEquals(A + "," + B + "," + C, epcs(awaitEvents(3)));
        module.stopInventory(true);
        assertNull(module.mManager.tagInventoryRealTime());
    }

    @Test
    public void theTimerStopsTheInventoryByItself() {
        open();
        // 2000 ms elapses only when the paused main looper is idled past it, which the test does
        // by hand.
        module.startInventory(false, 2000, false);
        awaitEvents(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        sleep(150);
        assertEquals(STOP, events.get(events.size() - 1));
        // The timer's stop leaves the module free to start again.
        assertEquals(true, call(cb -> module.startInventory(20, 0, false, 0, false, cb)));
        module.stopInventory(false);
    }

    @Test
    public void epcTidInventoryDropsTagsWithoutTid() {
        open();
        // Tag B has "-" as its TID, so the EPC+TID inventory reports only A and C, with C second.
        module.startEpcTidInventory(0, false);
        List<?> tags = awaitEvents(1);
        assertEquals(A + "," + C, epcs(tags));
        assertEquals(TID_C, hex(((Reader.TAGINFO) tags.get(1)).EmbededData));
        stopAndCheckStopIsLast(false);
    }

    @Test
    public void temperatureInventoryReportsTheTemperatureTags() {
        open();
        // Only C's line has a temperature, -12.5, so C is the only tag reported.
        assertEquals(true, call(cb -> module.startYueHeInventory(0, false, cb)));
        List<?> tags = awaitEvents(1);
        assertEquals(1, tags.size());
        com.handheld.uhfr.Reader.TEMPTAGINFO tag = (com.handheld.uhfr.Reader.TEMPTAGINFO) tags.get(0);
        assertEquals(C, hex(tag.Epc));
        assertEquals(-12.5, tag.Temperature, 0);
        stopAndCheckStopIsLast(false);
    }

    @Test
    public void singleInventoryFindsTheTags() {
        open();
        // The short 20 is the inventory's timeout; the stub sleeps for it before answering.
        assertEquals(A + "," + B + "," + C, epcs(call(cb -> module.tagInventoryByTimer((short) 20, cb))));
    }

    @Test
    public void singleEpcTidInventoryBringsTheTids() {
        open();
        List<?> tags = (List<?>) call(cb -> module.tagEpcTidInventoryByTimer((short) 20, cb));
        assertEquals(TID_A, hex(((Reader.TAGINFO) tags.get(0)).EmbededData));
        // B has no TID, so in the single inventory it gets empty embedded data instead of being
        // dropped, unlike in the continuous EPC+TID inventory.
        assertEquals(0, ((Reader.TAGINFO) tags.get(1)).EmbededDatalen);
    }

    @Test
    public void singleEpcOtherInventoryBringsTheWordsAskedFor() {
        open();
        // Bank 3, word 1, two words: A's user memory 0011223344556677 from byte 2 gives 22334455.
        // B's user memory is only 4 bytes, so bytes 2 to 5 overrun it and B gets empty data.
        List<?> tags = (List<?>) call(cb -> module.tagEpcOtherInventoryByTimer((short) 20, 3, 1, 2, "", cb));
        assertEquals("22334455", hex(((Reader.TAGINFO) tags.get(0)).EmbededData));
        assertEquals(0, ((Reader.TAGINFO) tags.get(1)).EmbededDatalen);
        // The EPC prefix AA keeps only tag A.
        assertEquals(A, epcs(call(cb -> module.tagEpcOtherInventoryByTimer((short) 20, 3, 1, 2, "AA", cb))));
    }

    @Test
    public void hardwareReadingGivesTagsOnlyWhileItRuns() {
        open();
        // The stub reports nothing until a 50 ms round has passed since the start, hence the 60 ms
        // sleeps.
        assertEquals(true, call(module::asyncStartReading));
        sleep(60);
        assertEquals(A + "," + B + "," + C, epcs(call(module::tagInventoryRealTime)));
        assertEquals(true, call(module::asyncStopReading));
        // After the stop the callback still gets a list, an empty one.
        assertEquals("", epcs(call(module::tagInventoryRealTime)));
        assertEquals(true, call(cb -> module.asyncStartReading(1, cb)));
        sleep(60);
        assertEquals(3, ((List<?>) call(module::tagInventoryRealTime)).size());
    }

    @Test
    public void beepsAtMostOncePer40msOfTheClockAndOnlyWithVoice() {
        open();
        // Beeps are counted relative to this, since the SoundPool singleton may already hold plays
        // from earlier tests.
        int before = beeps();
        // Idling 40 ms first moves the looper clock past any earlier beep, so the throttle can't
        // swallow the beep checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        module.startInventory(false, 0, false);
        awaitEvents(2);
        module.stopInventory(false);
        // With voice off, no beep comes however many events arrive.
        assertEquals(before, beeps());

        // With voice on, three more events bring only one beep while the looper clock stands
        // still; the next beep can play only after the clock is idled another 40 ms.
        module.startInventory(false, 0, true);
        awaitEvents(events.size() + 3);
        assertEquals(before + 1, beeps());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        awaitEvents(events.size() + 3);
        assertEquals(before + 2, beeps());
        module.stopInventory(false);
    }
}
