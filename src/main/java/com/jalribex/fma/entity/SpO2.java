/*
 * Serializable blood oxygen reading for a user and device: spo2 and pr each with a text, pi, a
 * mode code with its text, the reading time and the SpO2Wave samples. Every int code is paired
 * with a String description stored separately, so setting a code does not update its text. waves
 * starts null, and setWaves keeps the caller's list.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 血氧实体
 */
public class SpO2 implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	private int deviceId;
	private int spo2;
	private String spo2Desc;
	private int pr;
	private String prDesc;
	private int pi;
	private int mode;
	private String modeDesc;
	private String time;
	private int sync;
	private int recordId;
	private List<SpO2Wave> waves;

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

	public int getSpo2() {
		return spo2;
	}

	public void setSpo2(int spo2) {
		this.spo2 = spo2;
	}

	public String getSpo2Desc() {
		return spo2Desc;
	}

	public void setSpo2Desc(String spo2Desc) {
		this.spo2Desc = spo2Desc;
	}

	public int getPr() {
		return pr;
	}

	public void setPr(int pr) {
		this.pr = pr;
	}

	public String getPrDesc() {
		return prDesc;
	}

	public void setPrDesc(String prDesc) {
		this.prDesc = prDesc;
	}

	public int getPi() {
		return pi;
	}

	public void setPi(int pi) {
		this.pi = pi;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getModeDesc() {
		return modeDesc;
	}

	public void setModeDesc(String modeDesc) {
		this.modeDesc = modeDesc;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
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

	public List<SpO2Wave> getWaves() {
		return waves;
	}

	public void setWaves(List<SpO2Wave> waves) {
		this.waves = waves;
	}
}
