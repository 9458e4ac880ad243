/*
 * Final holder for one urine test record: a serial number, an array of flags, and a timestamp
 * split into year, month, day, hour and minute fields. It also holds one int per test item and a
 * print flag. Every field is a plain int except the flags array, and getters and setters pass
 * values through unchanged. The class validates nothing, so an impossible date or out-of-range
 * reading is stored as given.
 */
package com.jalribex.fma.urine;

public final class EmpUi {
	private int sn;
	/**
	 * The array reference is shared, not copied. Changing the array from getFlags or the array
	 * passed to setFlags alters this record.
	 */
	private int[] flags;
	/**
	 * The date and time parts are separate ints and are never combined or checked against each
	 * other.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	/**
	 * Each test item from here to vc holds whatever code the caller sets. No units or grade scale
	 * are applied in this class.
	 */
	private int leu;
	private int nit;
	private int ubg;
	private int pro;
	private int ph;
	private int bld;
	private int sg;
	private int ket;
	private int bil;
	private int glu;
	private int vc;
	private int printFlag;

	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	public int[] getFlags() {
		return flags;
	}

	public void setFlags(int[] flags) {
		this.flags = flags;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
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

	public int getPrintFlag() {
		return printFlag;
	}

	public void setPrintFlag(int printFlag) {
		this.printFlag = printFlag;
	}

}
