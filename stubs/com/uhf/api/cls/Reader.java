// Stand-in for the UHF module's driver types (a device, not served anywhere): what the plug-in
// uses of them, for the simulated module in com.handheld.uhfr.UHFRManager.
package com.uhf.api.cls;

public class Reader {
    public enum READER_ERR {
        MT_OK_ERR, MT_INVALID_PARA_ERR, MT_NO_TAG_ERR, MT_PASSWORD_ERR, MT_LOCKED_ERR, MT_OVERRUN_ERR,
        MT_NOT_READING_ERR, MT_NO_MODULE_ERR
    }

    public enum Region_Conf {
        RG_NA(1), RG_EU(2), RG_CHINA(3), RG_KOREA(4), RG_JAPAN(5);

        private final int mValue;

        Region_Conf(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    /** One tag an inventory found: its EPC, and the memory read with it (TID or another bank). */
    public static class TAGINFO {
        public byte[] Epc;
        public short Epclen;
        public byte[] EmbededData;
        public short EmbededDatalen;
    }

    /** The lockable areas, numbered as Gen2's lock payload orders them: kill password first. */
    public enum Lock_Obj {
        LOCK_OBJECT_KILL_PASSWORD(0), LOCK_OBJECT_ACCESS_PASSWD(1), LOCK_OBJECT_BANK1(2), LOCK_OBJECT_BANK2(3),
        LOCK_OBJECT_BANK3(4);

        public final int area;

        Lock_Obj(int area) {
            this.area = area;
        }
    }

    /** A lock action on one area: state 0 open, 2 locked (needs the access password), 3 permanently locked. */
    public enum Lock_Type {
        KILL_PASSWORD_UNLOCK(0, 0), KILL_PASSWORD_LOCK(0, 2), KILL_PASSWORD_PERM_LOCK(0, 3),
        ACCESS_PASSWD_LOCK(1, 2), ACCESS_PASSWD_PERM_LOCK(1, 3),
        BANK1_LOCK(2, 2), BANK1_PERM_LOCK(2, 3),
        BANK2_LOCK(3, 2), BANK2_PERM_LOCK(3, 3),
        BANK3_LOCK(4, 2), BANK3_PERM_LOCK(4, 3);

        public final int area, state;

        Lock_Type(int area, int state) {
            this.area = area;
            this.state = state;
        }
    }
}
