/*
 * Splits a byte into its high and low 4-bit halves, each 0..15.
 */
package com.fennolor.base;

/**
 * 字节操作
 */
public class BYTEO {

	/** 高4位 */
	public static int getH4(byte b) {
		// The mask removes the sign bits that the shift carries in: 0xA5 gives -6 after >> 4, and
		// -6 & 0x0f is 10.
		return (b >> 4) & 0x0f;
	}

	/** 低4位 */
	public static int getL4(byte b) {
		return b & 0x0f;
	}
}
