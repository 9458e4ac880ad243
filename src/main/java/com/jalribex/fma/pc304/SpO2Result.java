/*
 * Serializable result of one oximetry reading: saturation, pulse rate, perfusion index, and status
 * and mode codes. Each int is held as set, with no scaling, range check or link between fields.
 */
package com.jalribex.fma.pc304;

import java.io.Serializable;

public class SpO2Result implements Serializable {
    /**
     * 血氧结果
     */
    private static final long serialVersionUID = 1L;
    private int SpO2;// 血氧值
    private int PR;// 脉率
    private int PI;// 灌注指数
    /**
     * Status and Mode are raw codes stored without interpretation.
     */
    private int Status;
    private int Mode;

    public int getSpO2() {
        return SpO2;
    }

    public void setSpO2(int spO2) {
        SpO2 = spO2;
    }

    public int getPR() {
        return PR;
    }

    public void setPR(int pR) {
        PR = pR;
    }

    public int getPI() {
        return PI;
    }

    public void setPI(int pI) {
        PI = pI;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getMode() {
        return Mode;
    }

    public void setMode(int mode) {
        Mode = mode;
    }

}
