package com.jalribex.fma.mi.model;

/**
 * Battery record read from MI_BAND_CORE.CHAR_BATTERY: byte 0 is the level in percent, bytes 1-6
 * the last charge time, bytes 7-8 the charge cycles, byte 9 the status.
 */
public class BatteryInfo
{
	private int level;

	public static BatteryInfo fromByteData(byte[] data)
	{
		// Null or empty data gives null rather than an object with level 0.
		if (data == null || data.length < 1)
		{
			return null;
		}
		BatteryInfo info = new BatteryInfo();
		// Masked so a byte such as 0xFF reads as 255, not -1.
		info.level = data[0] & 0xff;
		return info;
	}

	public int getLevel()
	{
		return level;
	}
}
