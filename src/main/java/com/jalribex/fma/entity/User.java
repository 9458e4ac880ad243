/*
 * Serializable person record with profile fields (name, phone, sex, birthday, cardNo, headIcon).
 * It links to other records through userId, doctorId, areaId and groupId, alongside groupName and
 * a memNum count. It also holds height, weight, a steps goal, and address strings for a band and a
 * scale. All fields are plain values with getters and setters. Strings such as birthday are kept
 * as text with no parsing or checks, and ints read 0 until set.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;

/**
 * 用户实体（账户、家庭成员和医生）
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String phone;
	private String sex;
	private String birthday;
	private String cardNo;
	private String headIcon;
	private int userId;
	private int doctorId;
	private int areaId;
	private int groupId;
	private String groupName;
	private int memNum;
	private int height;
	private int weight;
	private int stepsGoal;
	/**
	 * Stored exactly as given; nothing here checks its format or keeps it in step with any Device
	 * record.
	 */
	private String bandAddress;
	private String scaleAddress;
	private int sync;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getHeadIcon() {
		return headIcon;
	}

	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(int doctorId) {
		this.doctorId = doctorId;
	}

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getMemNum() {
		return memNum;
	}

	public void setMemNum(int memNum) {
		this.memNum = memNum;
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

	public int getStepsGoal() {
		return stepsGoal;
	}

	public void setStepsGoal(int stepsGoal) {
		this.stepsGoal = stepsGoal;
	}

	public String getBandAddress() {
		return bandAddress;
	}

	public void setBandAddress(String bandAddress) {
		this.bandAddress = bandAddress;
	}

	public String getScaleAddress() {
		return scaleAddress;
	}

	public void setScaleAddress(String scaleAddress) {
		this.scaleAddress = scaleAddress;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}
}
