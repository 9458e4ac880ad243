/*
 * Callback pair for an asynchronous BLE operation. The result arrives as an untyped Object, and a
 * failure arrives as a message string.
 */
package com.jalribex.fma.util;

public interface BleActionListener {

    void onFinish(Object object);

    void onError(String errorMsg);
}
