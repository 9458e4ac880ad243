/*
 * Serializable wrapper around a list of BaseDate.Wave samples for one real-time oximetry update.
 */
package com.jalribex.fma.pc304;

import com.fennolor.base.BaseDate;

import java.io.Serializable;
import java.util.List;

public class SpO2RealtimeData implements Serializable {
    /**
     * 血氧实时数据
     */
    private static final long serialVersionUID = 1L;
    private List<BaseDate.Wave> waves;

    public List<BaseDate.Wave> getWaves() {
        return waves;
    }

    /**
     * The caller's list reference is stored as given, so later changes to that list show here.
     */
    public void setWaves(List<BaseDate.Wave> waves) {
        this.waves = waves;
    }
}
