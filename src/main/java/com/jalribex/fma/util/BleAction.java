/*
 * Integer codes for the BLE connection steps: open, connect, discover services, then handshake
 * success or handshake failure/disconnect. The values are five consecutive numbers starting at
 * 0x10947.
 */
package com.jalribex.fma.util;

public final class BleAction {

    // 打开设备
    public final static int OPEN_DEVICE = 0x10947;

    // 连接设备
    public final static int CONNECT_DEVICE = 0x10948;

    // 选取服务和特征值
    public final static int DISCOVER_SERVICES = 0x10949;

    // 握手成功
    public final static int HAND_SUCCESS = 0x1094A;

    // 握手失败或断开连接
    public final static int HAND_BREAK = 0x1094B;
}
