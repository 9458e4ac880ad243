/*
 * Serializable weight-scale reading for a user and device: height, weight and bmi, a result code
 * with its text, and the time string. Nothing here computes bmi from height and weight; all three
 * are stored exactly as set.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;

/**
 * 体重实体，体重和BMI以0.1为单位
 */
public class Scale implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	private int deviceId;
	private int height;
	/**
	 * Tenths, per the class comment: 655 means 65.5.
	 */
	private int weight;
	/**
	 * Also in tenths: 218 means 21.8.
	 */
	private int bmi;
	private int result;
	private String resultDesc;
	private String time;
	private int sync;
	private int recordId;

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

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getBmi() {
		return bmi;
	}

	public void setBmi(int bmi) {
		this.bmi = bmi;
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
}
