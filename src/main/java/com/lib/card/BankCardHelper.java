/*
 * Drives a card reader through a native library to read magnetic-stripe, contact and contactless
 * cards and run the chip kernel steps of a transaction, reporting each outcome to a caller Handler
 * as numbered messages, often with a JSON object attached. init opens the devices and starts a
 * HandlerThread whose WorkHandler owns a polling thread. That thread advances through the step
 * states (_CHKCARD, _READPAN, _CARDHOLDERPROC, _HOLLOW), which it shares with the public methods;
 * the caller moves it on by changing step. A transaction runs init, then startKernelTrade after a
 * card-found message, applistcontinue if an application list was posted, continueKernelTrade,
 * endKernelTrade with the host reply, and finally fini to close the devices and stop the thread.
 */
package com.lib.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.jniexport.UROPElibJni;
import com.lib.log.Log;
import com.lib.utils.ByteUtils;
import com.lib.utils.EmvProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so the instance comes only from getInstance; step, cardType,
 * transType and amount are read and written both by the caller's calls and by the polling thread.
 */
public class BankCardHelper {

	/**
	 * Handler that receives every result message; init sets it and fini sets it back to null.
	 */
	protected Handler mHandler = null;
	protected Context mContext = null;
	/**
	 * Prefixed to every log line written here.
	 */
	private static final String TAG = "BankCardManager";
	
	// 表示读哪种卡，如磁条卡、Ic卡。
	private int cardType = 0;

	// 交易类型
	private int transType;

	/**
	 * Amount string from TransInfo, passed to icPbocInit as the authorised amount and put into the
	 * online JSON results.
	 */
	private String amount;

	/**
	 * Offline PIN text, given to the kernel by continueKernelTrade only when the last CVMStart
	 * asked for an offline PIN.
	 */
	private String pwd;

	// 密码键盘输入模式，1为真实输入密码，0为读写
	private int pinMod = 1;
	// 以下定义readCard线程中的状态
	private static final int _HOLLOW = 0;
	/**
	 * Polling states: _CHKCARD looks for a card, _READPAN starts the kernel, _CARDHOLDERPROC
	 * selects the application and reads card data, and _HOLLOW idles until a caller method picks
	 * the next state.
	 */
	private static final int _CHKCARD = 1;
	private static final int _READPAN = 2;
	private static final int _CARDHOLDERPROC = 3;

	/**
	 * Last CVMStart result of the contact flow, kept so continueKernelTrade can choose between the
	 * online PIN flag and submitting an offline PIN; -1 until a contact card reaches CVMStart.
	 */
	private int cvmStartRet = -1;
	/**
	 * Last QPbocFDDA result of the contactless flow.
	 */
	private int qCvmStartRet = -1;
	
	/**
	 * CVMStart results that continueKernelTrade and the polling thread switch on.
	 */
	static final int _NEED_INPUT_ONLINE_PIN = (0x32);// 需要输入联机密码
	static final int _NEED_INPUT_OFFPLAIN_PIN = (0x33);// 需要输入脱机密码

	/**
	 * Current polling state; written by init, startKernelTrade, applistcontinue, fini, icPbocInit
	 * and the polling thread.
	 */
	private int step = 0;

	/**
	 * Index handed to AppSel; init resets it to 0 and applistcontinue sets the index the caller
	 * chose.
	 */
	private int appIndex = 0; // 选择App的序号

	private String transNo = "000000";
	/**
	 * volatile so the second null check in getInstance sees a fully constructed object.
	 */
	static private volatile BankCardHelper singleton = null;

	/**
	 * Replaced on each init after the previous one has been stopped.
	 */
	WorkHandlerThread mWorkHandlerThread;

	/**
	 * Built by WorkHandlerThread.startThread; the polling thread also uses it to drop a pending
	 * read timeout.
	 */
	WorkHandler mWorkHandler;

	/**
	 * WorkHandler message codes: START wakes the polling thread, STOP and READ_TIMEOUT clear its
	 * run flag and interrupt it.
	 */
	private static final int MESSAGE_CARD_START = 1;
	private static final int MESSAGE_CARD_STOP = 2;
	private static final int MESSAGE_CARD_READ_TIMEOUT = 3;

	/**
	 * 银行卡初始化，需要先调用init初始化一下
	 * 
	 * @param handler
	 * @param context
	 */
	public boolean init(Handler handler, Context context,TransInfo transInfo) {
		Log.printLog(TAG + "readCard:init() " + Process.myPid());
		boolean ret = true;

		Message msg = new Message();
		this.mHandler = handler;
		this.mContext = context;
		// Setting _CHKCARD before the thread starts makes the first polling pass look for a card.
		this.step = _CHKCARD;
		this.appIndex = 0; // 新卡从第一个应用开始，不沿用上一张卡选的应用
		cardType = transInfo.cardType;
		// Devices are opened before the polling thread exists, so its first native calls find them
		// ready.
		UROPElibJni.GMax3250Open();
		UROPElibJni.SleepEnableSuspend(0);
		UROPElibJni.ICCOpen();
		UROPElibJni.MagCardOpen();
		UROPElibJni.PIccOpen();
		UROPElibJni.PEDatasInit();
		
		// A worker left from an earlier init gets STOP, so its polling thread is interrupted, and
		// its looper is quit; quitSafely still delivers messages already due, including that STOP.
		if (mWorkHandlerThread != null) {
			if (mWorkHandler != null) {
				Message m = new Message();
				m.what = MESSAGE_CARD_STOP;
				mWorkHandler.sendMessage(m);
			}
			mWorkHandlerThread.interrupt();
			mWorkHandlerThread.quitSafely();
			mWorkHandlerThread = null;
		}

		// 启动线程 等待读卡
		mWorkHandlerThread = new WorkHandlerThread("CARD");
		mWorkHandlerThread.startThread();
		Message m = Message.obtain(mWorkHandler,
				MESSAGE_CARD_START);
		mWorkHandler.sendMessage(m);
		// 启动计时器
		if (transInfo.timeOut > 0) {
			msg.what = 65518;
			mHandler.sendMessageDelayed(msg, 1000L * transInfo.timeOut);
		}

		// ret is never set to false, so init returns true.
		return ret;

	}

