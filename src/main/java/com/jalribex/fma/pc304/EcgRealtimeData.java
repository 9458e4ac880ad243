/*
 * Serializable carrier for one real-time ECG update: the waveform payload as a BaseDate.ECGData, a
 * heart-rate value and a lead-on flag. All three are set and read independently.
 */
package com.jalribex.fma.pc304;

import com.fennolor.base.BaseDate;

import java.io.Serializable;

public class EcgRealtimeData implements Serializable {
    /**
     * 心电实时数据
     */
    private static final long serialVersionUID = 1L;
    private BaseDate.ECGData ecgData;// 心电波实时数据
    private int HR;
    /**
     * This is false until setLeadOn(true) is called.
     */
    private boolean leadOn;

    public BaseDate.ECGData getEcgData() {
        return ecgData;
    }

    public void setEcgData(BaseDate.ECGData ecgData) {
        this.ecgData = ecgData;
    }

    public int getHR() {
        return HR;
    }

    public void setHR(int hR) {
        HR = hR;
    }

    public boolean isLeadOn() {
        return leadOn;
    }

    public void setLeadOn(boolean leadOn) {
        this.leadOn = leadOn;
    }
}
