/*
 * Holds one activity record parsed from an 11-byte header, then collects its per-minute payload
 * through repeated addData calls until getDatas can return it. The constructor reads the flag,
 * timestamp and two minute counts, and sizes the buffer at four bytes per current minute. addData
 * appends at position and adds to a running minute count. getDatas releases the buffer only when
 * that count matches the header.
 */
package com.jalribex.fma.mi.model;

import java.util.GregorianCalendar;

public class ActivityItem
{
	// 标志
	private int flag;
	private GregorianCalendar time;
	private int totalMinutes;
	private int currentMinutes;

	private byte[] datas;

	private int minutes = 0;
	private int position = -1;

	public ActivityItem(byte[] buf)
	{
		// Any other length leaves the defaults in place: datas null and position -1. addData then
		// ignores every call.
		if (buf.length == 11)
		{
			flag = buf[0];
			int year = 2000 + buf[1];
			int month = buf[2];
			int day = buf[3];
			int hour = buf[4];
			int minute = buf[5];
			int second = buf[6];
			// Little-endian 16-bit value: bytes 0x2C, 0x01 give 0x012C = 300. The masks stop a
			// negative byte from sign-extending.
			totalMinutes = buf[7] & 0x000000ff | (buf[8] << 8 & 0x0000ff00);
			currentMinutes = buf[9] & 0x000000ff | (buf[10] << 8 & 0x0000ff00);

			this.time = new GregorianCalendar(year, month, day, hour, minute, second);

			// With zero current minutes there is no buffer, so later data is dropped.
			if (currentMinutes > 0)
				datas = new byte[currentMinutes * 4];
			else
				datas = null;

			position = 0;
		}
	}

	public int getFlag()
	{
		return flag;
	}

	public GregorianCalendar getTime()
	{
		return time;
	}

	public int getTotalMinutes()
	{
		return totalMinutes;
	}

	public int getCurrentMinutes()
	{
		return currentMinutes;
	}

	// 在添加所有数据后在访问
	public byte[] getDatas() throws Exception
	{
		// This throws until addData has supplied exactly currentMinutes minutes.
		if (minutes != currentMinutes)
		{
			throw new Exception("活动数据大小不正确");
		}
		return datas;
	}

	public void addData(byte[] bytes) throws Exception
	{
		if (datas == null)
		{
			return;
		}

		if (bytes == null)
		{
			return;
		}

		int y = bytes.length % 4;
		if (y != 0)
		{
			throw new Exception("活动数据格式不正确");
		}

		// Each 4 bytes is one minute, so a 12-byte chunk adds 3.
		minutes += bytes.length / 4;
		System.arraycopy(bytes, 0, datas, position, bytes.length);
		position += bytes.length;
	}
}
