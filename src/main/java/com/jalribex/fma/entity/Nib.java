/*
 * Serializable blood-pressure measurement for a user and device. It holds begin and end times, the
 * sys, dia and map values, hr with its text, pulse, a grade code with its text, and the NibWave
 * samples. Values are plain ints with no range checks, and nothing here derives one value from
 * another, so each is stored exactly as set. waves starts null, and setWaves keeps the caller's
 * list.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 血压实体
 */
public class Nib implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	private int deviceId;
	private String beginTime;
	private String endTime;
	private int hr;
	private String hrDesc;
	private int pulse;
	private int map;
	private int sys;
	private int dia;
	private int grade;
	private String gradeDesc;
	private int sync;
	private int recordId;
	private List<NibWave> waves;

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

	public int getHr() {
		return hr;
	}

	public void setHr(int hr) {
		this.hr = hr;
	}

	public String getHrDesc() {
		return hrDesc;
	}

	public void setHrDesc(String hrDesc) {
		this.hrDesc = hrDesc;
	}

	public int getPulse() {
		return pulse;
	}

	public void setPulse(int pulse) {
		this.pulse = pulse;
	}

	public int getMap() {
		return map;
	}

	public void setMap(int map) {
		this.map = map;
	}

	public int getSys() {
		return sys;
	}

	public void setSys(int sys) {
		this.sys = sys;
	}

	public int getDia() {
		return dia;
	}

	public void setDia(int dia) {
		this.dia = dia;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public String getGradeDesc() {
		return gradeDesc;
	}

	public void setGradeDesc(String gradeDesc) {
		this.gradeDesc = gradeDesc;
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

	public List<NibWave> getWaves() {
		return waves;
	}

	public void setWaves(List<NibWave> waves) {
		this.waves = waves;
	}
}
