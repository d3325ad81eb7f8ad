// Stand-in for the UHF module's driver (a device, not served anywhere). It works on a simulated
// module described by a text file, named by the system property uhf.module (default
// stubs/module.txt): its hardware version on the first line, then one tag a line: EPC, TID, user
// memory, access password, kill password (hex, "-" for none) and the temperature where the tag
// has one. Tag memory is laid out as Gen2 lays it out (bank 0: kill then access password; 1: CRC,
// PC, EPC; 2: TID; 3: user), addresses in words, lengths of getTagData and writeTagData in bytes.
// The LED tags' scene and band, and the reading option of asyncStartReading, are not simulated.
package com.handheld.uhfr;

import android.util.Log;

import cn.pda.serialport.Tools;

import com.uhf.api.cls.R2000_calibration;
import com.uhf.api.cls.Reader.Lock_Obj;
import com.uhf.api.cls.Reader.Lock_Type;
import com.uhf.api.cls.Reader.READER_ERR;
import com.uhf.api.cls.Reader.Region_Conf;
import com.uhf.api.cls.Reader.TAGINFO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class UHFRManager {
    private static final String TAG = "UHFRManager";
    /** Length of one read round of the module in ms: the hardware's reading and a temperature read. */
    private static final int ROUND = 50;

    public static volatile READER_ERR mErr = READER_ERR.MT_OK_ERR;
    private static volatile boolean sDebuggable;

    private final String mHardware;
    private final List<Tag> mField = new ArrayList<>();
    private int[] mPower = {30, 30};
    private Region_Conf mRegion = Region_Conf.RG_CHINA;
    private int[] mFrequencyPoints = {920625, 921125, 921625, 922125};
    private int mSession, mTarget;
    private byte[] mFilter;
    private int mFilterOffset, mFilterLen;
    private boolean mFilterMatch, mFastID;
    /** When hardware reading started or was last read, -1 while it does not run. */
    private long mReadSince = -1;

    private static class Tag {
        final byte[][] banks;
        /** Lock state of each Lock_Obj area, as Lock_Type.state. */
        final int[] locks = new int[5];
        final double temperature;

        Tag(String[] fields) {
            byte[] reserved = new byte[8];
            System.arraycopy(hex(fields[4]), 0, reserved, 0, 4);
            System.arraycopy(hex(fields[3]), 0, reserved, 4, 4);
            banks = new byte[][]{reserved, new byte[4], hex(fields[1]), hex(fields[2])};
            setEpc(hex(fields[0]));
            temperature = fields.length > 5 ? Double.parseDouble(fields[5]) : Double.NaN;
        }

        byte[] epc() {
            return Arrays.copyOfRange(banks[1], 4, Math.min(banks[1].length, 4 + ((banks[1][2] & 0xFF) >> 3) * 2));
        }

        void setEpc(byte[] epc) {
            byte[] bank = Arrays.copyOf(banks[1], 4 + epc.length);
            bank[2] = (byte) (epc.length / 2 << 3 | bank[2] & 0x07);
            System.arraycopy(epc, 0, bank, 4, epc.length);
            banks[1] = bank;
            updateCrc();
        }

        /** Gen2's CRC-16 of PC and EPC, kept in word 0 of the EPC bank. */
        void updateCrc() {
            int crc = 0xFFFF;
            for (int i = 2; i < banks[1].length; i++) {
                crc ^= (banks[1][i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
                }
            }
            banks[1][0] = (byte) (~crc >> 8);
            banks[1][1] = (byte) ~crc;
        }
    }

    private UHFRManager(List<String> lines) {
        mHardware = lines.get(0).trim();
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank()) {
                mField.add(new Tag(line.trim().split("\\s+")));
            }
        }
    }

    public static UHFRManager getInstance() {
        try {
            return new UHFRManager(Files.readAllLines(Paths.get(System.getProperty("uhf.module", "stubs/module.txt"))));
        } catch (IOException e) {
            result(READER_ERR.MT_NO_MODULE_ERR);
            return null;
        }
    }

    public static void setDebuggable(boolean flag) {
        sDebuggable = flag;
    }

    private static READER_ERR result(READER_ERR err) {
        if (err != READER_ERR.MT_OK_ERR) {
            mErr = err;
            if (sDebuggable) {
                Log.d(TAG, "error: " + err);
            }
        }
        return err;
    }

    private static boolean ok(boolean valid) {
        return result(valid ? READER_ERR.MT_OK_ERR : READER_ERR.MT_INVALID_PARA_ERR) == READER_ERR.MT_OK_ERR;
    }

    private static byte[] hex(String s) {
        return s.equals("-") ? new byte[0] : Tools.HexString2Bytes(s);
    }

    private static int toInt(byte[] bytes, int from, int len) {
        int value = 0;
        for (int i = from; i < from + len; i++) {
            value = value << 8 | bytes[i] & 0xFF;
        }
        return value;
    }

    private static boolean startsWith(byte[] epc, byte[] prefix) {
        return prefix == null || epc.length >= prefix.length && Arrays.equals(epc, 0, prefix.length, prefix, 0, prefix.length);
    }

    private static boolean passes(byte[] epc, byte[] data, int bitOffset, int bitLen, boolean match) {
        boolean equal = bitOffset + bitLen <= epc.length * 8;
        for (int i = 0; equal && i < bitLen; i++) {
            int bit = bitOffset + i;
            equal = (epc[bit / 8] >> 7 - bit % 8 & 1) == (data[i / 8] >> 7 - i % 8 & 1);
        }
        return equal == match;
    }

    private static boolean validFilter(byte[] data, int bitOffset, int bitLen) {
        return bitOffset >= 0 && bitLen >= 0 && bitLen <= data.length * 8;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The first tag in the field that passes the filter, null when none does. */
    private synchronized Tag find(byte[] data, int bitOffset, int bitLen, boolean match) {
        if (!validFilter(data, bitOffset, bitLen)) {
            return null;
        }
        for (Tag tag : mField) {
            if (passes(tag.epc(), data, bitOffset, bitLen, match)) {
                return tag;
            }
        }
        return null;
    }

    private synchronized Tag first() {
        return mField.isEmpty() ? null : mField.get(0);
    }

    /** The tags that an inventory sees: those in the field that pass the inventory filter. */
    private synchronized List<Tag> visible() {
        List<Tag> tags = new ArrayList<>();
        for (Tag tag : mField) {
            if (mFilter == null || passes(tag.epc(), mFilter, mFilterOffset, mFilterLen, mFilterMatch)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /** One inventory round; embedded gives each tag's embedded data, or null to leave the tag out. */
    private synchronized List<TAGINFO> inventory(Function<Tag, byte[]> embedded) {
        List<TAGINFO> list = new ArrayList<>();
        for (Tag tag : visible()) {
            byte[] data = embedded.apply(tag);
            if (data != null) {
                TAGINFO info = new TAGINFO();
                info.Epc = tag.epc();
                info.Epclen = (short) info.Epc.length;
                info.EmbededData = data.clone();
                info.EmbededDatalen = (short) data.length;
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Whether len bytes at word addr of a bank may be read or written with this access password: a
     * wrong non-zero password is refused; a locked area needs the tag secured (its access password
     * given, or none set), a permanently locked one refuses always. Locks of the banks only guard
     * writes; those of the passwords guard reads too.
     */
    private static READER_ERR check(Tag tag, int bank, int addr, int len, boolean write, byte[] password) {
        if (tag == null) {
            return READER_ERR.MT_NO_TAG_ERR;
        }
        if (bank < 0 || bank > 3 || addr < 0 || len < 0) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        if (addr * 2 + len > tag.banks[bank].length) {
            return READER_ERR.MT_OVERRUN_ERR;
        }
        int given = toInt(password, 0, password.length), access = toInt(tag.banks[0], 4, 4);
        if (given != 0 && given != access) {
            return READER_ERR.MT_PASSWORD_ERR;
        }
        boolean secured = access == 0 || given == access;
        for (int area = 0; area < 5; area++) {
            boolean touched = bank == 0 ? (area == 0 ? addr < 2 : area == 1 && addr * 2 + len > 4) : area == bank + 1;
            int lock = tag.locks[area];
            if (touched && (write || area < 2) && (lock == 3 || lock == 2 && !secured)) {
                return READER_ERR.MT_LOCKED_ERR;
            }
        }
        return READER_ERR.MT_OK_ERR;
    }

    private synchronized READER_ERR read(Tag tag, int bank, int addr, int len, byte[] password, byte[] out) {
        READER_ERR err = check(tag, bank, addr, len, false, password);
        if (err == READER_ERR.MT_OK_ERR) {
            System.arraycopy(tag.banks[bank], addr * 2, out, 0, len);
        }
        return result(err);
    }

    private synchronized READER_ERR write(Tag tag, int bank, int addr, byte[] password, int len, byte[] data) {
        READER_ERR err = len % 2 != 0 || len > data.length ? READER_ERR.MT_INVALID_PARA_ERR : check(tag, bank, addr, len, true, password);
        if (err == READER_ERR.MT_OK_ERR) {
            System.arraycopy(data, 0, tag.banks[bank], addr * 2, len);
            if (bank == 1) {
                tag.updateCrc();
            }
        }
        return result(err);
    }

    private synchronized READER_ERR writeEpc(Tag tag, byte[] password, byte[] epc) {
        READER_ERR err = epc.length % 2 != 0 || epc.length > 62 ? READER_ERR.MT_INVALID_PARA_ERR : check(tag, 1, 1, 2, true, password);
        if (err == READER_ERR.MT_OK_ERR) {
            tag.setEpc(epc);
        }
        return result(err);
    }

    /** Gen2 locks only a secured tag: the access password given must be the tag's. */
    private synchronized READER_ERR lock(Tag tag, Lock_Obj obj, Lock_Type type, byte[] password) {
        READER_ERR err = tag == null ? READER_ERR.MT_NO_TAG_ERR
                : obj.area != type.area ? READER_ERR.MT_INVALID_PARA_ERR
                : toInt(password, 0, password.length) != toInt(tag.banks[0], 4, 4) ? READER_ERR.MT_PASSWORD_ERR
                : tag.locks[obj.area] == 3 && type.state != 3 ? READER_ERR.MT_LOCKED_ERR : READER_ERR.MT_OK_ERR;
        if (err == READER_ERR.MT_OK_ERR) {
            tag.locks[obj.area] = type.state;
        }
        return result(err);
    }

    /** A tag is killed only with its own kill password, which must not be zero. */
    private synchronized READER_ERR kill(Tag tag, byte[] password) {
        int given = toInt(password, 0, password.length);
        READER_ERR err = tag == null ? READER_ERR.MT_NO_TAG_ERR
                : given == 0 || given != toInt(tag.banks[0], 0, 4) ? READER_ERR.MT_PASSWORD_ERR : READER_ERR.MT_OK_ERR;
        if (err == READER_ERR.MT_OK_ERR) {
            mField.remove(tag);
        }
        return result(err);
    }

    public String getHardware() {
        return mHardware;
    }

    public synchronized void close() {
        mReadSince = -1;
        if (sDebuggable) {
            Log.d(TAG, "close");
        }
    }

    public synchronized READER_ERR setPower(int readPower, int writePower) {
        if (!ok(readPower >= 5 && readPower <= 33 && writePower >= 5 && writePower <= 33)) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        mPower = new int[]{readPower, writePower};
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized int[] getPower() {
        return mPower.clone();
    }

    public synchronized READER_ERR setRegion(Region_Conf region) {
        if (!ok(region != null)) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        mRegion = region;
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized Region_Conf getRegion() {
        return mRegion;
    }

    public synchronized int[] getFrequencyPoints() {
        return mFrequencyPoints.clone();
    }

    public synchronized READER_ERR setFrequencyPoints(int[] points) {
        if (!ok(points != null && points.length > 0)) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        mFrequencyPoints = points.clone();
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized boolean setGen2session(int session) {
        if (!ok(session >= 0 && session <= 3)) {
            return false;
        }
        mSession = session;
        return true;
    }

    public synchronized int getGen2session() {
        return mSession;
    }

    public synchronized boolean setTarget(int target) {
        if (!ok(target == 0 || target == 1)) {
            return false;
        }
        mTarget = target;
        return true;
    }

    public synchronized int getTarget() {
        return mTarget;
    }

    public synchronized boolean setInventoryFilter(byte[] data, int bitOffset, int bitLen, boolean match) {
        if (!ok(validFilter(data, bitOffset, bitLen))) {
            return false;
        }
        mFilter = data.clone();
        mFilterOffset = bitOffset;
        mFilterLen = bitLen;
        mFilterMatch = match;
        return true;
    }

    public synchronized boolean setCancleInventoryFilter() {
        mFilter = null;
        return true;
    }

    public synchronized boolean setFastID(boolean flag) {
        mFastID = flag;
        return true;
    }

    /** Reads the field timeout ms long; with FastID on, each tag's TID comes as its embedded data. */
    public List<TAGINFO> tagInventoryByTimer(short timeout) {
        // Always waits out the whole timeout and then reports every visible tag, whereas a
        // physical reader can miss tags in a round.
        sleep(timeout);
        return inventory(tag -> mFastID ? tag.banks[2] : new byte[0]);
    }

    public List<TAGINFO> tagEpcTidInventoryByTimer(short timeout) {
        sleep(timeout);
        return inventory(tag -> tag.banks[2]);
    }

    /** Tags whose EPC begins with epcPrefix, each with len words of a bank from addr, or none where they can't be read. */
    public List<TAGINFO> tagEpcOtherInventoryByTimer(short timeout, int bank, int addr, int len, byte[] epcPrefix) {
        sleep(timeout);
        return inventory(tag -> !startsWith(tag.epc(), epcPrefix) ? null
                : check(tag, bank, addr, len * 2, false, new byte[0]) == READER_ERR.MT_OK_ERR
                ? Arrays.copyOfRange(tag.banks[bank], addr * 2, addr * 2 + len * 2) : new byte[0]);
    }

    public READER_ERR asyncStartReading() {
        return asyncStartReading(0);
    }

    public synchronized READER_ERR asyncStartReading(int option) {
        mReadSince = System.currentTimeMillis();
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized READER_ERR asyncStopReading() {
        mReadSince = -1;
        return READER_ERR.MT_OK_ERR;
    }

    /** The tags that hardware reading found since it started or was last read: none before a round has passed. */
    public synchronized List<TAGINFO> tagInventoryRealTime() {
        if (mReadSince < 0) {
            result(READER_ERR.MT_NOT_READING_ERR);
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - mReadSince < ROUND) {
            return new ArrayList<>();
        }
        mReadSince = now;
        return inventory(tag -> new byte[0]);
    }

    /** Reads the temperature tags in the field whose EPC begins with epcPrefix (all of them for null). */
    public List<Reader.TEMPTAGINFO> getYueheTagTemperature(byte[] epcPrefix) {
        sleep(ROUND);
        List<Reader.TEMPTAGINFO> list = new ArrayList<>();
        for (Tag tag : visible()) {
            if (!Double.isNaN(tag.temperature) && startsWith(tag.epc(), epcPrefix)) {
                Reader.TEMPTAGINFO info = new Reader.TEMPTAGINFO();
                info.Epc = tag.epc();
                info.Epclen = (short) info.Epc.length;
                info.Temperature = tag.temperature;
                list.add(info);
            }
        }
        return list;
    }

    /** Reads the field loopCount times and puts each tag found into data once. */
    public READER_ERR ReadTagLED(int loopCount, short scene, short band, R2000_calibration.TagLED_DATA data) {
        if (!ok(loopCount > 0 && data != null)) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        data.Tags.clear();
        for (int i = 0; i < loopCount; i++) {
            for (TAGINFO info : inventory(tag -> new byte[0])) {
                if (data.Tags.stream().noneMatch(known -> Arrays.equals(known.Epc, info.Epc))) {
                    data.Tags.add(info);
                }
            }
        }
        return READER_ERR.MT_OK_ERR;
    }

    /**
     * The timeout is ignored here and the first tag in the field answers at once, whereas the
     * device driver waits up to the timeout for whichever tag replies.
     */
    public READER_ERR getTagData(int bank, int addr, int len, byte[] data, byte[] password, short timeout) {
        return read(first(), bank, addr, len, password, data);
    }

    public byte[] getTagDataByFilter(int bank, int addr, int wordCount, byte[] password, short timeout, byte[] filter, int bitOffset, int bitLen,
                                     boolean match) {
        byte[] data = new byte[Math.max(wordCount, 0) * 2];
        return read(find(filter, bitOffset, bitLen, match), bank, addr, wordCount * 2, password, data) == READER_ERR.MT_OK_ERR ? data : null;
    }

    public READER_ERR writeTagData(char bank, int addr, byte[] password, int len, byte[] data, short timeout) {
        return write(first(), bank, addr, password, len, data);
    }

    public READER_ERR writeTagDataByFilter(char bank, int addr, byte[] password, int len, byte[] data, short timeout, byte[] filter, int bitOffset,
                                           int bitLen, boolean match) {
        return write(find(filter, bitOffset, bitLen, match), bank, addr, password, len, data);
    }

    public READER_ERR writeTagEPC(byte[] password, byte[] epc, short timeout) {
        return writeEpc(first(), password, epc);
    }

    public READER_ERR writeTagEPCByFilter(byte[] password, byte[] epc, short timeout, byte[] filter, int bitOffset, int bitLen, boolean match) {
        return writeEpc(find(filter, bitOffset, bitLen, match), password, epc);
    }

    public READER_ERR lockTag(Lock_Obj obj, Lock_Type type, byte[] password, short timeout) {
        return lock(first(), obj, type, password);
    }

    public READER_ERR lockTagByFilter(Lock_Obj obj, Lock_Type type, byte[] password, short timeout, byte[] filter, int bitOffset, int bitLen,
                                      boolean match) {
        return lock(find(filter, bitOffset, bitLen, match), obj, type, password);
    }

    public READER_ERR killTag(byte[] password, short timeout) {
        return kill(first(), password);
    }

    public READER_ERR killTagByFilter(byte[] password, short timeout, byte[] filter, int bitOffset, int bitLen, boolean match) {
        return kill(find(filter, bitOffset, bitLen, match), password);
    }
}
