/*
 * Serializable snapshot of a temperature measurement. It holds two flags, for a manual start and
 * for the probe being off, along with the temperature value and two separate status codes. Fields
 * are set and read independently, and nothing ties the flags to the value.
 */
package com.jalribex.fma.pc304;

import java.io.Serializable;

public class TempInfo implements Serializable {
    /**
     * 体温信息
     */
    private static final long serialVersionUID = 1L;
    private boolean manualStart;
    private boolean probeOff;
    /**
     * The value is kept as the int it was given. No unit or scaling is applied here.
     */
    private int tmp;
    private int tmpStatus;
    private int resultStatus;

    public boolean isManualStart() {
        return manualStart;
    }

    public void setManualStart(boolean manualStart) {
        this.manualStart = manualStart;
    }

    public boolean isProbeOff() {
        return probeOff;
    }

    public void setProbeOff(boolean probeOff) {
        this.probeOff = probeOff;
    }

    public int getTmp() {
        return tmp;
    }

    public void setTmp(int tmp) {
        this.tmp = tmp;
    }

    public int getTmpStatus() {
        return tmpStatus;
    }

    public void setTmpStatus(int tmpStatus) {
        this.tmpStatus = tmpStatus;
    }

    public int getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(int resultStatus) {
        this.resultStatus = resultStatus;
    }

}
