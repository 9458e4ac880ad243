/*
 * Serializable plain data holder for one wave sample: an id, a spo2Id, a data value and a flag,
 * each set and read through getters and setters that store values unchanged.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;

/**
 * 血氧仪波形数据实体
 */
public class SpO2Wave implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int spo2Id;
	private int data;
	private int flag;

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getSpo2Id() {
		return spo2Id;
	}
	
	public void setSpo2Id(int spo2Id) {
		this.spo2Id = spo2Id;
	}
	
	public int getData() {
		return data;
	}
	
	public void setData(int data) {
		this.data = data;
	}
	
	public int getFlag() {
		return flag;
	}
	
	public void setFlag(int flag) {
		this.flag = flag;
	}
}
