/*
 * Groups the band's Bluetooth LE identifiers into one nested holder class per GATT service, each
 * holding its SERVICE UUID and the UUIDs of characteristics under it. Every value is parsed once
 * at class load with UUID.fromString and exposed as a constant, so other code can compare it
 * against discovered services and characteristics. Standard entries use the Bluetooth base UUID
 * form, where only the last four hex digits of the first segment vary. UUID equality compares
 * values, so the uppercase hex here matches UUIDs reported in any case.
 */
package com.jalribex.fma.mi;

import java.util.UUID;

public class MiBandProfile
{

    /**
     * Client Characteristic Configuration descriptor from the Bluetooth standard; writing it on a
     * characteristic switches that characteristic's notifications or indications. The descriptor
     * UUID is the same under every characteristic, so one constant is enough.
     */
    public static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Standard Generic Access service (0x1800); its CHAR_DEVICE_NAME is 0x2A00, unlike the vendor
     * CHAR_DEVICE_NAME (0xFF02) in MI_BAND_CORE, so the two are not interchangeable.
     */
    public static class GENERIC_ACCESS
    {
        public static final UUID CHAR_PREFERRED_CONN_PARAMS = UUID.fromString("00002A04-0000-1000-8000-00805F9B34FB");
        public static final UUID SERVICE = UUID.fromString("00001800-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_PERIPHERAL_PRIVACY_FLAG = UUID.fromString("00002A02-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_APPEARANCE = UUID.fromString("00002A01-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_DEVICE_NAME = UUID.fromString("00002A00-0000-1000-8000-00805F9B34FB");
    }

    public static class GENERIC_ATTRIBUTE
    {
        public static final UUID SERVICE = UUID.fromString("00001801-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_SERVICE_CHANGED = UUID.fromString("00002A05-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Vendor service 0xFEE0 holding most band characteristics; their UUIDs cover every value from
     * 0xFF01 to 0xFF10 plus CHAR_DEVICE_ADDRESS at 0xFEC9, listed out of numeric order.
     */
    public static class MI_BAND_CORE
    {
        public static final UUID CHAR_BATTERY = UUID.fromString("0000FF0C-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_ACTIVITY_DATA = UUID.fromString("0000FF07-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_REALTIME_STEPS = UUID.fromString("0000FF06-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_PAIR = UUID.fromString("0000FF0F-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_NOTIFICATION = UUID.fromString("0000FF03-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_CONTROL_POINT = UUID.fromString("0000FF05-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_DEVICE_NAME = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_SENSOR_DATA = UUID.fromString("0000FF0E-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_LE_PARAMS = UUID.fromString("0000FF09-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_TEST = UUID.fromString("0000FF0D-0000-1000-8000-00805F9B34FB");
        public static final UUID SERVICE = UUID.fromString("0000FEE0-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_DEVICE_INFO = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_FIRMWARE_DATA = UUID.fromString("0000FF08-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_DATA_TIME = UUID.fromString("0000FF0A-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_STATISTICS = UUID.fromString("0000FF0B-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_DEVICE_ADDRESS = UUID.fromString("0000FEC9-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_USER_INFO = UUID.fromString("0000FF04-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_UNKNOWN0 = UUID.fromString("0000FF10-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Standard Heart Rate service (0x180D); its CHAR_CONTROL_POINT (0x2A39) differs from the one
     * in MI_BAND_CORE (0xFF05), so each must be looked up under its own SERVICE.
     */
    public static class HEART_RATE
    {
        public static final UUID CHAR_CONTROL_POINT = UUID.fromString("00002A39-0000-1000-8000-00805F9B34FB");
        public static final UUID SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_MEASUREMENT = UUID.fromString("00002A37-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Standard Immediate Alert service (0x1802) with its single Alert Level characteristic
     * (0x2A06).
     */
    public static class IMMEDIATE_ALERT
    {
        public static final UUID SERVICE = UUID.fromString("00001802-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_ALERT_LEVEL = UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Second vendor service (0xFEE1); its characteristics are known here only by UUID, and the
     * CHAR_UNKNOWN names give no purpose beyond that.
     */
    public static class MI_BAND_OTHER
    {
        public static final UUID SERVICE = UUID.fromString("0000FEE1-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_UNKNOWN0 = UUID.fromString("0000FEDD-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_UNKNOWN1 = UUID.fromString("0000FEDE-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_UNKNOWN2 = UUID.fromString("0000FEDF-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_UNKNOWN3 = UUID.fromString("0000FED0-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_UNKNOWN4 = UUID.fromString("0000FED1-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_UNKNOWN5 = UUID.fromString("0000FED2-0000-1000-8000-00805F9B34FB");
        public static final UUID CHAR_UNKNOWN6 = UUID.fromString("0000FED3-0000-1000-8000-00805F9B34FB");
    }
}
