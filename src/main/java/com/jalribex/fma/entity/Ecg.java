/*
 * Serializable ECG session for a user and device, with begin and end times, a result code with its
 * text, the heart rate and the list of EcgWave samples. DataAdapter shows the end time, hr and
 * resultDesc in the ECG table. waves is not initialised, so getWaves returns null until setWaves
 * is called. setWaves keeps the given list itself rather than a copy.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 心电实体
 */
public class Ecg implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	private int deviceId;
	private String beginTime;
	private String endTime;
	private int result;
	private String resultDesc;
	private int hr;
	private int sync;
	private int recordId;
	private List<EcgWave> waves;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	public int getHr() {
		return hr;
	}

	public void setHr(int hr) {
		this.hr = hr;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public List<EcgWave> getWaves() {
		return waves;
	}

	public void setWaves(List<EcgWave> waves) {
		this.waves = waves;
	}
}
