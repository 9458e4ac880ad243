/*
 * Parses the shared receive buffer into device frames and reports each reading through an
 * ISpotCheckCallBack. The frames cover spot-check readings: SpO2, ECG, NIBP blood pressure,
 * temperature and glucose. The thread in run waits for Receive.originalData to hold bytes, then
 * analyse takes whole frames from the head of that buffer. Each frame is two header bytes, then a
 * command, a length, a type byte, the payload and a checksum. Some frames also update static
 * fields in StatusMsg, which other parts of the program read. The static rank helpers turn a
 * systolic/diastolic pair into a grade that is sent with each NIBP result.
 */
package com.fennolor.pc300;

import com.fennolor.base.BYTEO;
import com.fennolor.base.BaseDate;
import com.fennolor.base.BaseThread;
import com.fennolor.base.Ianalyse;

import java.util.ArrayList;
import java.util.List;

public class AnalyseData extends BaseThread implements Ianalyse {
	private ISpotCheckCallBack callBack;

	/**
	 * The command byte is compared as a signed Java byte, so -1 matches 0xFF on the wire. The
	 * (byte) 0xe1 and TOKEN_SHUTDOWN cases below work the same way.
	 */
	private final static byte TOKEN_QUERY = -1;

	// SPO2
	private final static byte TOKEN_SPO2_WAVE = 0x52;
	private final static byte TOKEN_SPO2_PARA = 0x53;

	// ECG
	private final static byte TOKEN_ECG_MEASURE = 0x30;
	private final static byte	TOKEN_ECG_QUERY = 0x31;
	
	private final static byte TOKEN_ECG_DATA = 0x32;
	private final static byte TOKEN_ECG_OVER = 0x33;

	// NIBP
	private final static byte TOKEN_PB_MEASURE = 0x40;
	private final static byte TOKEN_PB_MEASURE_VALUE = 0x42;
	private final static byte TOKEN_PB_VALUE = 0x43;

	// GLU
	private final static byte TOKEN_GLU = 0x73;

	// 电量
	private final static byte TOKEN_SHUTDOWN = (byte) 0xd0;

	// T
	private final static byte TOKEN_TEMP_START = 0x70;
	private final static byte TOKEN_TEMP_OVER = 0x72;

	/**
	 * 血压等级算法
	 * */
	/** 收缩压(rank) **/
	public static int SYSRank(int SYS) {
		// Maps systolic pressure onto rank 0..5 with half-open bands; for example 135 falls in
		// 130..139 and gives rank 2, and any value of 180 or more gives 5.
		int nRank = 0;

		if (SYS < 120) {
			nRank = 0;
		} else if (SYS >= 120 && SYS < 130) {
			nRank = 1;
		} else if (SYS >= 130 && SYS < 140) {
			nRank = 2;
		} else if (SYS >= 140 && SYS < 160) {
			nRank = 3;
		} else if (SYS >= 160 && SYS < 180) {
			nRank = 4;
		} else if (SYS >= 180) {
			nRank = 5;
		}

		return nRank;
	}

	/** 舒张压(rank) **/
	public static int DIARank(int DIA) {
		// Maps diastolic pressure onto rank 0..5 with inclusive integer bands; for example 92
		// falls in 90..99 and gives rank 3, and 110 or more gives 5.
		int nRank = 0;
		if (DIA < 80) {
			nRank = 0;
		} else if (DIA >= 80 && DIA <= 84) {
			nRank = 1;
		} else if (DIA >= 85 && DIA <= 89) {
			nRank = 2;
		} else if (DIA >= 90 && DIA <= 99) {
			nRank = 3;
		} else if (DIA >= 100 && DIA <= 109) {
			nRank = 4;
		} else if (DIA >= 110) {
			nRank = 5;
		}

		return nRank;
	}

	/**
	 * Rows are indexed by systolic rank and columns by diastolic rank, so both helpers must keep
	 * returning 0..5 or the lookup goes out of bounds.
	 */
	private static int[][] RankTable = new int[][] { { 1, 2, 3, 4, 5, 6 },
			{ 2, 2, 3, 4, 5, 6 }, { 3, 3, 3, 4, 5, 6 }, { 4, 4, 4, 4, 5, 6 },
			{ 5, 5, 5, 5, 5, 6 }, { 7, 6, 6, 6, 6, 6 } };

