/*
 * Checks the controller's tag memory methods against the simulated three-tag field. In the stub,
 * plain methods act on the first tag, A, and by-filter methods act on the first tag whose EPC
 * passes the bit filter; BB over 8 bits selects B. Addresses are in words and read or write
 * lengths in bytes, laid out as Gen2 lays them out, so each expected value can be traced from the
 * tag lines of ModuleTestBase.
 */
package com.talvebex.hl.uhf;

import static org.junit.Assert.assertEquals;

import com.uhf.api.cls.R2000_calibration;

import org.junit.Test;

/** The LED tag read, and reading, writing, locking and killing tags. */
public class MemoryTest extends ModuleTestBase {
    /**
     * The timeout passed to every call, in the driver's short type.
     */
    private static final short T = 100;

    private String inventory() {
        return epcs(call(cb -> module.tagInventoryByTimer((short) 10, cb)));
    }

    @Test
    public void ledTagReadFillsTheDataItIsGiven() {
        open();
        R2000_calibration.TagLED_DATA data = new R2000_calibration.TagLED_DATA();
        // A loop count of 3 reads the field three times, yet each tag appears only once.
        module.ReadTagLED(3, (short) 1, (short) 2, data);
        assertEquals(A + "," + B + "," + C, epcs(data.Tags));
    }

    @Test
    public void readsTheBytesAtTheBankAndAddressAskedFor() {
        open();
        // Bank 3 from word 1, 4 bytes of A's user memory 0011223344556677: bytes 2 to 5 give
        // 22334455.
        assertEquals("22334455", hex((byte[]) call(cb -> module.getTagData(3, 1, 4, "00000000", T, cb))));
        // Bank 1 from word 2 skips CRC and PC; 12 bytes is A's whole EPC.
        assertEquals(A, hex((byte[]) call(cb -> module.getTagData(1, 2, 12, "00000000", T, cb))));
        // Two words of B's user memory from word 0, read with its access password 1234ABCD, give
        // 8899AABB.
        assertEquals("8899AABB", hex((byte[]) call(cb -> module.getTagDataByFilter(3, 0, 2, "1234ABCD", T, "BB", 0, 8, true, cb))));
    }

    @Test
    public void wrongPasswordOrAddressGivesNothing() {
        open();
        // Word 3 plus 4 bytes needs 10 of A's 8 bytes, an overrun. A's access password is zero, so
        // the non-zero 11111111 is wrong. For B the access password is 1234ABCD, so 1234ABCE is
        // refused for reading and writing alike.
        assertEquals("", hex((byte[]) call(cb -> module.getTagData(3, 3, 4, "00000000", T, cb))));
        assertEquals("", hex((byte[]) call(cb -> module.getTagData(3, 0, 4, "11111111", T, cb))));
        assertEquals("", hex((byte[]) call(cb -> module.getTagDataByFilter(0, 0, 4, "1234ABCE", T, "BB", 0, 8, true, cb))));
        assertEquals(false, call(cb -> module.writeTagDataByFilter(3, 0, "1234ABCE", 2, "0102", T, "BB", 0, 8, true, cb)));
    }

    @Test
    public void writtenWordsReadBack() {
        open();
        // Writes 4 bytes at word 2 of A's user memory, so 6 bytes read from word 1 give 2233
        // followed by CAFEBABE.
        assertEquals(true, call(cb -> module.writeTagData(3, 2, "00000000", 4, "CAFEBABE", T, cb)));
        assertEquals("2233CAFEBABE", hex((byte[]) call(cb -> module.getTagData(3, 1, 6, "00000000", T, cb))));
        // 0102 at word 1 of B's user memory replaces AABB, so the read gives 8899 then 0102.
        assertEquals(true, call(cb -> module.writeTagDataByFilter(3, 1, "1234ABCD", 2, "0102", T, "BB", 0, 8, true, cb)));
        assertEquals("88990102", hex((byte[]) call(cb -> module.getTagDataByFilter(3, 0, 2, "1234ABCD", T, "BB", 0, 8, true, cb))));
    }

    @Test
    public void writtenEpcIsFoundInTheNextInventory() {
        open();
        // Writing the EPC changes its length too: A's EPC becomes the two bytes AB12 and B's
        // becomes BC34BC34, which the filter BB still finds before the write. The inventory lists
        // the tags in field order.
        assertEquals(true, call(cb -> module.writeTagEPC("00000000", "AB12", T, cb)));
        assertEquals(true, call(cb -> module.writeTagEPCByFilter("1234ABCD", "BC34BC34", T, "BB", 0, 8, true, cb)));
        assertEquals("AB12,BC34BC34," + C, inventory());
    }

