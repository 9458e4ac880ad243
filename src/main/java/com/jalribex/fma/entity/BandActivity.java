/*
 * Serializable record of one band activity or sleep session for a user and device. It holds step,
 * calorie, distance and duration totals, a goal, type and desc, begin and end time strings, and
 * the per-minute samples in datas. It is plain state with getters and setters and no checks. datas
 * starts as an empty list, so getDatas returns a list rather than null unless setDatas was given
 * null.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 手环运动/睡眠实体，距离以米、时长以分钟为单位
 */
public class BandActivity implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	private int deviceId;
	private int battery;
	private int goal;
	private int steps;
	private int calories;
	private int distance;
	private int duration;
	private int type;
	private String desc;
	private String beginTime;
	private String endTime;
	private int sync;
	private int recordId;
	/**
	 * Starts empty rather than null; setDatas stores the caller's list itself, so later changes to
	 * that list show up here.
	 */
	private List<BandActivityData> datas = new ArrayList<BandActivityData>();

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

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getGoal() {
		return goal;
	}

	public void setGoal(int goal) {
		this.goal = goal;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	/**
	 * Returns the stored list itself, so a caller that adds samples changes this object.
	 */
	public List<BandActivityData> getDatas() {
		return datas;
	}

	public void setDatas(List<BandActivityData> datas) {
		this.datas = datas;
	}
}
