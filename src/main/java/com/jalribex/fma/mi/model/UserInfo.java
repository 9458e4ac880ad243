package com.jalribex.fma.mi.model;

import java.nio.charset.Charset;

/**
 * User data written to the band (MI_BAND_CORE.CHAR_USER_INFO), 20 bytes.
 */
public class UserInfo
{
	private int uid;
	private int gender;
	private int age;
	private int height;
	private int weight;
	private String alias;
	private int type;

	/**
	 * @param uid 用户ID
	 * @param gender 性别，1男
	 * @param age 年龄
	 * @param height 身高（厘米）
	 * @param weight 体重（公斤）
	 * @param alias 别名
	 * @param type 类型
	 */
	public UserInfo(int uid, int gender, int age, int height, int weight, String alias, int type)
	{
		this.uid = uid;
		this.gender = gender;
		this.age = age;
		this.height = height;
		this.weight = weight;
		// A null alias is stored as empty, so getBytes leaves bytes 9-18 as zero.
		this.alias = alias == null ? "" : alias;
		this.type = type;
	}

	/**
	 * Bytes 0-3 uid little-endian, 4 gender, 5 age, 6 height, 7 weight, 8 type, 9-18 alias (cut
	 * to 10 bytes), 19 CRC-8 of bytes 0-18 XOR the last octet of the band's address.
	 * @param btAddress 手环地址，如 AA:BB:CC:DD:EE:FF
	 */
	public byte[] getBytes(String btAddress)
	{
		byte[] buf = new byte[20];
		// Little-endian: uid 0x01020304 gives the bytes 04 03 02 01.
		buf[0] = (byte) uid;
		buf[1] = (byte) (uid >>> 8);
		buf[2] = (byte) (uid >>> 16);
		buf[3] = (byte) (uid >>> 24);
		// Each field keeps only its low 8 bits, so a height of 300 is sent as 44.
		buf[4] = (byte) gender;
		buf[5] = (byte) age;
		buf[6] = (byte) height;
		buf[7] = (byte) weight;
		buf[8] = (byte) type;
		byte[] name = alias.getBytes(Charset.forName("UTF-8"));
		// An alias longer than 10 bytes is cut, possibly inside a multi-byte UTF-8 character.
		System.arraycopy(name, 0, buf, 9, Math.min(name.length, 10));

		// Only the last octet is used: "AA:BB:CC:DD:EE:FF" gives 0xFF, which is 255.
		int mac = Integer.parseInt(btAddress.substring(btAddress.lastIndexOf(':') + 1), 16);
		// The CRC covers bytes 0-18 only, so it must run after all of them are filled.
		buf[19] = (byte) ((crc8(buf, 19) ^ mac) & 0xff);
		return buf;
	}

	// CRC-8 Dallas/Maxim (reflected polynomial 0x8C, initial value 0)
	private static int crc8(byte[] data, int len)
	{
		int crc = 0;
		for (int i = 0; i < len; i++)
		{
			// Each byte is fed least significant bit first.
			int extract = data[i] & 0xff;
			for (int bit = 0; bit < 8; bit++)
			{
				int sum = (crc ^ extract) & 0x01;
				crc >>>= 1;
				if (sum != 0)
				{
					crc ^= 0x8C;
				}
				extract >>>= 1;
			}
		}
		return crc;
	}
}
