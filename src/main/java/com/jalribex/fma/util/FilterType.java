/*
 * Lists the time-range choices: four named preset spans plus Custom.
 */
package com.jalribex.fma.util;

public enum FilterType {
	LastWeek,
	LastMonth,
	ThreeMonth,
	HalfYear,
	Custom
}
