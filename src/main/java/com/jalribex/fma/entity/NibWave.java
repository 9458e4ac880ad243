package com.jalribex.fma.entity;

import java.io.Serializable;

/**
 * 压伤仪波形数据实体
 */
public class NibWave implements Serializable {
	/**
	 * One waveform sample per row. nibId ties the samples of one group together, and flag marks a
	 * pulse.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int nibId;
	private int data;
	private int flag;
	
	/**
	 * 获取主键
	 * @return 主键
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * 设置主键
	 * @param id 主键
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * 获取组号
	 * @return 组号
	 */
	public int getNibId() {
		return nibId;
	}
	
	/**
	 * 设置组号
	 * @param nibId 组号
	 */
	public void setNibId(int nibId) {
		this.nibId = nibId;
	}
	
	/**
	 * 获取数据
	 * @return 数据
	 */
	public int getData() {
		return data;
	}
	
	/**
	 * 设置数据
	 * @param data 数据
	 */
	public void setData(int data) {
		this.data = data;
	}
	
	/**
	 * 获取脉冲标记
	 * @return 脉冲标记
	 */
	public int getFlag() {
		return flag;
	}
	
	/**
	 * 设置脉冲标记
	 * @param flag 脉冲标记
	 */
	public void setFlag(int flag) {
		this.flag = flag;
	}
}
