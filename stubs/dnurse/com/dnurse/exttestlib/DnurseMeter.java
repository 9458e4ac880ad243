// Stand-in for the Dnurse audio-jack glucose meter: plugged into the running test, it reports its steps and the reading it is given.
package com.dnurse.exttestlib;

/**
 * 糖护士血糖仪：插入后依次报告步骤 1、2、3、4、7（带进度），再返回给定的血糖值
 */
public final class DnurseMeter {
	private final String serial;

	public DnurseMeter(String serial) {
		this.serial = serial;
	}

	/**
	 * 在正在进行的测试上测一次血糖，value 为 mmol/L
	 */
	public void measure(float value) {
		measure(value, 300);
	}

	/**
	 * 同上，结果在最后一步进度之后 resultDelay 毫秒返回（0 时两者在主线程处理之前一起到来）
	 */
	public void measure(float value, long resultDelay) {
		DnurseDeviceTest test = DnurseDeviceTest.current();
		if (test == null) {
			throw new IllegalStateException("no Dnurse test is running");
		}
		test.report(300, 1, 0);
		test.report(300, 2, 0);
		test.report(300, 3, 0);
		test.report(1000, 4, 0);
		for (int progress = 0; progress <= 100; progress += 25) {
			test.report(500, 7, progress);
		}
		test.result(resultDelay, value, serial);
	}
}