    @Test
    public void eachMappedLockCodeLocksAsNamed() {
        open();
        // Each pair is an object code and a lock-type code. The loop applies them in order to tag
        // A, which has no access password, and the refusals below show that the last ones locked
        // permanently.
        int[][] codes = {{0x01, 0x200}, {0x01, 0x00}, {0x02, 0x80}, {0x04, 0x20}, {0x08, 0x08}, {0x10, 0x02},
                {0x01, 0x300}, {0x02, 0xC0}, {0x04, 0x30}, {0x08, 0x0C}, {0x10, 0x03}};
        for (int[] code : codes) {
            assertEquals(true, call(cb -> module.lockTag(code[0], code[1], "00000000", T, cb)));
        }
        // A's access password is zero, which secures the tag, so only permanent locks can explain
        // why the reserved bank no longer reads and banks 1 to 3 no longer take writes.
        assertEquals("", hex((byte[]) call(cb -> module.getTagData(0, 0, 8, "00000000", T, cb))));
        for (int bank = 1; bank <= 3; bank++) {
            int b = bank;
            assertEquals(false, call(cb -> module.writeTagData(b, 2, "00000000", 2, "0102", T, cb)));
        }
        // A permanent lock can't be changed to another state.
        assertEquals(false, call(cb -> module.lockTag(0x10, 0x02, "00000000", T, cb)));
    }

    @Test
    public void lockedBankNeedsTheAccessPasswordAndUnmappedCodesAreRefused() {
        open();
        // Both pairs are combinations the controller doesn't map, so they are refused. Locking B
        // also needs its own access password, which 00000000 is not.
        assertEquals(false, call(cb -> module.lockTagByFilter(0x03, 0x02, "1234ABCD", T, "BB", 0, 8, true, cb)));
        assertEquals(false, call(cb -> module.lockTagByFilter(0x10, 0x0A, "1234ABCD", T, "BB", 0, 8, true, cb)));
        assertEquals(false, call(cb -> module.lockTagByFilter(0x10, 0x02, "00000000", T, "BB", 0, 8, true, cb)));
        // B's user bank is still unlocked, so a write with password 0 succeeds.
        assertEquals(true, call(cb -> module.writeTagDataByFilter(3, 0, "00000000", 2, "0102", T, "BB", 0, 8, true, cb)));
        // Once the bank is locked, the same write needs 1234ABCD, since B has a non-zero access
        // password.
        assertEquals(true, call(cb -> module.lockTagByFilter(0x10, 0x02, "1234ABCD", T, "BB", 0, 8, true, cb)));
        assertEquals(false, call(cb -> module.writeTagDataByFilter(3, 0, "00000000", 2, "0304", T, "BB", 0, 8, true, cb)));
        assertEquals(true, call(cb -> module.writeTagDataByFilter(3, 0, "1234ABCD", 2, "0304", T, "BB", 0, 8, true, cb)));
    }

    @Test
    public void killedTagLeavesTheField() {
        open();
        // A's kill password is zero, and a zero kill password never kills.
        assertEquals(false, call(cb -> module.killTag("00000000", T, cb)));
        // The first two words of A's reserved bank are its kill password, so this sets it to
        // 00C0FFEE.
        assertEquals(true, call(cb -> module.writeTagData(0, 0, "00000000", 4, "00C0FFEE", T, cb)));
        assertEquals(false, call(cb -> module.killTag("00C0FFEF", T, cb)));
        assertEquals(true, call(cb -> module.killTag("00C0FFEE", T, cb)));
        // B is killed with its kill password 0BADF00D, leaving only C in the field.
        assertEquals(true, call(cb -> module.killTagByFilter("0BADF00D", T, "BB", 0, 8, true, cb)));
        assertEquals(C, inventory());
    }

    @Test
    public void byFilterMethodsRefuseWhenNoTagPasses() {
        open();
        // No EPC starts with DD, so every by-filter method finds no tag and the field stays
        // unchanged.
        assertEquals("", hex((byte[]) call(cb -> module.getTagDataByFilter(3, 0, 2, "00000000", T, "DD", 0, 8, true, cb))));
        assertEquals(false, call(cb -> module.writeTagDataByFilter(3, 0, "00000000", 2, "0102", T, "DD", 0, 8, true, cb)));
        assertEquals(false, call(cb -> module.writeTagEPCByFilter("00000000", "AB12", T, "DD", 0, 8, true, cb)));
        assertEquals(false, call(cb -> module.lockTagByFilter(0x10, 0x02, "00000000", T, "DD", 0, 8, true, cb)));
        assertEquals(false, call(cb -> module.killTagByFilter("0BADF00D", T, "DD", 0, 8, true, cb)));
        assertEquals(A + "," + B + "," + C, inventory());
    }
}
