/*
 * Serializable holders for device samples: Wave pairs a sample value with a flag, and ECGData
 * groups a frame number with its Wave points, in a list that starts empty rather than null.
 */
package com.fennolor.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备数据结构：波形点与心电数据包
 */
public class BaseDate {

	/**
	 * 波形点：data 为采样值，flag 为标志位（脉搏/心跳），默认 0
	 */
	public static class Wave implements Serializable {
		private static final long serialVersionUID = 1L;
		public int data;
		public int flag;

		public Wave() {
		}

		public Wave(int data, int flag) {
			this.data = data;
			this.flag = flag;
		}
	}

	/**
	 * 心电数据包：帧号与该帧的波形点
	 */
	public static class ECGData implements Serializable {
		private static final long serialVersionUID = 1L;
		public int frameNum;
		public List<Wave> data = new ArrayList<Wave>();
	}
}