	/**
	 * Bit mask the polling thread tests against 0x100, 0x200 and 0x400 to decide which readers to
	 * poll.
	 */
	public void setCardType(int cardType){
		this.cardType = cardType;
	}
	
	/**
	 * @param isEMVLog
	 *            if EMVlog BBC need true
	 */
	public void setEMVLog(boolean isEMVLog) {
		// Passes 1 or 0 to the native log switch.
		if (isEMVLog) {
			UROPElibJni.LogOutEnable(1);
		} else {
			UROPElibJni.LogOutEnable(0);
		}
	}

	public boolean startKernelTrade(TransInfo mTransInfo) {
		boolean ret = true;
		// Copies the transaction fields that the polling thread reads once step becomes _READPAN.
		cardType = mTransInfo.cardType;
		transType = mTransInfo.transType;
		amount = mTransInfo.amount;
		Log.printLog(TAG + "readCard:startKernelTrade() cardType: " + cardType
				+ " transType: " + transType);

		int status = 0;
		// With the contact bit set, the card must still be present: a failing ICCCheck posts 749,
		// returns false and leaves step where it was.
		if ((cardType & 0x200) != 0) {
			byte[] ucIccCheckFlag = new byte[4]; // ucIccCheckFlag[0] = 1表示插入
													// ;ucIccCheckFlag[1] == 1表示卡复位
													// ;ucIccCheckFlag[2] = 1
													// ok
			status = UROPElibJni.ICCCheck(ucIccCheckFlag);
			if (status != 0) {
				Message msg = mHandler.obtainMessage(749);
				mHandler.sendMessage(msg);
				ret = false;
			}
		}
		// 开始
		if (status == 0) {
			step = _READPAN;
		}
		return ret;
	}

	public JSONObject continueKernelTrade(TransInfo mTransInfo)
			throws Exception {

		// 创建并初始化json对象及数组
		JSONObject jsonObject = new JSONObject();
		// hasPwd picks the value given to SetPinCVR below: 1 with a PIN, 0 without.
		pinMod = mTransInfo.hasPwd ? 1 : 0;
		pwd = mTransInfo.pwd;
		Log.printLog(TAG + "continueKernelTrade() cardType: " + cardType
				+ " transType: " + transType);

		int status = 0;
		// If the card is gone, success is false and all kernel work is skipped.
		if ((cardType & 0x200) != 0) {
			byte[] ucIccCheckFlag = new byte[4]; // ucIccCheckFlag[0] = 1表示插入
													// ;ucIccCheckFlag[1] == 1表示卡复位
													// ;ucIccCheckFlag[2] = 1
													// ok
			status = UROPElibJni.ICCCheck(ucIccCheckFlag);
			if (status != 0) {
				jsonObject.put("success", false);
				jsonObject
						.put("msg", "中途拔卡");
			}
		}

		if (status == 0) {
			// Acts on the CVMStart result saved by the polling thread: online PIN passes pinMod to
			// the kernel, offline plain PIN submits pwd only when it is not empty, and any other
			// value needs nothing here.
			switch (cvmStartRet) {
			case _NEED_INPUT_ONLINE_PIN:
				UROPElibJni.SetPinCVR(pinMod);
				break;
			case _NEED_INPUT_OFFPLAIN_PIN:
				if (!TextUtils.isEmpty(pwd)) {
					UROPElibJni.ProcOfflinePlantPin(pwd.getBytes(), pwd.length());
				}
				
				break;
			}
			// The risk analysis result decides the JSON: 203 and 204 build the online request
			// data, 223 returns just the sequence number, and any other value fails with the code
			// appended to msg.
			int ProRiskRet = UROPElibJni.ProcRiskActAnalyse();
			Log.printLog(TAG + "ProcRiskActAnalyse" + ProRiskRet);
			switch (ProRiskRet) {
			case 203:
			case 204: {
				jsonObject.put("success", true);
				// get 55域联机
				String field55 = getF55ForOnlineTx();
				String track2 = getTrack2();
				String balance = GetTlv(0x9f79);
				jsonObject.put("balance", balance);
				jsonObject.put("amount", amount);
				jsonObject.put("field55", field55);
				jsonObject.put("track2", track2);
				if (track2 != null) {
					// The expiry is the four characters after '=': for "1234=2512101" this gives
					// "2512".
					int index = track2.indexOf("=");
					if (index != -1) {
						String validTime = track2.substring(index + 1,
								index + 5);
						jsonObject.put("validTime", validTime);
					}
				} else {
					jsonObject.put("validTime", "");
				}
				// Tag 5F34 in hex, padded to three digits: "01" becomes "001", while an empty or
				// non-decimal value becomes "".
				String cardSeqNo = GetTlv(0x5f34);
				cardSeqNo = FormatWithZero(cardSeqNo, "000");
				jsonObject.put("cardSeqNo", cardSeqNo);
				break;
			}
			case 223:
				jsonObject.put("success", true);
				String cardSeqNo = GetTlv(0x5f34);
				cardSeqNo = FormatWithZero(cardSeqNo, "000");
				jsonObject.put("cardSeqNo", cardSeqNo);
				// pin Block
				jsonObject.put("pinBlock", "");
				break;
			default: {
				jsonObject.put("success", false);
				jsonObject.put("msg", "本地校验错误" + ProRiskRet);
				break;
			}
			}
		}

		return jsonObject;
	}