	/** 血压等级 **/
	public static int getGrade(int SYS, int DIA) {

		// Example: SYS 135 and DIA 92 give ranks 2 and 3, so the result is RankTable[2][3] = 4.
		int nSYSRank = SYSRank(SYS);
		int nDIARank = DIARank(DIA);
		return RankTable[nSYSRank][nDIARank];
	}

	public AnalyseData(ISpotCheckCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void run() {
		super.run();
		try {
			// The monitor is held while paused, analysing or sleeping, so Pause and Continue from
			// BaseThread work on this object's lock; with an empty buffer the loop polls every 50
			// ms.
			while (!stop) {

				synchronized (this) {
					if (pause) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (Receive.originalData.size() > 0) {
						analyse();
					} else {
						Thread.sleep(50);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private long ecgTime1 = System.currentTimeMillis();

	/**
	 * Lead-off detection: any ECG command from 0x30 to 0x33 refreshes the timestamp. Any other
	 * frame arriving more than 1500 ms after the last ECG frame sets ECG_LEAD_STATUS to 2.
	 */
	private void ECGLead(int command) {
		if (command >= TOKEN_ECG_MEASURE && command <= TOKEN_ECG_OVER) {// 判断电极是否脱落
			ecgTime1 = System.currentTimeMillis();

		} else {
			if ((System.currentTimeMillis() - ecgTime1) > 1500) {
				StatusMsg.ECG_LEAD_STATUS = 2;
			}
		}
	}

	@Override
	public void analyse() {

		// Only the number of frames judged complete is handled in this pass, so a partial frame at
		// the tail stays in the buffer for the next call.
		int cnt = Verifier.checkIntactCnt(Receive.originalData);
		for (int i = 0; i < cnt; i++) {

			try {
				Receive.originalData.remove(0); // 消息头
				Receive.originalData.remove(0);

				// The Byte unboxes to a signed int, so a wire value of 0xFF arrives as -1 and
				// lines up with the byte-typed case constants.
				int command = Receive.originalData.remove(0); // 命令字
				// len counts the type byte, the payload and the checksum, so every payload is len
				// - 2 bytes; for example len 7 means 5 payload bytes.
				int len = Receive.originalData.remove(0); // 数据区长度
				int type = Receive.originalData.remove(0); // 数据类型 0 命令 1设备ID
															// 2版本
				ECGLead(command);

				switch (command) {
			
				case TOKEN_QUERY:
					// Type 2 carries two version bytes: the first feeds the two S values and the
					// second feeds the two H values. The callback takes them in H-then-S order,
					// the reverse of the wire.
					switch (type) {
					case 1:
						byte deviceID[] = new byte[len - 2];

						for (int j = 0; j < (len - 2); j++) {
							deviceID[j] = Receive.originalData.remove(0);
						}
						callBack.OnGetDeviceID(new String(deviceID));
						break;
					case 2:
						int SYS = Receive.originalData.remove(0);
						int nSA = BYTEO.getH4((byte) SYS);
						int nSI = BYTEO.getL4((byte) SYS);
						int HYS = Receive.originalData.remove(0);
						int nHA = BYTEO.getH4((byte) HYS);
						int nHI = BYTEO.getL4((byte) HYS);
						int Scre = Receive.originalData.remove(0);
						Scre = Scre & 0xff;
						callBack.OnGetDeviceVer(nHA, nHI, nSA, nSI, Scre, 0);
						break;
					case 3:
						SpotSendCMDThread.SendDateAndTime();
						break;
					default:
						break;
					}
					break;

				// ECG
				case TOKEN_ECG_QUERY:
					if (type == 1) {
						int SYS = Receive.originalData.remove(0);
						int nSA = BYTEO.getH4((byte) SYS);
						int nSI = BYTEO.getL4((byte) SYS);
						int HYS = Receive.originalData.remove(0);
						int nHA = BYTEO.getH4((byte) HYS);
						int nHI = BYTEO.getL4((byte) HYS);
						callBack.OnGetECGVer(nHA, nHI, nSA, nSI);
					} else if (type == 2) {
						// Bit 7 is the measuring state and bit 6 is lead contact; for example 0xC0
						// means started with leads attached, and 0x00 means stopped with a lead
						// off.
						int data = Receive.originalData.remove(0);
						data = data & 0xff;
						int state = (data & 0x80) >>> 7;
						if (state == 0) {
							StatusMsg.ECG_MEAUSESTATE = StatusMsg.ECG_MEAUSESTATE_STOP;
						} else if (state == 1) {
							StatusMsg.cleanECGWAVE();
							StatusMsg.ECG_MEAUSESTATE = StatusMsg.ECG_MEAUSESTATE_START;
							callBack.OnGetECGAction(true);
						}

						int leComplete = (data & 0x40) >>> 6;
						if (leComplete == 0) {
							StatusMsg.ECG_LEAD_STATUS = 2;
						} else if (leComplete == 1) {
							StatusMsg.ECG_LEAD_STATUS = 1;
						}
					}
					break;
				case TOKEN_ECG_MEASURE:
					if (type == 1) {
						StatusMsg.cleanECGWAVE();
						StatusMsg.ECG_MEAUSESTATE = StatusMsg.ECG_MEAUSESTATE_START;
						callBack.OnGetECGAction(true);
					} else if (type == 2) {
						StatusMsg.ECG_MEAUSESTATE = StatusMsg.ECG_MEAUSESTATE_STOP;
						callBack.OnGetECGAction(false);
					}
					break;
				case TOKEN_ECG_DATA:
					StatusMsg.ECG_MEAUSESTATE = StatusMsg.ECG_MEAUSESTATE_RUNING;
					BaseDate.ECGData ecgData = new BaseDate.ECGData();
					ecgData.frameNum = Receive.originalData.remove(0) & 0xff;
					// Each sample is a flag byte followed by a value byte, and flag bit 6 becomes
					// the wave flag. For example len 13 gives (13 - 5) / 2 = 4 samples, between
					// the frame number and the trailing heart-rate and status bytes.
					for (int j = 0; j < (len - 5) / 2; j++) {
						BaseDate.Wave wdata = new BaseDate.Wave();
						int flagByte = Receive.originalData.remove(0);
						flagByte = flagByte & 0xff;
						int valueByte = Receive.originalData.remove(0);
						valueByte = valueByte & 0xff;
						wdata.data = valueByte;
						wdata.flag = (flagByte & 0x40) >>> 6;
						ecgData.data.add(wdata);
					}
					int nHR = Receive.originalData.remove(0);
					nHR = nHR & 0xff;
					int u16Status = Receive.originalData.remove(0);
					// Only bit 7 of the status byte is kept, and the callback gets true when it is
					// clear.
					u16Status = (u16Status & 0x80) >>> 7;
					callBack.OnGetECGRealTime(ecgData, nHR, u16Status == 0);
					break;

				case TOKEN_ECG_OVER:
					StatusMsg.ECG_MEAUSESTATE = StatusMsg.ECG_MEAUSESTATE_STOP;
					int nMood = Receive.originalData.remove(0);
					nMood = nMood & 0xff;
					// The byte between the mood value and the error reason is dropped unread.
					Receive.originalData.remove(0);
					int nErrReson = Receive.originalData.remove(0);
					nErrReson = nErrReson & 0xff;
					callBack.OnGetECGResult(nMood, nErrReson);
					break;
					
					// INBP
				case TOKEN_PB_MEASURE:
					callBack.OnGetNIBPAction(type == 1);
					break;
				case 0x41:// BP状态(查询)

					Receive.originalData.remove(0);
				    Receive.originalData.remove(0);
					int BPMODEStatus = Receive.originalData.remove(0);
					BPMODEStatus = BPMODEStatus & 0xff;
					
					int Sdata = Receive.originalData.remove(0)  & 0xff;
					int Hdata = Receive.originalData.remove(0)  & 0xff;
					
					String SV = String.valueOf(Integer.valueOf(Integer
							.toHexString(Sdata)) / 10.0f);
					
					String HV = String.valueOf(Integer.valueOf(Integer
							.toHexString(Hdata)) / 10.0f);
					
					// SV and HV read "major.minor" (0x12 gives "1.2"); the minor digit follows the point.
					callBack.OnGetNIBPStatus(BPMODEStatus, Integer.valueOf(HV
							.substring(0, HV.length() / 2)), Integer.valueOf(HV
							.substring(HV.length() / 2 + 1, HV.length())), Integer
							.valueOf(SV.substring(0, SV.length() / 2)), Integer
							.valueOf(SV.substring(SV.length() / 2 + 1, SV.length())));
					break;
				case TOKEN_PB_MEASURE_VALUE: {
					int bStatus = Receive.originalData.remove(0) & 0xff;
					int bData = Receive.originalData.remove(0) & 0xff;
					// Pressure is 12 bits: the low nibble of bStatus is the high part. Since >>>
					// binds tighter than &, the flag is bit 4; for example 0x11 and 0x2C give 256
					// + 44 = 300 with the flag set.
					int u16data = (bStatus & 0xf) << 8;
					u16data += bData;
					int bflag = bStatus >>> 4 & 0x1;
					callBack.OnGetNIBPRealTime(bflag == 1, u16data);
				}
					break;
				case TOKEN_PB_VALUE: {
					if (len == 7) {
						int bhr = Receive.originalData.remove(0) & 0xff;
						int bmod = Receive.originalData.remove(0) & 0xff;
						// The top bit of the first byte is the flag, and its low 7 bits are added
						// to the next byte; for example 0xFF and 0x23 give a flag of 1 and SYS 127
						// + 35 = 162.
						int hr = bhr >>> 7 & 0x1;
						int SYS = (bhr & 0x7f) + bmod;
						int MAP = Receive.originalData.remove(0) & 0xff;
						int DIA = Receive.originalData.remove(0) & 0xff;
						int PR = Receive.originalData.remove(0) & 0xff;
						callBack.OnGetNIBPResult(hr == 1, PR, MAP, SYS, DIA,
								getGrade(SYS, DIA), 10);
						
					} else if (len == 3) {
						int bhr = Receive.originalData.remove(0) & 0xff;
						// Bit 7 chooses which StatusMsg error table is used, and the low 7 bits
						// (0..127) index into it.
						int errType = (bhr >>> 7) & 0xff;
						int err = bhr & 0x7f;

						if (errType == 0) {// 测量错误
							callBack.OnGetNIBPResult(true, 0, 0, 0, 0, 0, StatusMsg.NIBP_ERROR_0[err]);
						} else {// 仪器故障
							callBack.OnGetNIBPResult(true, 0, 0, 0, 0, 0, StatusMsg.NIBP_ERROR_1[err]);
						}
					}
					break;
				}

				case 0x50:
					// A len of 2 means no payload, and the callback then gets the fixed status
					// value 1; a len of 3 carries one byte, which is dropped.
					if (len == 2) {
						callBack.OnGetSpO2Param(0, 0, 0, 1, 0);
					} else if (len == 3) {
						Receive.originalData.remove(0);
					}
					break;
				case 0x51: // spo2版本号查询
					int SYS = Receive.originalData.remove(0);
					int nSA = BYTEO.getH4((byte) SYS);
					int nSI = BYTEO.getL4((byte) SYS);
					int HYS = Receive.originalData.remove(0);
					int nHA = BYTEO.getH4((byte) HYS);
					int nHI = BYTEO.getL4((byte) HYS);
					int Scre = Receive.originalData.remove(0);
					Scre = Scre & 0xff;
					// Unlike the device version reply, the last byte is split here: 0x23 gives Rev
					// 2 and Scre 3.
					int Rev = (Scre & 0xf0) >>> 4;
					Scre = Scre & 0x0f;
					callBack.OnGetDeviceVer(nHA, nHI, nSA, nSI, Scre, Rev);
					break;
				case TOKEN_SPO2_WAVE: // 0x52
					if (len == 4) {
						List<BaseDate.Wave> waveData = new ArrayList<BaseDate.Wave>();
						
						for (int k = 0; k < 2; k++) {
							BaseDate.Wave wData = new BaseDate.Wave();
							int data = Receive.originalData.remove(0);
							data = data & 0xff;
							// The low 7 bits hold the sample and bit 7 sets the flag; for example
							// 0x85 gives data 5 with flag 1.
							wData.data = data & 0x7F;
							if (data > 127)
								wData.flag = 1;
							waveData.add(wData);
						}			
						callBack.OnGetSpO2Wave(waveData);
					}
					break;

				case TOKEN_SPO2_PARA: // 0x53
					int nSpO2 = Receive.originalData.remove(0) & 0xff;
					int data1 = Receive.originalData.remove(0) & 0xff;
					int data2 = Receive.originalData.remove(0) & 0xff;
					// Pulse rate is the sum of two bytes, so it can go past 255; for example 0xFF
					// + 0x05 = 260.
					int nPR = data1 + data2;
					int nPI = Receive.originalData.remove(0) & 0xff;
					data1 = Receive.originalData.remove(0) & 0xff;
					// Bit 1 is the status and bits 7..6 are the mode; for example 0xC2 gives
					// status 1 and mode 3.
					int nStatus = (data1 & 2) >>> 1;
					int nMode = (data1 & 0xC0) >>> 6;
					callBack.OnGetSpO2Param(nSpO2, nPR, nPI, nStatus, nMode);
					break;

				case 0x54://Spo2查询
					Receive.originalData.remove(0);
					Receive.originalData.remove(0);
					int status = Receive.originalData.remove(0) & 0xff;
					int Sdata1 = Receive.originalData.remove(0)  & 0xff;
					int Hdata1 = Receive.originalData.remove(0)  & 0xff;
					String SV1 = String.valueOf(Integer.valueOf(Integer
							.toHexString(Sdata1)) / 10.0f);
					String HV1 = String.valueOf(Integer.valueOf(Integer
							.toHexString(Hdata1)) / 10.0f);
					callBack.OnGetSpO2Status(status, Integer.valueOf(HV1
							.substring(0, HV1.length() / 2)), Integer.valueOf(HV1
							.substring(HV1.length() / 2 + 1, HV1.length())), Integer
							.valueOf(SV1.substring(0, SV1.length() / 2)), Integer
							.valueOf(SV1.substring(SV1.length() / 2 + 1, SV1.length())));
					break;
				case TOKEN_TEMP_START:// 数据过来之后返回 T状态-----强制启动测量时候只返回这个值
					//T状态  0  空闲  1启动测量

					int start = Receive.originalData.remove(0)  & 0xff;
					int Istart = (start & 0x40) >>> 6;
					break;
				case 0x71:// 肤温状态查询
					
					Receive.originalData.remove(0);
				    Receive.originalData.remove(0);
					int TmpMODEStatus = Receive.originalData.remove(0)  & 0xff;
					int Sdata2 = Receive.originalData.remove(0)  & 0xff;
					int Hdata2 = Receive.originalData.remove(0)  & 0xff;
					
					String SV2 = String.valueOf(Integer.valueOf(Integer.toHexString(Sdata2)) / 10.0f);
					
					String HV2 = String.valueOf(Integer.valueOf(Integer
							.toHexString(Hdata2)) / 10.0f);
					
					callBack.OnGetTmpStatus(TmpMODEStatus, Integer.valueOf(HV2
							.substring(0, HV2.length() / 2)), Integer.valueOf(HV2
							.substring(HV2.length() / 2 + 1, HV2.length())), Integer
							.valueOf(SV2.substring(0, SV2.length() / 2)), Integer
							.valueOf(SV2.substring(SV2.length() / 2 + 1, SV2.length())));
					break;
				case TOKEN_TEMP_OVER:// T超时数据
					int data00 = Receive.originalData.remove(0)  & 0xff;
					
					// Bit 7 is the start flag, bits 6..5 are the probe status and bit 4 is the
					// probe-off flag. The two temperature bytes follow only when bit 4 is clear.
					int tmpStart = (data00 & 0x80) >>> 7;
					int bProbeStatus = (data00 & 0x60) >>> 5;//探头状态
					int bProbeoff = (data00 & 0x10) >>> 4;//掉线
					data2 = (data00 & 0x10) >>> 4;
					
					if(data2 == 0)
					{
						data1 = Receive.originalData.remove(0)  & 0xff;
						data2 = Receive.originalData.remove(0)  & 0xff;
						// The reading is big-endian: 0x01 then 0x6F gives 256 + 111 = 367. Values
						// below 200 are reported as code 1 and values of 1300 or more as code 2,
						// both with a temperature of 0.
						int Stemp = (data1<<8) + data2;
						
						if( Stemp <200){
							callBack.OnGetTmp( tmpStart == 0, bProbeoff == 0, 0, bProbeStatus, 1 );
						}else if( Stemp >=1300){
							callBack.OnGetTmp( tmpStart == 0, bProbeoff == 0, 0, bProbeStatus, 2 );
						}
						else{
							callBack.OnGetTmp( tmpStart == 0, bProbeoff == 0, Stemp, bProbeStatus, 0 );
						}
					
					}
					break;
				case TOKEN_GLU://血糖数据
					int data = Receive.originalData.remove(0)  & 0xff;
					// Bits 5..4 choose between a result (0), an instrument fault (1) and a
					// measuring error (2). Each of these cases takes two more bytes.
					int nStatus1 =  (data & 0x30) >>> 4;
					if(nStatus1 == 0)//测量结果
					{	
						data1 = Receive.originalData.remove(0)  & 0xff;
						data2 = Receive.originalData.remove(0)  & 0xff;
						
						// Each byte is read as two decimal digits by printing it in hex; for
						// example 0x12 and 0x03 become 12 and 3, giving 12 * 10 + 3 = 123.
						data1 = Integer.valueOf(Integer
								.toHexString(data1));
						data2 = Integer.valueOf(Integer
								.toHexString(data2));
					
						int Sdata3 = data1*10+data2;
						callBack.OnGetGlu( Sdata3,0);
						
					}
					else if( nStatus1 ==  1)//仪器故障
					{
						Receive.originalData.remove(0);
						Receive.originalData.remove(0);
						
						callBack.OnGetGlu(0, 1);
					}
					else if( nStatus1 ==   2)//测量错误
					{
						Receive.originalData.remove(0);
						Receive.originalData.remove(0);
						
						callBack.OnGetGlu(0, 2);
					}	
					break;		
					
				case (byte) 0xe1://血糖查询
					Receive.originalData.remove(0);
					Receive.originalData.remove(0);
					int status3 = Receive.originalData.remove(0) & 0xff;
					int Sda = Receive.originalData.remove(0)  & 0xff;
					int Hda = Receive.originalData.remove(0)  & 0xff;
					 // SV and HV were declared in the 0x41 case. All cases share one switch scope,
					 // so assigning them here compiles even when that case did not run.
					 SV =  String.valueOf(Integer
							.valueOf(Integer.toHexString(Sda)) / 10.0f);
					
					 HV = String.valueOf(Integer.valueOf(Integer
							.toHexString(Hda)) / 10.0f);
					
					callBack.OnGetGluStatus(status3, Integer.valueOf(HV
							.substring(0, HV.length() / 2)), Integer.valueOf(HV
							.substring(HV.length() / 2 + 1, HV.length())), Integer
							.valueOf(SV.substring(0, SV.length() / 2)), Integer
							.valueOf(SV.substring(SV.length() / 2 + 1, SV.length())));
					break;	
				case TOKEN_SHUTDOWN:
					callBack.OnGetPowerOff();
					break;
				default:
					// Unknown commands are skipped by dropping their len - 2 payload bytes, which
					// keeps the buffer aligned on the next frame.
					for (int k = 0; k < (len - 2); k++)
						Receive.originalData.remove(0);
					break;
				}
				// Every case must leave exactly one byte of the frame, so this removal takes the
				// checksum and the next pass starts at a header.
				Receive.originalData.remove(0); // 校验和

			} catch (Exception e) {
				e.printStackTrace();
				// On any parse failure the rest of this batch is abandoned, and whatever bytes
				// remain are parsed on a later call.
				break;
			}
		}
	}
}
