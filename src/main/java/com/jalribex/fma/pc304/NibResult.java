/*
 * Serializable record of one blood pressure measurement: heart rate, pulse rate, mean, systolic
 * and diastolic pressure, a grade and an error code. Each is a plain int, written by its setter
 * and read back unchanged, with no check that the values agree with each other.
 */
package com.jalribex.fma.pc304;

import java.io.Serializable;

public class NibResult implements Serializable {
    /**
     * 血压测量结果
     */
    private static final long serialVersionUID = 1L;
    private int HR;// 心率
    private int Pulse;// 脉率
    private int MAP;// 平均动脉压
    private int SYS;// 收缩压
    private int DIA;// 舒张压
    /**
     * The grade and error fields are raw codes. No meaning is attached to them in this class.
     */
    private int Grade;// 血压等级
    private int BPErr;// 血压错误

    public int getHR() {
        return HR;
    }

    public void setHR(int hR) {
        HR = hR;
    }

    public int getPulse() {
        return Pulse;
    }

    public void setPulse(int pulse) {
        Pulse = pulse;
    }

    public int getMAP() {
        return MAP;
    }

    public void setMAP(int mAP) {
        MAP = mAP;
    }

    public int getSYS() {
        return SYS;
    }

    public void setSYS(int sYS) {
        SYS = sYS;
    }

    public int getDIA() {
        return DIA;
    }

    public void setDIA(int dIA) {
        DIA = dIA;
    }

    public int getGrade() {
        return Grade;
    }

    public void setGrade(int grade) {
        Grade = grade;
    }

    public int getBPErr() {
        return BPErr;
    }

    public void setBPErr(int bPErr) {
        BPErr = bPErr;
    }
}
