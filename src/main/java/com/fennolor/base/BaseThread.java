package com.fennolor.base;

/**
 * 工作线程基类：子类在 run 中检查 stop，pause 时在自身上 wait。
 * Stop/Pause 只设标志（不加锁、不中断），因为子类可能持有自身锁阻塞在读操作上。
 */
public class BaseThread extends Thread {
	protected volatile boolean stop = false;
	protected volatile boolean pause = false;

	/** 停止线程 */
	public void Stop() {
		stop = true;
		// 暂停中的线程需唤醒才能结束
		Continue();
	}

	/** 暂停线程 */
	public void Pause() {
		pause = true;
	}

	/** 恢复线程 */
	public void Continue() {
		if (!pause) {
			return;
		}
		// Cleared before notifyAll so a woken waiter that rechecks pause leaves its wait loop.
		pause = false;
		synchronized (this) {
			notifyAll();
		}
	}
}
