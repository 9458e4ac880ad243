package com.jalribex.fma.bioland;

import java.util.Calendar;

/**
 * Commands written to BioProfile.CORE.CHAR_WRITE.
 */
public class BioProtocol {

    /**
     * Builds a command frame: 0x5A, total length, command, the phone's time (year - 2000, month
     * 1-12, day, hour, minute, second), then the low byte of the sum of all bytes before it.
     * 0x05 starts a measurement (or a read) and also acknowledges each frame received.
     * @param cmd 命令
     */
    public static byte[] makeCmd(byte cmd) {
        Calendar now = Calendar.getInstance();
        byte[] buf = new byte[10];
        buf[0] = 0x5A;
        // The length counts every byte, header and checksum included, so it is always 10.
        buf[1] = (byte) buf.length;
        buf[2] = cmd;
        buf[3] = (byte) (now.get(Calendar.YEAR) - 2000);
        // Calendar months start at 0, hence +1.
        buf[4] = (byte) (now.get(Calendar.MONTH) + 1);
        buf[5] = (byte) now.get(Calendar.DAY_OF_MONTH);
        buf[6] = (byte) now.get(Calendar.HOUR_OF_DAY);
        buf[7] = (byte) now.get(Calendar.MINUTE);
        buf[8] = (byte) now.get(Calendar.SECOND);
        // Example: bytes summing to 0x1A3 store 0xA3; only the low byte survives the cast.
        int sum = 0;
        for (int i = 0; i < buf.length - 1; i++) {
            sum += buf[i] & 0xff;
        }
        buf[buf.length - 1] = (byte) sum;
        return buf;
    }
}
