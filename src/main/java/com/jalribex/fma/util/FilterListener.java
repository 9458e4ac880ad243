/*
 * Callback that receives a chosen start time, end time and description text.
 */
package com.jalribex.fma.util;

public interface FilterListener {
	void onFinish(String startTime, String endTime, String desc);
}
