/*
 * Serializable pair holding a blood glucose reading and a status code for that measurement. Both
 * are stored and returned exactly as set.
 */
package com.jalribex.fma.pc304;

import java.io.Serializable;

public class GluResult implements Serializable {
    /**
     * 血糖测量结果.
     */
    private static final long serialVersionUID = 1L;
    private int glu;// 血糖值
    private int resultStatus;

    public int getGlu() {
        return glu;
    }

    public void setGlu(int glu) {
        this.glu = glu;
    }

    public int getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(int resultStatus) {
        this.resultStatus = resultStatus;
    }

}
