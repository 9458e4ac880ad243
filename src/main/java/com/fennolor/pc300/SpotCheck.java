/*
 * Wires a reader thread, a command-sending thread and a parsing thread into one device session and
 * exposes commands as simple methods. Start builds a fresh receiver, sender and analyser in that
 * order, and stops each old one first. The command methods do nothing until Start has created the
 * sender; they then call static SpotSendCMDThread methods rather than going through the instance.
 */
package com.fennolor.pc300;

import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;

public class SpotCheck {
	private Receive recvTh;

	private AnalyseData analyseTh;

	private SpotSendCMDThread sendTh;
	private ISpotCheckCallBack callBack;

	private Ireader is;
	private boolean isBLE;
	private Isender sender;

	public SpotCheck(Ireader is, Isender sender,
			ISpotCheckCallBack callBack) {
		this.is = is;
		this.sender = sender;
		this.callBack = callBack;
	}

	public void Start() {
		// isBLE is never assigned, so it stays false and Start always creates the byte reader.
		if (!isBLE) {
			if (recvTh != null) {
				recvTh.Stop();
				recvTh = null;
			}
			recvTh = new Receive(is, callBack);
			recvTh.Start();
		}

		if (sendTh != null) {
			sendTh.Stop();
			sendTh = null;
		}
		sendTh = new SpotSendCMDThread(sender);
		sendTh.setName("sendcmd thread");
		sendTh.start();

		if (analyseTh != null) {
			analyseTh.Stop();
			analyseTh = null;
		}
		analyseTh = new AnalyseData(callBack);
		analyseTh.setName("analyse thread");
		analyseTh.start();
	}

	public void Stop() {
		if (recvTh != null) {
			recvTh.Stop();
			recvTh = null;
		}
		if (analyseTh != null) {
			analyseTh.Stop();
			analyseTh = null;
		}
		if (sendTh != null) {
			sendTh.Stop();
			sendTh = null;
		}
	}

	public void Pause() {
		// The sender is not paused, so commands can still be issued while reading and parsing are
		// halted.
		if (recvTh != null)
			recvTh.Pause();
		if (analyseTh != null)
			analyseTh.Pause();
	}

	public void Continue() {
		// The ECG wave is cleared first; resuming the receiver then empties the raw byte buffer
		// before new data arrives.
		StatusMsg.cleanECGWAVE();

		if (recvTh != null)
			recvTh.Continue();
		if (analyseTh != null)
			analyseTh.Continue();
	}

	public void SetNIBPAction(boolean bFlag) {
		// This only checks that Start has run; the command itself goes through a static method.
		if (sendTh == null)
			return;
		if (bFlag) {
			SpotSendCMDThread.SendStartMeasure();
		} else {
			SpotSendCMDThread.SendStopMeasure();
		}
	}

	public void SetECGAction(boolean bFlag) {
		if (sendTh == null)
			return;
		if (bFlag) {
			SpotSendCMDThread.SendStartECG();
		} else {
			SpotSendCMDThread.SendStopECG();
		}
	}

	public void QueryDeviceVer() {
		if (sendTh == null)
			return;
		SpotSendCMDThread.SendCMDID();
	}

	public void QueryNIBPStatus() {
		if (sendTh == null)
			return;
		SpotSendCMDThread.QueryBPStatus();
	}

	public void QuerySpO2Status() {
		if (sendTh == null)
			return;
		SpotSendCMDThread.QuerySPO2Status();
	}

	
	public void QueryGluStatus(){
		if(sendTh == null)
			return;
		SpotSendCMDThread.QueryGULStatus();
	}	
	
	public void QueryTmpStatus(){
		if(sendTh == null)
			return;
		SpotSendCMDThread.QueryTEMPStatus();
	}	
	
	
	public void QueryECGVer() {
		if (sendTh == null)
			return;
		SpotSendCMDThread.SendCMDECGVer();
	}

	protected void ReissueECGPack() {
		if (sendTh == null)
			return;
		SpotSendCMDThread.SendReissueECGPack();
	}
}
