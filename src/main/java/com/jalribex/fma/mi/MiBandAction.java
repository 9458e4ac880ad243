/*
 * Integer action codes for band operations, grouped by hundreds: 1xx reads battery info, 2xx
 * writes user info, and 3xx through 6xx cover data, realtime-step, activity and heart-rate
 * notifications.
 */
package com.jalribex.fma.mi;

public final class MiBandAction {
    /**
     * Within each notification group the last digit picks the step: 1 set, 2 enable, 3 remove, 4
     * disable. So 402 enables realtime-step notifications and 604 disables heart-rate ones.
     */
    public static final int ENABLE_REALTIME_STEPS_NOTIFY = 402;
    public static final int SET_REALTIME_STEPS_NOTIFY = 401;
    public static final int DISABLE_REALTIME_STEPS_NOTIFY = 404;
    public static final int REMOVE_REALTIME_STEPS_NOTIFY = 403;
    public static final int ENABLE_DATA_NOTIFY = 302;
    public static final int WRITE_USER_INFO = 201;
    public static final int REMOVE_ACTIVITY_NOTIFY = 503;
    public static final int DISABLE_ACTIVITY_NOTIFY = 504;
    public static final int SET_ACTIVITY_NOTIFY = 501;
    public static final int SET_DATA_NOTIFY = 301;
    public static final int REMOVE_DATA_NOTIFY = 303;
    public static final int READ_BATTERY_INFO = 101;
    public static final int ENABLE_ACTIVITY_NOTIFY = 502;
    public static final int REMOVE_HEARTRATE_NOTIFY = 603;
    public static final int ENABLE_HEARTRATE_NOTIFY = 602;
    public static final int SET_HEARTRATE_NOTIFY = 601;
    public static final int DISABLE_HEARTRATE_NOTIFY = 604;
    public static final int DISABLE_DATA_NOTIFY = 304;
}
