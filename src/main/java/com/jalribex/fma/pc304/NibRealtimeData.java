package com.jalribex.fma.pc304;

import java.io.Serializable;

/**
 * Holds one realtime cuff pressure sample and whether a heartbeat was detected with it.
 */
public class NibRealtimeData implements Serializable {
    /**
     * 血压实时数据
     */
    private static final long serialVersionUID = 1L;
    /**
     * Serializable, so keep serialVersionUID fixed while field types stay compatible. A sample may
     * carry pressure without a detected beat.
     */
    private boolean heartBeat;// 心跳
    private int bldPrs;// 袖带压

    public boolean isHeartBeat() {
        return heartBeat;
    }

    public void setHeartBeat(boolean heartBeat) {
        this.heartBeat = heartBeat;
    }

    public int getBldPrs() {
        return bldPrs;
    }

    public void setBldPrs(int bldPrs) {
        this.bldPrs = bldPrs;
    }
}
