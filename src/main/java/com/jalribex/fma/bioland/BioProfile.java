package com.jalribex.fma.bioland;

import java.util.UUID;

public class BioProfile {
    /**
     * Client Characteristic Configuration descriptor, written to enable the data notification.
     */
    public static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Data service of the meters: frames come on CHAR_NOTIFY, commands go to CHAR_WRITE.
     */
    public static class CORE{
        /**
         * All three use the Bluetooth base UUID with the 16-bit values 0x1000 to 0x1002.
         */
        public static final UUID SERVICE = UUID.fromString("00001000-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_WRITE = UUID.fromString("00001001-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_NOTIFY = UUID.fromString("00001002-0000-1000-8000-00805F9B34FB");
    }
}