	public JSONObject endKernelTrade(TransInfo mTransInfo) {
		// 设置交易结果39域
		if (mTransInfo.respField39.length > 0) {
			UROPElibJni.SetRspCodeEmvData(mTransInfo.respField39,
					mTransInfo.respField39.length);
		}

		// 设置交易授权码
		if (mTransInfo.respField38.length > 0) {
			UROPElibJni.SetAuthCodeEmvData(mTransInfo.respField38,
					mTransInfo.respField38.length);
		}
		// 创建并初始化json对象及数组
		JSONObject jsonObject = new JSONObject();
		try {

			// transType is refreshed here because the value 2009 adds the script check below.
			cardType = mTransInfo.cardType;
			transType = mTransInfo.transType;

			byte[] ucIccCheckFlag = new byte[4]; // ucIccCheckFlag[0] = 1表示插入
													// ;ucIccCheckFlag[1] == 1表示卡复位
													// ;ucIccCheckFlag[2] = 1
													// ok

			int status = UROPElibJni.ICCCheck(ucIccCheckFlag);
			if (status != 0) {
				jsonObject.put("success", false);
				jsonObject.put("retField55", "");
				jsonObject.put("errMsg", "中途拔卡");
				return jsonObject;
			}

			jsonObject.put("retField55", "");// 初始化55域

			// Without a host field 55 the result is a failure and the kernel is not called.
			if (mTransInfo.respField55 == null) {
				jsonObject.put("success", false);
				jsonObject.put("errMsg", "服务无返回55域");
				return jsonObject;
			} else {
				// SetProcF55 result: -225 and any other non-zero value fail with different errMsg
				// texts; only 0 goes on.
				int procF55Ret = UROPElibJni.SetProcF55(mTransInfo.respField55,
						mTransInfo.respField55.length);
				Log.printLog(TAG + "SetProcF55:" + procF55Ret);
				if (procF55Ret == -225) {// :ARPC错
					jsonObject.put("success", false);
					jsonObject.put("errMsg", "ARPC错");
					return jsonObject;
				} else if (procF55Ret != 0) {
					jsonObject.put("success", false);
					jsonObject.put("errMsg", "交易拒绝");
					return jsonObject;
				} else if (transType == 2009) {
					int iret = UROPElibJni.GetScriptOK();
					if (iret != 0) {
						jsonObject.put("success", false);
						jsonObject.put("retField55", "");
						jsonObject.put("errMsg", "圈存脚本执行失败");
						return jsonObject;
					}
				}
				jsonObject.put("success", true);
				// len[1] holds the script data length: bytes {0x9F, 0x1A} with length 2 become
				// "9F1A". If GetF55ForScript fails, retField55 stays empty while success stays
				// true.
				byte[] outData = new byte[255];
				int[] len = new int[2];
				int iret = UROPElibJni.GetF55ForScript(outData, len);
				if (iret != 0) {
					jsonObject.put("retField55", "");
				} else {
					String scriptF55 = bytes2HexString(outData, len[1]);
					jsonObject.put("retField55", scriptF55);
				}
			}

		} catch (JSONException e1) {
			try {
				jsonObject.put("success", false);
				jsonObject.put("errMsg", "交易中止");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			e1.printStackTrace();
		}
		return jsonObject;
	}

	public void applistcontinue(int appIndex) {
		// Called after the 745 application list; sets the chosen index and moves the idle polling
		// thread to _CARDHOLDERPROC, where AppSel uses that index.
		step = _CARDHOLDERPROC;
		this.appIndex = appIndex;
	}

	public void fini() {
		Log.printLog(TAG + "readCard:fini() " + Process.myPid());
		// The pending timeout is removed before the handler reference is dropped.
		if (mHandler != null) {
			mHandler.removeMessages(65518);

		}

		mHandler = null;
		mContext = null;
		// _HOLLOW leaves a still-running polling thread idling until STOP interrupts it.
		step = _HOLLOW;

		UROPElibJni.ICCClose();
		UROPElibJni.MagCardClose();
		UROPElibJni.PIccClose();

		// Readers are closed first; the worker is stopped last, the same way init stops an old
		// one.
		UROPElibJni.GMax3250Close();
		if (mWorkHandlerThread != null) {
			if (mWorkHandler != null) {
				Message m = new Message();
				m.what = MESSAGE_CARD_STOP;
				mWorkHandler.sendMessage(m);
			}
			mWorkHandlerThread.interrupt();
			mWorkHandlerThread.quitSafely();
			mWorkHandlerThread = null;
		}

	}

	private BankCardHelper() {
	}

	/**
	 * Double-checked locking: the lock is taken only while the instance is still null.
	 */
	public static BankCardHelper getInstance() {
		if (singleton == null) {
			synchronized (BankCardHelper.class) {
				if (singleton == null) {
					singleton = new BankCardHelper();
				}
			}
		}
		return singleton;
	}

	// //////////////////////////////////////////////////////////////

	private String FormatWithZero(String orig, String fmt) {
		// Parses orig as a decimal number and pads it to the number of digits in fmt; empty text
		// or hex letters make parseInt throw, which returns "".
		try {
			Integer itr = Integer.parseInt(orig);
			java.text.DecimalFormat df = new java.text.DecimalFormat(fmt);
			return df.format(itr);
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Runs on the CARD HandlerThread; its constructor starts MSRCardThread, so each WorkHandler
	 * owns one polling thread.
	 */
	private class WorkHandler extends Handler {
		/**
		 * Monitor the polling thread waits on until START sets readCardNotified.
		 */
		private final Object readCardEvent = new Object();

		/**
		 * volatile because the handler thread writes it and the polling thread reads it.
		 */
		private volatile boolean readCardNotified = false;

		private MSRCardThread readNotify = new MSRCardThread();

		public WorkHandler(Looper loop) {
			super(loop);
			readNotify.start();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CARD_START:
				// Flag and notify are done under the lock the polling thread waits on, so the
				// wake-up cannot fall between its flag check and its wait.
				synchronized (readCardEvent) {
					readCardNotified = true;
					readCardEvent.notify();
				}
				break;
			case MESSAGE_CARD_STOP:
				mWorkHandler.removeMessages(MESSAGE_CARD_READ_TIMEOUT);
				readCardNotified = false;
				// Clearing the flag sends the loop back to wait, and the interrupt makes that
				// wait, or a pending sleep, throw, so run returns.
				readNotify.interrupt();
				break;
			case MESSAGE_CARD_READ_TIMEOUT:

				readCardNotified = false;
				readNotify.interrupt();
				break;

			}
		}

		private class MSRCardThread extends Thread {
			/**
			 * Native output buffers reused on every pass.
			 */
			byte strip[] = new byte[2];
			byte tracks[] = new byte[256];
			/**
			 * One JSON object for the whole life of the thread, so keys from an earlier result
			 * stay in later ones.
			 */
			JSONObject jsonObject = new JSONObject();

			@Override
			public void run() {
				super.run();
				// This thread holds readCardEvent for the whole polling pass. The flag stays true
				// after one start, so it keeps polling until stop, timeout, an error or a return.
				// A stop interrupts it and ends it. Every return ends the thread for good; reading
				// again needs the new WorkHandler that init creates.
				while (true) {
					int ret = 0;
					synchronized (readCardEvent) {
						while (!readCardNotified) {
							try {
								readCardEvent.wait();
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
						}
						Log.printLog(TAG + "readCard: " + Process.myPid());
						try {
							// 磁条卡检测
							if (step == _CHKCARD
									&& (cardType & 0x100) != 0) {

								ret = UROPElibJni.MagCardCheck(strip);
								if (ret == 0 && strip[0] != 0) {
									ret = UROPElibJni.MagCardGetTracks(tracks);
									if (ret == 0) {
										String[] mag = getMagCardInfo(tracks);
										// 判断卡号的正确性
										// 如果第二磁道为空，则重新取卡
										if (mag[1] != null && !mag[1].equals("")) {

											// 256 is posted only when track 2 is non-empty; step
											// stays _CHKCARD afterwards, so another swipe posts
											// 256 again.
											Message msg = mHandler
													.obtainMessage(256);

											// 判断磁道数据的正确性
											if (mag[0] == null) {
												jsonObject.put(
														"track1", "");
											} else {
												jsonObject.put(
														"track1",
														mag[0]);
											}
											jsonObject.put("track2",
													mag[1]);
											if (mag[2] == null) {
												jsonObject.put(
														"track3", "");
											} else {
												jsonObject.put(
														"track3",
														mag[2]);
											}
											if (mag[3] == null) {
												jsonObject.put(
														"cardNo", "");
											} else {
												jsonObject.put(
														"cardNo",
														mag[3]);
											}
											if (mag[4] == null) {
												jsonObject.put(
														"validTime",
														"");
											} else {
												jsonObject.put(
														"validTime",
														mag[4]);
											}
											// 服务码
											if (mag[5] == null) {
												jsonObject.put(
														"seviceCode",
														"");
											} else {
												jsonObject.put(
														"seviceCode",
														mag[5]);
											}
											// Stripe reads carry no chip data, so field55 is
											// empty.
											jsonObject.put("field55", "");

											if (mHandler != null) {
												mHandler.removeMessages(65518);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
											}

										}
									}
								}
							}

							// IC卡检测交易
							if ((cardType & 0x200) != 0) {
								// In _HOLLOW the contact branch sleeps 200 ms and continue skips
								// the contactless branch for this pass.
								if (step == _HOLLOW) {
									try {
										Thread.sleep(200);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
									continue;
								} else if (step == _CHKCARD) {
									byte[] ucIccCheckFlag = new byte[4]; // ucIccCheckFlag[0]
																			// = 1表示插入
																			// ;ucIccCheckFlag[1]
																			// == 1表示卡复位
																			// ;ucIccCheckFlag[2]
																			// = 1
																			// ok
									ret = UROPElibJni.ICCCheck(ucIccCheckFlag);
									if (ret == 0 && ucIccCheckFlag[0] == 1) {
										// Moving to _HOLLOW reports the inserted card once;
										// startKernelTrade later sets _READPAN to continue. It
										// comes before 512, so an answer at once is not undone.
										step = _HOLLOW;
										Message msg = mHandler
												.obtainMessage(512);

										if (mHandler != null) {
											mHandler.removeMessages(65518);
											mHandler.sendMessage(msg);
										}
									}
								} else if (step == _READPAN) {
									// 开始
									if (transType == 69) {
										boolean initOk = icPbocInit(
												(byte) 0x00, (byte) 2,
												(byte) 0x01, (byte) 0x01,
												(byte) 0x00, (byte) 0x00, "0");
										if (!initOk) {
											return;
										}
										byte[] buff = new byte[128]; // 余额
										ret = UROPElibJni.GetDataCmd(0x9f79,
												buff);
										// substring(6) drops the first three reply bytes: bytes 11
										// 22 33 44 55 give "4455".
										if (ret > 0) {
											jsonObject
													.put("balance",
															bytes2HexString(
																	buff, ret)
																	.substring(
																			6));
											if (mHandler != null) {
												Message msg = mHandler
														.obtainMessage(1028);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
											}

										} else {
											Log.printLog(TAG + "picc EC_CASH_BALANCE  error");
											if (mHandler != null) {
												Message msg = mHandler
														.obtainMessage(1263);
												mHandler.sendMessage(msg);
											}
										}

										return;
									} else if (transType == 67) {
										boolean initOk = icPbocInit(
												(byte) 0x00, (byte) 1,
												(byte) 0x01, (byte) 0x01,
												(byte) 0x00, (byte) 0x00,
												amount);
										if (!initOk) {
											return;
										}
									} else {
										Log.printLog(TAG + "step "
												+ "startKernelTrade");
										boolean initOk = icPbocInit(
												(byte) 0x00, (byte) 1,
												(byte) 0x00, (byte) 0x01,
												(byte) 0x00, (byte) 0x01,
												amount);
										if (!initOk) {
											return;
										}
									}

								} else if (step == _CARDHOLDERPROC) {

									// 接下面的接触式读卡完成，继续
									int appSelRet = UROPElibJni.AppSel(appIndex);
									if (appSelRet != 0) {
										Log.printLog(TAG + "AppSel:" + appSelRet);
										Log.printLog(TAG + "icc error code 737");
										Message msg = mHandler
												.obtainMessage(737);
										mHandler.sendMessage(msg);
										return;
									}

									int readAppRet = UROPElibJni.ReadApp();

									int cardAuthRet = UROPElibJni.CardAuth();

									if ((readAppRet == 0) && (cardAuthRet == 0)) {
										UROPElibJni.ProcRestric();
										try {
											String track2 = getTrack2();
											// An empty track 2 is told apart by checking the card
											// again: removed posts 749, still present posts 739,
											// and either way the thread ends.
											if (track2.equals("")) {
												// 获取IC卡状态
												byte[] ucIccCheckFlag = new byte[4]; // ucIccCheckFlag[0]
																						// =
																						// 1表示插入
																						// ;ucIccCheckFlag[1]
																						// ==
																						// 1表示卡复位
																						// ;ucIccCheckFlag[2]
																						// =
																						// 1
																						// ok
												ret = UROPElibJni
														.ICCCheck(ucIccCheckFlag);
												if (ret != 0) {
													Log.printLog(TAG + "icc error code 749");
													Message msg = mHandler
															.obtainMessage(749);
													mHandler.sendMessage(msg);
												} else {
													Log.printLog(TAG + "icc error code 739");
													Message msg = mHandler
															.obtainMessage(739);
													mHandler.sendMessage(msg);

												}
												return;
											}
											jsonObject.put("track3", "");
											jsonObject.put("field55", "");

											int index = track2.indexOf("=");
											if (index != -1) {
												String cardNo = track2
														.substring(0, index);
												jsonObject.put("cardNo",
														cardNo);
												jsonObject.put("track2",
														track2);
												String dateEx = track2
														.substring(index + 1,
																index + 5);
												jsonObject.put(
														"validTime",
														dateEx);
											}
										} catch (Exception e) {
											jsonObject.put("cardNo", "");
										}
										// Stored in the field so continueKernelTrade can act on it
										// later; every case below ends the thread through the
										// return after the switch.
										cvmStartRet = UROPElibJni.CVMStart();
										Log.printLog("cvmStartRet:"
												+ cvmStartRet);

										// 返回前台操作
										switch (cvmStartRet) {
										// 0, 48 and online PIN post 514 with the card data, 49
										// adds certificate fields, offline PIN adds the remaining
										// tries from CheckPinCnt, and any other value posts 742.
										case 0:
										case 48:
										case _NEED_INPUT_ONLINE_PIN:
											// PAN 导过了，回传
											Message cvmMsg = mHandler
													.obtainMessage(514);
											cvmMsg.obj = jsonObject;
											mHandler.sendMessage(cvmMsg);

											break;
										case 49:

											// GetCert fills 255-byte buffers; trim drops the NUL
											// padding after the text.
											byte[] certtype = new byte[255];
											byte[] idno = new byte[255];
											UROPElibJni.GetCert(certtype, idno);
											jsonObject
													.put("certificateType",
															new String(certtype)
																	.trim());
											jsonObject
													.put("certificateNo",
															new String(idno)
																	.trim());
											jsonObject
													.put("drivePinpad",
															cvmStartRet + "");
											Message msg = mHandler
													.obtainMessage(514);
											msg.obj = jsonObject;
											mHandler.sendMessage(msg);
											break;
										// 需要密码验证的，输入密码
										case _NEED_INPUT_OFFPLAIN_PIN:
											int count = UROPElibJni
													.CheckPinCnt();
											jsonObject.put("pwdCount",
													count + "");
											jsonObject.put("drivePinpad",
													cvmStartRet + "");
											Message pinMsg = mHandler
													.obtainMessage(514);
											pinMsg.obj = jsonObject;
											mHandler.sendMessage(pinMsg);
											break;
										default:
											Log.printLog(TAG + "icc error code 742");
											Message cvmErrorMsg = mHandler
													.obtainMessage(742);
											mHandler.sendMessage(cvmErrorMsg);
										}
										Log.printLog(TAG + "step startKernelTrade end");
										return;
									} else {
										Log.printLog(TAG + "icc error code 740");
										Message msg = mHandler
												.obtainMessage(740);
										mHandler.sendMessage(msg);
										return;
									}
								}
							}

							// 非接交易
							if ((cardType & 0x400) != 0) {
								// In _HOLLOW this branch only sleeps 200 ms before the loop starts
								// a new pass.
								if (step == _HOLLOW) {
									try {
										Thread.sleep(200);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
								} else if (step == _CHKCARD) {
									// A result of 0 moves to _HOLLOW so 1024 is posted once; both
									// the caller's timeout and the WorkHandler's READ_TIMEOUT are
									// removed.
									ret = UROPElibJni.PIccCheck();
									if (ret == 0) {
										step = _HOLLOW;

										if (mHandler != null) {
											mWorkHandler
													.removeMessages(MESSAGE_CARD_READ_TIMEOUT);
											Message msg = mHandler
													.obtainMessage(1024);
											mHandler.removeMessages(65518);
											mHandler.sendMessage(msg);
										}
									}

								} else if (step == _READPAN) {

									Log.printLog(TAG + "picc step == _READPAN");
									// 开始
									if (transType == 68) {
										Log.printLog(TAG + "picc "
												+ "EC_CASH_BALANCE");
										boolean initOk = icPbocInit(
												(byte) 0x01, (byte) 3,
												(byte) 0x01, (byte) 0x01,
												(byte) 0x31, (byte) 0x00, "0");
										if (!initOk) {
											return;
										}

										byte[] buff = new byte[128]; // 余额

										ret = UROPElibJni.GetDataCmd(0x9f79,
												buff);
										if (ret > 0) {
											jsonObject
													.put("balance",
															bytes2HexString(
																	buff, ret)
																	.substring(
																			6));
											if (mHandler != null) {
												Message msg = mHandler
														.obtainMessage(1028);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
											}

										} else {
											Log.printLog(TAG + "picc EC_CASH_BALANCE  error");
											if (mHandler != null) {
												Message msg = mHandler
														.obtainMessage(1263);
												mHandler.sendMessage(msg);
											}
										}
										return;

									} else {
										// For transType 66 the third flag is 1 and the sixth 0;
										// every other type swaps both.
										boolean initOk = icPbocInit(
												(byte) 0x01,
												(byte) 3,
												(byte) ((transType == 66) ? 0x01
														: 0x00),
												(byte) 0x01, (byte) 0x00,
												(byte) ((transType == 66) ? 0x00
														: 0x01), amount);

										if (!initOk) {
											return;
										}
									}

									// 非接触式读卡
									int appSelRet = UROPElibJni.AppSel(appIndex);
									if (appSelRet != 0) {
										Log.printLog(TAG + "AppSel:" + appSelRet);
										Log.printLog(TAG + "icc error code 737");
										Message msg = mHandler
												.obtainMessage(737);
										mHandler.sendMessage(msg);
										return;
									}

									int readAppRet = UROPElibJni.ReadApp();// 检查读取数据完整性
									if (readAppRet != 0) {
										Log.printLog(TAG + "icc error code 740");
										Message msg = mHandler
												.obtainMessage(740);
										mHandler.sendMessage(msg);
										return;
									}
									// QPbocFDDA result: 50 and 223 post 1027 with tracks and card
									// number, 203 and 204 build online data and post 1029, and any
									// other value posts 1263.
									qCvmStartRet = UROPElibJni.QPbocFDDA();// 交易认证，电子现金不验密
									Log.printLog(TAG + qCvmStartRet
											+ "qCvmStartRet");

									switch (qCvmStartRet) {
									case 50:
									case 223:
										jsonObject.put("track1", "");
										jsonObject
												.put("track2",
														getTrack2());
										jsonObject.put("track3", "");
										jsonObject.put("cardNo",
												getCardNo());
										// Passes 0 to SetPinCVR before the result is posted.
										UROPElibJni.SetPinCVR(0);

										jsonObject.put("drivePinpad",
												qCvmStartRet);
										Message qCvmMsg = mHandler
												.obtainMessage(1027);
										qCvmMsg.obj = jsonObject;
										mHandler.sendMessage(qCvmMsg);
										break;
									case 203:
									case 204:
										// 联机交易
										String field55 = getF55ForOnlineTx();
										String track2 = getTrack2();
										jsonObject.put("amount", amount);
										jsonObject.put("field55",
												field55);
										jsonObject.put("track2", track2);
										if (track2 != null) {
											int index = track2.indexOf("=");
											if (index != -1) {
												String validTime = track2
														.substring(index + 1,
																index + 5);
												jsonObject.put(
														"validTime",
														validTime);
											}
										} else {
											jsonObject.put(
													"validTime", "");
										}
										String cardSeqNo = GetTlv(0x5f34);
										cardSeqNo = FormatWithZero(cardSeqNo, "000");
										jsonObject
												.put("cardSeqNo", cardSeqNo);

										// Balance comes from tag 9F5D; if that is empty a second
										// balance-query init reads 9F79. If that init fails the
										// switch breaks without posting 1029, and icPbocInit has
										// already posted 1279.
										String balance = GetTlv(0x9F5D);
										jsonObject.put("balance",
												balance);
										if (TextUtils.isEmpty(balance)) {
											boolean initOk = icPbocInit(
													(byte) 0x01,
													(byte) 3,
													(byte) 0x01,
													(byte) 0x01,
													(byte) 0x31,
													(byte) 0x00, "0");
											if (!initOk) {
												break;
											}
											byte[] buff = new byte[128]; // 余额
											ret = UROPElibJni.GetDataCmd(
													0x9f79, buff);
											if (ret > 0) {
												jsonObject
														.put("balance",
																bytes2HexString(
																		buff,
																		ret)
																		.substring(
																				6));
											} else {
												jsonObject.put(
														"balance", "");
											}
										}

										Message msg = mHandler
												.obtainMessage(1029);
										msg.obj = jsonObject;
										mHandler.sendMessage(msg);
										break;
									default:
										Message qErrorMsg = mHandler
												.obtainMessage(1263);
										mHandler.sendMessage(qErrorMsg);
										break;
									}
									Log.printLog(TAG
											+ "picc step startKernelTrade end");

									// Every contactless result ends in _HOLLOW, so the thread
									// idles instead of returning, unlike the contact branch.
									step = _HOLLOW;
								}
							}
						} catch (Exception e) {
							// Any exception posts 65519 with the JSON gathered so far and leaves
							// the while loop, ending the thread.
							if (mHandler != null) {
								Message msg = mHandler
										.obtainMessage(65519);
								msg.obj = jsonObject;
								mHandler.sendMessage(msg);
							}
							e.printStackTrace();
							break;
						}
					}
				}
			}

		}
	}

	/**
	 * The constructor starts the thread and blocks in getLooper until the looper exists;
	 * startThread must be called afterwards to create the handler.
	 */
	public class WorkHandlerThread extends HandlerThread {

		private Looper myLooper;

		public WorkHandlerThread(String name) {
			super(name);
			start();
			myLooper = getLooper();
		}

		public void startThread() {
			mWorkHandler = new WorkHandler(myLooper);
		}

	}

	/**
	 * Reads tagged records from the track buffer: a marker byte 0xD1, 0xD2 or 0xD3, a length byte,
	 * then that many bytes. It returns track 1, track 2, track 3, PAN, expiry and service code,
	 * with null where absent. For track 2 "12=25121" the PAN is "12" and the expiry "2512"; the
	 * service code stays null because it needs ten characters.
	 */
	@SuppressLint("DefaultLocale")
	private String[] getMagCardInfo(byte[] Tracks) {
		int len = Tracks.length;
		int i;
		int Tlen = 0;
		String[] cardInfo = new String[6];
		for (i = 0; i < len; i++) {
			if (i < len && Tracks[i] == (byte) 0xD1) {
				byte[] Btrack1;
				i++;
				if (i >= len)
					break;
				Tlen = Tracks[i] & 0xFF;
				if (Tlen > 512)
					Tlen = 512;
				i++;
				// Length is clipped to the bytes left so arraycopy stays inside the buffer.
				if (Tlen > len - i)
					Tlen = len - i;
				Btrack1 = new byte[Tlen];
				System.arraycopy(Tracks, i, Btrack1, 0, Tlen);

				cardInfo[0] = new String(Btrack1);
				i += Tlen;
			}
			if (i < len && Tracks[i] == (byte) 0xd2) {
				byte[] Btrack2;
				i++;
				if (i >= len)
					break;
				Tlen = Tracks[i] & 0xFF;
				if (Tlen > 512)
					Tlen = 512;
				i++;
				if (Tlen > len - i)
					Tlen = len - i;
				Btrack2 = new byte[Tlen];
				System.arraycopy(Tracks, i, Btrack2, 0, Tlen);

				String trackTwo = new String(Btrack2);
				cardInfo[1] = trackTwo;

				int index = trackTwo.indexOf("=");
				if (index != -1) {
					String pan = trackTwo.substring(0, index);
					cardInfo[3] = pan;

					// Bounds checks let a short track 2 leave expiry or service code null instead
					// of throwing.
					if (trackTwo.length() >= index + 5) {
						String validTime = trackTwo.substring(index + 1,
								index + 5);
						cardInfo[4] = validTime;
					}

					if (trackTwo.length() >= index + 8) {
						String serviceCode = trackTwo.substring(index + 5,
								index + 8);
						cardInfo[5] = serviceCode;
					}

				}
				i += Tlen;
			}
			if (i < len && Tracks[i] == (byte) 0xD3) {
				byte[] Btrack3;
				i++;
				if (i >= len)
					break;
				Tlen = Tracks[i] & 0xFF;
				if (Tlen > 512)
					Tlen = 512;
				i++;
				if (Tlen > len - i)
					Tlen = len - i;
				Btrack3 = new byte[Tlen];
				System.arraycopy(Tracks, i, Btrack3, 0, Tlen);
				cardInfo[2] = new String(Btrack3);
				i += Tlen;
			}

		}
		return cardInfo;
	}

	// 取TAG 0x57的值，就是磁道2的数据
	private String getTrack2() {
		// Tag 57 in hex: 'D' becomes '=' and 'F' is removed, so "1234D2512F" becomes "1234=2512";
		// a missing tag gives "" and any exception also returns "".
		try {

			String track2 = GetTlv(0x57);

			track2 = track2.replace("D", "=");
			track2 = track2.replace("F", "");
			return track2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Part of track 2 before '='; with no '=' the whole track is returned, and an empty track
	 * gives "".
	 */
	private String getCardNo() {
		try {

			String track2 = this.getTrack2();

			return track2.split("=")[0];
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Reads the tag into a 255-byte buffer; a length of 0 or less returns "".
	 */
	public static String GetTlv(int tag) {
		byte[] outData = new byte[255];
		int len = UROPElibJni.GetTlv(tag, outData);
		if (len > 0) {
			return bytes2HexString(outData, len);
		}
		return "";
	}

	/**
	 * Turns the first dataLen bytes into two-digit uppercase hex: {0x0A, 0xFF} gives "0AFF". The
	 * length check comes after the append, so a dataLen of 0 still yields the first byte.
	 */
	@SuppressLint("DefaultLocale")
	public static String bytes2HexString(byte[] b, int dataLen) {
		String r = "";

		int d = 0;
		for (byte bb : b) {
			String hex = Integer.toHexString(bb & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			r += hex.toUpperCase();
			if (++d >= dataLen) {
				break;
			}
		}

		return r;
	}

	public static String getF55ForOnlineTx() {
		int IccDatasLen[] = new int[2];
		byte ICCDatas[] = new byte[256];
		// The native call puts the data length in IccDatasLen[0].
		UROPElibJni.GetF55ForOnlineTx(ICCDatas, IccDatasLen);
		if (IccDatasLen[0] > 512)
			IccDatasLen[0] = 512;
		if (IccDatasLen[0] > 0) {
			int Bcdlen = IccDatasLen[0];
			// The ASCII buffer is twice the reported length, so the returned string has two
			// characters per data byte.
			byte ICCDatasAsc[] = new byte[Bcdlen * 2];
			ByteUtils.bcd2Asc(ICCDatasAsc, ICCDatas, (Bcdlen * 2));
			return new String(ICCDatasAsc);
		} else {
			return "";
		}
	}

	/**
	 * Loads the terminal config, starts the kernel with the given flags and amount and builds the
	 * application list. It returns true on success. On failure it posts 738 for contact reads or
	 * 1279 for contactless and returns false, after which callers return or break.
	 */
	private boolean icPbocInit(byte cardMode, byte flow, byte ectsi,
			byte cardisSM, byte T9C, byte bForceOnline, String AuthAmt) {
		// 激活内核前，设置终端参数
		EmvProvider.initTremConfig();

		int initTransRet = UROPElibJni.initTrans(cardMode, flow,
				ectsi, cardisSM, T9C, bForceOnline,
				AuthAmt.getBytes(), 0L);
		int createAppRet = UROPElibJni.CreateAppLists();
		if (initTransRet == 0 && createAppRet == 0) {
			// Buffer filled by GetManyApps; it becomes the payload of the 745 message.
			byte[] retByte = new byte[1024];
			int getManyAppsRet = UROPElibJni.GetManyApps(retByte);
			// Only contact reads move step here. More than one app (2) sends the raw list as 745
			// and idles in _HOLLOW until applistcontinue sets _CARDHOLDERPROC with the chosen
			// index. Contactless returns true without touching step, so the caller goes straight
			// on to AppSel.
			if ((cardType & 0x400) == 0) {
				if (getManyAppsRet != 2) {
					step = _CARDHOLDERPROC;
					Log.printLog(TAG + "GetManyApps:" + getManyAppsRet);
					return true;
				}
				step = _HOLLOW;
				Message msg = mHandler.obtainMessage(745);
				msg.obj = retByte;
				mHandler.sendMessage(msg);

			}
			return true;
		} else {
			Log.printLog(TAG + "initTrans:" + initTransRet + ",CreateAppLists:" + createAppRet);
		}

		if ((cardType & 0x400) == 0) {
			Message msg = mHandler.obtainMessage(738);
			mHandler.sendMessage(msg);
		} else {
			Message msg = mHandler
					.obtainMessage(1279);
			mHandler.sendMessage(msg);
		}

		return false;
	}
}
