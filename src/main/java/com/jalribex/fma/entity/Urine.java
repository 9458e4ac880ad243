/*
 * Serializable record for one urine test: its id, owner userId, deviceId, a set of int readings,
 * the time string, a sync value and a recordId. Every getter and setter reads or stores its field
 * as given, with no range checks or conversion. UrineListActivity fills its grid and list with
 * these from DbHelper and passes only getId() on to UrineActivity. A default-constructed instance,
 * with zeros and a null time, serves there as the list header row.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;

/**
 * 尿酸数据实体
 */
public class Urine implements Serializable{
	/**
	 * A fixed serialVersionUID keeps stored or passed instances readable as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	// 主键
	private int id;
	
	// 用户ID
	private int userId;
	
	// 设备ID
	private int deviceId;
	
	// 白细胞
	private int leu;
	
	// 亚硝酸盐
	private int nit;
	
	// 尿胆原
	private int ubg;
	
	// 蛋白质
	private int pro;
	
	// pH
	private int ph;
	
	// 红细胞
	private int bld;
	
	// 比重
	private int sg;
	
	// 酮体
	private int ket;
	
	// 胆红素
	private int bil;
	
	// 葡萄糖
	private int glu;
	
	// 维生素C
	private int vc;
	
	// 测量时间
	private String time;

	// 是否同步
	private int sync;
	
	// 记录ID
	private int recordId;
	
	/**
	 * This is the value UrineListActivity sends as "urineId" when a row is tapped.
	 */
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
	
	public int getLeu() {
		return leu;
	}
	
	public void setLeu(int leu) {
		this.leu = leu;
	}
	
	public int getNit() {
		return nit;
	}
	
	public void setNit(int nit) {
		this.nit = nit;
	}
	
	public int getUbg() {
		return ubg;
	}
	
	public void setUbg(int ubg) {
		this.ubg = ubg;
	}
	
	public int getPro() {
		return pro;
	}
	
	public void setPro(int pro) {
		this.pro = pro;
	}
	
	public int getPh() {
		return ph;
	}
	
	public void setPh(int ph) {
		this.ph = ph;
	}
	
	public int getBld() {
		return bld;
	}
	
	public void setBld(int bld) {
		this.bld = bld;
	}
	
	public int getSg() {
		return sg;
	}
	
	public void setSg(int sg) {
		this.sg = sg;
	}
	
	public int getKet() {
		return ket;
	}
	
	public void setKet(int ket) {
		this.ket = ket;
	}
	
	public int getBil() {
		return bil;
	}
	
	public void setBil(int bil) {
		this.bil = bil;
	}
	
	public int getGlu() {
		return glu;
	}
	
	public void setGlu(int glu) {
		this.glu = glu;
	}
	
	public int getVc() {
		return vc;
	}
	
	public void setVc(int vc) {
		this.vc = vc;
	}
	
	/**
	 * Kept as a String; UrineListActivity's header placeholder leaves it null.
	 */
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
