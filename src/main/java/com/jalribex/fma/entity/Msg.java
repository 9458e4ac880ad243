/*
 * Serializable message record linking docId, memId and userId to the message text and a time
 * string. It has two separate status ints, stat and docStat, each changed only through its own
 * setter. It is plain state, and ints read 0 until set.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;

/**
 * 消息实体
 */
public class Msg implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int docId;
	private int memId;
	private int userId;
	private String message;
	private int stat;
	private int docStat;
	private String time;
	private int sync;
	private int recordId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDocId() {
		return docId;
	}

	public void setDocId(int docId) {
		this.docId = docId;
	}

	public int getMemId() {
		return memId;
	}

	public void setMemId(int memId) {
		this.memId = memId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getStat() {
		return stat;
	}

	public void setStat(int stat) {
		this.stat = stat;
	}

	public int getDocStat() {
		return docStat;
	}

	public void setDocStat(int docStat) {
		this.docStat = docStat;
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
