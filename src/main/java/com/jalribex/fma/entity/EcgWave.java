/*
 * Serializable ECG waveform sample: one data value with a flag, tied to its Ecg through ecgId and
 * placed by frameNum. The class only stores these ints and does nothing to order samples by
 * frameNum.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;

/**
 * 心电波形数据实体
 */
public class EcgWave implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int ecgId;
	private int frameNum;
	private int data;
	private int flag;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getEcgId() {
		return ecgId;
	}

	public void setEcgId(int ecgId) {
		this.ecgId = ecgId;
	}

	public int getFrameNum() {
		return frameNum;
	}

	public void setFrameNum(int frameNum) {
		this.frameNum = frameNum;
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
