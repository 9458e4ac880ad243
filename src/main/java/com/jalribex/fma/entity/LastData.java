/*
 * Serializable summary of a user's latest reading of one kind: type and typeName name the kind,
 * and level and levelName grade it. value, desc and time are Strings, so unlike the int readings
 * of the other entities the value is kept as text. There are only getters and setters, with no
 * checks.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;

/**
 * 最近数据实体
 */
public class LastData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	private String type;
	private String typeName;
	private int level;
	private String levelName;
	private String value;
	private String desc;
	private String time;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
