/*
 * One band minute: intensity, steps, category, flag and time are set only by the constructor, and
 * intensity and flag have no getters. type starts equal to category and is the only value setType
 * can change afterwards. toString lists all six fields.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;

/**
 * 手环每分钟的运动数据
 */
public class BandActivityData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int intensity;
	private int steps;
	private int category;
	private int flag;
	private int type;
	private String time;

	public BandActivityData(int intensity, int steps, int category, int flag, String time) {
		this.intensity = intensity;
		this.steps = steps;
		this.category = category;
		this.flag = flag;
		this.type = category;
		this.time = time;
	}

	public int getSteps() {
		return steps;
	}

	public int getCategory() {
		return category;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "time=" + time + ",intensity=" + intensity + ",steps=" + steps + ",category=" + category + ",flag=" + flag + ",type=" + type;
	}
}
