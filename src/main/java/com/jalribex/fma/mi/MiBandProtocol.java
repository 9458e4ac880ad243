package com.jalribex.fma.mi;

/**
 * Commands written to the band's control points.
 */
public class MiBandProtocol
{
    /**
     * Written to MI_BAND_CORE.CHAR_CONTROL_POINT: the band then sends its stored activity minutes
     * on CHAR_ACTIVITY_DATA, a header, the samples and a header with no minutes at the end.
     */
    public static final byte[] ENABLE_ACTIVITY_NOTIFY = { 0x06 };

    /**
     * Written to HEART_RATE.CHAR_CONTROL_POINT: one manual heart-rate reading, sent back on
     * HEART_RATE.CHAR_MEASUREMENT.
     */
    public static final byte[] START_HEART_RATE_SCAN = { 0x15, 0x02, 0x01 };
}
