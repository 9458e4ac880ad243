/*
 * Callback told the device id string whenever a BLE connection to that device drops.
 */
package com.jalribex.fma.util;

public interface BleDisconnectListener {

    /**
     * 连接断开，表明设备关闭了，或者没正常关闭，或者远离
     */
    void onDisconnect(String deviceId);
}
