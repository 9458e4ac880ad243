/*
 * Callback that receives each BLE notification payload as an untyped Object, for the implementer
 * to cast.
 */
package com.jalribex.fma.util;

/**
 * 监听ble通知
 */
public interface BleNotifyListener {

    void onNotify(Object object);
}
