/*
 * Immutable pair of a tip text and a color value, both set once in the constructor.
 */
package com.jalribex.fma;

/**
 * 描 述：首页数据图标（提示文字和颜色）
 */
public class DataIcon {

	private String tip;
	private int color;

	public DataIcon(String tip, int color) {
		this.tip = tip;
		this.color = color;
	}

	public String getTip() {
		return tip;
	}

	public int getColor() {
		return color;
	}
}
