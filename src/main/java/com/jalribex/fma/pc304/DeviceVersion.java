/*
 * Serializable holder for a device's hardware and software version numbers, each split into major
 * and minor parts, plus power and battery readings. Values go in through setters and come out
 * through getters unchanged, with no range checks or conversion.
 */
package com.jalribex.fma.pc304;

import java.io.Serializable;

public class DeviceVersion implements Serializable {
    /**
     * A fixed serial version keeps the stream identity stable rather than letting it be computed
     * from the class shape.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 硬件主版本
     */
    private int HWMajor;
    /**
     * 硬件次版本
     */
    private int HWMinor;
    /**
     * 软件主版本
     */
    private int SWMajor;
    /**
     * 软件次版本
     */
    private int SWMinor;
    /**
     * Power and Battery start at 0 until set, as int fields do by default.
     */
    private int Power;
    private int Battery;

    public int getHWMajor() {
        return HWMajor;
    }

    public void setHWMajor(int hWMajor) {
        HWMajor = hWMajor;
    }

    public int getHWMinor() {
        return HWMinor;
    }

    public void setHWMinor(int hWMinor) {
        HWMinor = hWMinor;
    }

    public int getSWMajor() {
        return SWMajor;
    }

    public void setSWMajor(int sWMajor) {
        SWMajor = sWMajor;
    }

    public int getSWMinor() {
        return SWMinor;
    }

    public void setSWMinor(int sWMinor) {
        SWMinor = sWMinor;
    }

    public int getPower() {
        return Power;
    }

    public void setPower(int power) {
        Power = power;
    }

    public int getBattery() {
        return Battery;
    }

    public void setBattery(int battery) {
        Battery = battery;
    }

}
