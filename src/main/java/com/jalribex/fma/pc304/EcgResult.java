package com.jalribex.fma.pc304;

import java.io.Serializable;

/**
 * Plain holder for one ECG result code and heart rate.
 */
public class EcgResult implements Serializable {
    /**
     * 心电测量结果
     */
    private static final long serialVersionUID = 1L;
    private int Result;// 结果代码
    private int HR;// 心率

    /**
     * Values are stored as given; no code here checks their range.
     */
    public int getResult() {
        return Result;
    }

    public void setResult(int result) {
        Result = result;
    }

    public int getHR() {
        return HR;
    }

    public void setHR(int hR) {
        HR = hR;
    }
}
