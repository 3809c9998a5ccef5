/*
 * Drives a bank-card read through the native UROPElibJni calls. init opens the readers and starts
 * a worker thread that polls the stripe, contact and contactless readers chosen by bits of
 * cardType, and reports each outcome to the caller's Handler as a numbered Message, often carrying
 * a JSONObject. The caller moves the shared step field on with startKernelTrade, after which the
 * worker selects the card application, reads card data and posts the verification result.
 * continueKernelTrade applies the PIN and calls ProcRiskActAnalyse, endKernelTrade passes the host
 * response to the kernel, and fini closes the readers and stops the worker. selectAppIndex
 * releases a worker waiting for the user to pick one of several applications.
 */
package com.lib.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.jniexport.UROPElibJni;
import com.lib.log.Log;
import com.lib.utils.ByteUtils;
import com.lib.utils.PdaHelper_Beer;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardManager {

	/**
	 * Receives every result and error Message this class posts; init sets it and fini clears it.
	 */
	protected Handler mHandler = null;
	protected Context mContext = null;

	private static final String TAG = "BankCardManager";

	/**
	 * Bit mask of readers to poll: 0x100 runs the MagCardCheck pass, 0x200 the ICCCheck pass and
	 * 0x400 the PIccCheck pass. Several bits may be set, and each worker pass tries them in that
	 * order.
	 */
	private int cardType = 0;
	/**
	 * Amount string passed to icPbocInit and echoed in online results; startKernelTrade sets it,
	 * so a read uses the amount from the latest call.
	 */
	private String amount;
	private int transType;// 交易类型
	private String pwd;
	/**
	 * 1 when TransInfo.hasPwd is set, else 0; only the online PIN case passes it on, to SetPinCVR.
	 */
	private int pinMod = 1;
	private static final int _HOLLOW = 0;        // 未启动
	private static final int _CHKCARD = 1;        // 磁条卡，IC卡探测
	private static final int _READPAN = 2;        // 读取主账号
	private static final int _CARDHOLDERPROC = 3;    // 处理持卡人密码

	/**
	 * CVMStart result from the last contact read; continueKernelTrade picks its PIN step from it,
	 * and -1 matches none of its cases, so no PIN step runs.
	 */
	private int cvmStartRet = -1;
	/**
	 * QPbocFDDA result from the last contactless read.
	 */
	private int qCvmStartRet = -1;
	/**
	 * Keeps the worker loop running; fini clears it, and the loop tests it before each pass.
	 */
	private boolean isReadingCard = false;

	static final int _NEED_INPUT_ONLINE_PIN = 50;
	static final int _NEED_INPUT_OFFPLAIN_PIN = 51;

	/**
	 * Read state shared by init, startKernelTrade, fini and the worker, which reads it on every
	 * pass; it is how the caller tells the worker to move from detecting a card to reading it.
	 */
	private int step = 0;
	/**
	 * True while icPbocInit polls for the user's application choice; selectAppIndex or fini clears
	 * it.
	 */
	private volatile boolean waitSelectApp = false;
	private int selectAppIndex = 0;
	// when set, a failed PIN check ends continueKernelTrade before risk analysis
	public static boolean isEMVcheck = true;
	/**
	 * Trace number that icPbocInit parses to a long for initTrans; the default parses to 0, and a
	 * value that is not numeric is also passed as 0.
	 */
	private String transNo = "000000";
	/**
	 * Volatile so that the double-checked creation in getInstance publishes a fully built
	 * instance.
	 */
	private volatile static BankCardManager singleton;

	/**
	 * Prepares a new read and starts the worker. The readers are opened and the EMV data reset
	 * first, and a worker left from an earlier read is stopped before the new one is made. step is
	 * set to _CHKCARD before the start message goes out, so the worker's first pass polls for a
	 * card. Always returns true.
	 */
	public boolean init(Handler handler, Context context, TransInfo transInfo) {
		boolean ret = true;
		Message msg = new Message();
		mHandler = handler;
		mContext = context;
		step = _CHKCARD;
		isReadingCard = true;
		cardType = transInfo.cardType;
		// An empty TraceNum keeps the previous trace number.
		if (!TextUtils.isEmpty(transInfo.TraceNum)) {
			transNo = transInfo.TraceNum;
		}
		//初始化打开设备  open device
		UROPElibJni.GMax3250Open();
		UROPElibJni.SleepEnableSuspend(0);
		UROPElibJni.LogOutEnable(1);
		UROPElibJni.ICCOpen();
		UROPElibJni.MagCardOpen();
		UROPElibJni.PIccOpen();
		//初始化EMV相关数据格式  pre-set EMV data
		UROPElibJni.PEDatasInit();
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
		// The constructor starts the HandlerThread and waits for its Looper; startThread then
		// builds the WorkHandler, whose constructor starts the polling thread. mWorkHandler is set
		// only in startThread, so it must run before the start message is obtained.
		mWorkHandlerThread = new WorkHandlerThread("CARD");
		mWorkHandlerThread.startThread();
		// MESSAGE_CARD_START opens the gate the polling thread waits on; until it is handled the
		// thread does nothing.
		Message m = Message.obtain(mWorkHandler, MESSAGE_CARD_START);
		mWorkHandler.sendMessage(m);
		// 如果设置了超时，则在指定时间后发送消息通知读卡超时
		if (transInfo.timeOut > 0L) {
			// timeOut is in seconds: 30 posts 65518 after 30000 ms. A detected card, a good stripe
			// read or fini removes it first.
			msg.what = 65518;
			mHandler.sendMessageDelayed(msg, transInfo.timeOut * 1000L);
		}

		return ret;
	}

	/**
	 * Moves a detected card on to reading. It stores the card type, transaction type and amount
	 * and, when the 0x200 bit is set, first checks that the contact card is still inserted; if it
	 * is gone, 749 is posted, false is returned and step is left unchanged. Otherwise step becomes
	 * _READPAN, and the idling worker, which sleeps 200 ms between passes, does the read on its
	 * next pass and posts the result.
	 */
	public boolean startKernelTrade(TransInfo mTransInfo) {
		boolean ret = true;
		cardType = mTransInfo.cardType;
		transType = mTransInfo.transType;
		try {
			amount = mTransInfo.amount;
		} catch (Exception e) {
			Message msg = mHandler.obtainMessage(8431);
			mHandler.sendMessage(msg);
			Log.printLog(TAG + "输入金额格式错误");
		}
		Log.printLog(TAG + "readCard:startKernelTrade() cardType: " + cardType + " transType: " + transType);
		int status = 0;
		//判断是否有单独探测过IC卡 (contact card detected or not)
		if ((cardType & 0x200) != 0) {
			byte[] iccData = new byte[4];
			status = UROPElibJni.ICCCheck(iccData);
			if (status != 0) {
				Message msg = mHandler.obtainMessage(749);
				mHandler.sendMessage(msg);
				ret = false;
			}
		}
		if (status == 0) {
			step = _READPAN;
		}

		return ret;
	}

	/**
	 * Applies the cardholder's PIN according to the last contact CVM result, then calls
	 * ProcRiskActAnalyse and returns the outcome as JSON. With the 0x200 bit set, a removed card
	 * yields success false and msg with no kernel call. A nonzero PIN result while isEMVcheck is
	 * set returns success true together with checkPasswordRet, so callers must test
	 * checkPasswordRet before reading success as approval.
	 */
	public JSONObject continueKernelTrade(TransInfo mTransInfo) throws Exception {

		JSONObject jsonObject = new JSONObject();
		pinMod = mTransInfo.hasPwd ? 1 : 0;
		pwd = mTransInfo.pwd;
		Log.printLog(TAG + "continueKernelTrade()" + " cardType: " + cardType + " transType: " + transType);
		int status = 0;
		if ((cardType & 0x200) != 0) {
			byte[] iccData = new byte[4];
			status = UROPElibJni.ICCCheck(iccData);
			if (status != 0) {
				jsonObject.put("success", false);
				jsonObject.put("msg", "中途拔卡");
			}
		}
		// Stays 0 when cvmStartRet matches no case or the PIN is empty, so those cases go straight
		// on to risk analysis.
		int checkPasswordRet=0;
		if (status == 0) {

			//Check password status
			switch (cvmStartRet) {
				// For an online PIN only the CVR flag is set from pinMod; the two offline cases
				// pass the PIN's bytes in the default charset and its length in characters.
				case _NEED_INPUT_ONLINE_PIN:
					UROPElibJni.SetPinCVR(pinMod);
					break;
				case _NEED_INPUT_OFFPLAIN_PIN:
					if (!TextUtils.isEmpty(pwd))
						checkPasswordRet = UROPElibJni.ProcOfflinePlantPin(pwd.getBytes(), pwd.length());
					break;
				case 52:
					if (!TextUtils.isEmpty(pwd))
						checkPasswordRet = UROPElibJni.ProcEncryptPin(pwd.getBytes(), pwd.length());
					break;
			}

			if(checkPasswordRet != 0 && isEMVcheck) {
				jsonObject.put("checkPasswordRet", checkPasswordRet + "");
				jsonObject.put("success", true);
				return jsonObject;
				
			}
			//Risk Analysis
			int proRiskRet = UROPElibJni.ProcRiskActAnalyse();
			Log.printLog(TAG + "ProcRiskActAnalyse" + proRiskRet);
			// 203 and 204 give the online data set, 223 gives a set with empty field55 and
			// pinBlock, and any other code gives success false with the code appended to msg.
			switch (proRiskRet) {
				case 203:
				case 204: {
					jsonObject.put("success", true);
					String field55 = getF55ForOnlineTx(); // Get IC Data
					String track2 = getTrack2();
					String balance = GetTlv(0x9F79);
					jsonObject.put("balance", balance);
					jsonObject.put("amount", amount);
					jsonObject.put("field55", field55);
					jsonObject.put("track2", track2);
					if (track2 != null) {
						int index = track2.indexOf("=");
						if (index != -1) {
							// The four characters after '=' become validTime: for a track2 of
							// 123456=7890123 that is 7890.
							String validTime = track2.substring(index + 1, index + 5);
							jsonObject.put("validTime", validTime);
						}
					} else
						jsonObject.put("validTime", "");

					String cardSeqNo = GetTlv(0x5F34);
					// GetTlv returns hex text, which is parsed as a decimal and padded to three
					// digits: 01 becomes 001, while 0A or an empty value fails to parse and gives
					// an empty string.
					cardSeqNo = FormatWithZero(cardSeqNo, "000");
					jsonObject.put("cardSeqNo", cardSeqNo);
				}
				break;
				case 223:
					jsonObject.put("success", true);
					jsonObject.put("field55", "");

					String cardSeqNo = GetTlv(0x5F34);
					cardSeqNo = FormatWithZero(cardSeqNo, "000");
					jsonObject.put("cardSeqNo", cardSeqNo);
					jsonObject.put("pinBlock", "");
					break;
				default:
					jsonObject.put("success", false);
					jsonObject.put("msg", "本地校验错误" + proRiskRet);
					break;
			}
		}
		return jsonObject;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	/**
	 * 开关emv日志
	 */
	public void setEMVLog(boolean isEMVLog) {
		if (isEMVLog)
			UROPElibJni.LogOutEnable(1);
		else
			UROPElibJni.LogOutEnable(0);
	}

	/**
	 * 结束交易
	 */
	public JSONObject endKernelTrade(TransInfo mTransInfo) {
		// Passes the host response fields and the host's field 55 to the kernel and returns
		// whether they were accepted, plus the card's script result as hex in retField55. The card
		// check runs whatever the cardType bits are. success holds the string 1 or 0 except in the
		// removed-card case, which puts the boolean false, so readers must accept both.
		// Transaction type 2009 also requires GetScriptOK to return 0.
		JSONObject jsonObject = new JSONObject();

		//Pass Authentication code of host transaction and response code to PBOC
		if (mTransInfo.respField39.length > 0) {
			UROPElibJni.SetRspCodeEmvData(mTransInfo.respField39, mTransInfo.respField39.length);
		}
		if (mTransInfo.respField38.length > 0) {
			UROPElibJni.SetAuthCodeEmvData(mTransInfo.respField38, mTransInfo.respField38.length);
		}
		try {
			cardType = mTransInfo.cardType;
			transType = mTransInfo.transType;
			//judge if card is removed during the process 
			{
				byte[] iccData = new byte[4];
				int status = UROPElibJni.ICCCheck(iccData);
				if (status != 0) {
					jsonObject.put("success", false);
					jsonObject.put("retField55", "");
					jsonObject.put("errMsg", "中途拔卡");
					return jsonObject;
				}

			}
			jsonObject.put("retField55", "");
			// Without respField55 nothing is sent to the kernel and success is 0.
			if (mTransInfo.respField55 != null) {
				//field 55+Script result
				int procF55Ret = UROPElibJni.SetProcF55(mTransInfo.respField55, mTransInfo.respField55.length);
				if (procF55Ret != 0) {
					jsonObject.put("success", "0");
					jsonObject.put("retField55", "");
					return jsonObject;
				}
				//whether IC script is processed successfully
				if (transType == 2009) {
					int iret = UROPElibJni.GetScriptOK();
					if (iret != 0) {
						jsonObject.put("success", "0");
						jsonObject.put("retField55", "");
						jsonObject.put("errMsg", "圈存脚本执行失败");
						return jsonObject;
					}
				}
				jsonObject.put("success", "1");
				byte[] outData = new byte[255];
				int[] len = new int[2];
				//get IC data
				int iret = UROPElibJni.GetF55ForScript(outData, len);
				if (iret != 0) {
					jsonObject.put("retField55", "");
					return jsonObject;
				}
				// GetF55ForScript reports the length in len[1], which limits the conversion to
				// that many bytes of the 255-byte buffer.
				String scriptF55 = bytes2HexString(outData, len[1]);
				jsonObject.put("retField55", scriptF55);
				return jsonObject;

			} else {
				jsonObject.put("success", "0");
				jsonObject.put("retField55", "");
				return jsonObject;
			}
		} catch (JSONException e) {
			// A JSONException at any put falls back to success 0 and an empty retField55, and the
			// object is still returned.
			try {
				jsonObject.put("success", "0");
				jsonObject.put("retField55", "");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * 结束读卡，并把handler置空
	 */
	public void fini() {
		// Ends the read and releases the device. The pending timeout is removed before the handler
		// is dropped, so no late 65518 arrives. Clearing isReadingCard ends the worker loop, and
		// clearing waitSelectApp releases an icPbocInit waiting for a choice. The stop message and
		// the interrupt wake the worker from a wait or sleep so that it returns.
		if (mHandler != null)
			mHandler.removeMessages(65518);
		mHandler = null;
		mContext = null;
		step = _HOLLOW;
		isReadingCard = false;
		waitSelectApp = false;
		UROPElibJni.ICCClose();
		UROPElibJni.MagCardClose();
		android.util.Log.i("picc_app", "picc_open");
		UROPElibJni.PIccClose();
		android.util.Log.i("picc_app", "picc_close");
		UROPElibJni.GMax3250Close();
		if (mWorkHandlerThread != null) {
			if (mWorkHandler != null) {
				Message m = new Message();
				m.what = MESSAGE_CARD_STOP;
				mWorkHandler.sendMessage(m);
			}

			mWorkHandlerThread.interrupt();
			try {
				mWorkHandlerThread.quitSafely();
			} catch (Exception e) {

			}
			mWorkHandlerThread = null;
		}

	}

	/**
	 * 关闭磁条卡和非接读卡器
	 */
	public void finiPiccAndMSG() {
		// Closes only the stripe and contactless readers; the contact reader, the worker and the
		// handler stay as they are.
		UROPElibJni.MagCardClose();
		UROPElibJni.PIccClose();

	}

	/**
	 * singleton mode, only return a instance.
	 */
	private BankCardManager() {

	}

	/**
	 * 返回实例
	 */
	public static BankCardManager getInstance() {
		// The outer test skips the lock once the instance exists, and the inner test stops two
		// threads that both saw null from each creating one.
		if (singleton == null) {
			synchronized (BankCardManager.class) {
				// again
				if (singleton == null) {
					singleton = new BankCardManager();
				}
			}
		}
		return singleton;
	}

	/**
	 * according to byte array to create string
	 */
	private static String toString(byte[] bytes) {
		// Decodes as GBK and falls back to the platform default charset if GBK is unsupported;
		// null gives null.
		if (bytes == null) {
			return null;
		}

		try {
			return new String(bytes, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new String(bytes);
		}
	}

	/**
	 * 按格式补零，解析失败返回空串
	 */
	private String FormatWithZero(String str, String Fmt) {
		// Fmt is a DecimalFormat pattern: with 000, 7 gives 007 and 1234 stays 1234.
		try {
			Integer itr = Integer.parseInt(str);
			DecimalFormat df = new DecimalFormat(Fmt);
			return df.format(itr);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reads one tag into a 255-byte buffer, taking the native return as the byte count. A count of
	 * zero or less gives an empty string, so callers test for empty rather than null.
	 */
	public static String GetTlv(int Tag) {
		byte[] outData = new byte[255];
		int len = UROPElibJni.GetTlv(Tag, outData);
		if (len > 0) {
			return bytes2HexString(outData, len);
		} else {
			return "";
		}
	}

	/**
	 * Upper-case hex, two characters per byte, stopping after blen bytes or at the array's end:
	 * 0x0A, 0xFF with blen 2 give 0AFF. The count is checked after each byte is added, so a blen
	 * of 0 or less still yields the first byte.
	 */
	public static String bytes2HexString(byte[] b, int blen) {
		String ret = "";
		int i = 0;
		for (byte element : b) {
			String hex = Integer.toHexString(element & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
			i++;
			if (i >= blen)
				break;
		}
		return ret;
	}

	/**
	 * Parses the track buffer as records of a tag byte 0xD1, 0xD2 or 0xD3, a length byte and that
	 * many data bytes; a track that is not found stays null. A length that runs past the buffer is
	 * cut to what remains. Each loop pass tests the tags in the order D1, D2, D3 at the current
	 * position, and the loop's own increment then skips one more byte.
	 */
	@SuppressLint("DefaultLocale")
	private String[] getMagCardInfo(byte[] Tracks) {
		// 0: track1, 1: track2, 2: track3, 3: pan, 4: valid time, 5: service code
		String[] cardInfo = new String[6];
		int len = Tracks.length;
		int Tlen = 0;
		for (int i = 0; i < len; i++) {
			if (i < len && Tracks[i] == (byte) 0xD1) {
				i++;
				if (i >= len)
					break;
				Tlen = Tracks[i] & 0xFF;
				if (Tlen > 512)
					Tlen = 512;
				i++;
				Tlen = Math.min(Tlen, len - i);
				byte[] Btrack1 = new byte[Tlen];
				System.arraycopy(Tracks, i, Btrack1, 0, Tlen);
				cardInfo[0] = new String(Btrack1);
				i += Tlen;
			}
			if (i < len && Tracks[i] == (byte) 0xD2) {
				i++;
				if (i >= len)
					break;
				Tlen = Tracks[i] & 0xFF;
				if (Tlen > 512)
					Tlen = 512;
				i++;
				Tlen = Math.min(Tlen, len - i);
				byte[] Btrack2 = new byte[Tlen];
				System.arraycopy(Tracks, i, Btrack2, 0, Tlen);
				String trackTwo = new String(Btrack2);
				cardInfo[1] = trackTwo;
				// Fields come from fixed offsets after '=': for 123=4567890 the PAN is 123,
				// validTime 4567 and the service code 890.
				int index = trackTwo.indexOf("=");
				if (index != -1) {
					String pan = trackTwo.substring(0, index);
					cardInfo[3] = pan;
					String validTime = trackTwo.substring(index + 1, index + 5);
					cardInfo[4] = validTime;
					String serviceCode = trackTwo.substring(index + 5, index + 8);
					cardInfo[5] = serviceCode;
				}
				i += Tlen;
			}
			if (i < len && Tracks[i] == (byte) 0xD3) {
				i++;
				if (i >= len)
					break;
				Tlen = Tracks[i] & 0xFF;
				if (Tlen > 512)
					Tlen = 512;
				i++;
				Tlen = Math.min(Tlen, len - i);
				byte[] Btrack3 = new byte[Tlen];
				System.arraycopy(Tracks, i, Btrack3, 0, Tlen);
				cardInfo[2] = new String(Btrack3);
				i += Tlen;
			}
		}
		return cardInfo;
	}

	/**
	 * messages handled by the card work thread
	 */
	private static final int MESSAGE_CARD_START = 0x01;
	private static final int MESSAGE_CARD_STOP = 0x02;
	private static final int MESSAGE_CARD_READ_TIMEOUT = 0x03;

	/**
	 * Thread and handler of the current read; init replaces both, and fini drops the thread.
	 */
	WorkHandlerThread mWorkHandlerThread;
	WorkHandler mWorkHandler;

	/**
	 * Lives on the work thread's Looper and owns the polling thread and its readCardNotified gate.
	 * Start, stop and timeout messages change the gate from the Looper thread while the polling
	 * thread reads it.
	 */
	private class WorkHandler extends Handler {

		public WorkHandler(Looper loop) {
			super(loop);
			// readNotify comes from a field initializer, which runs before this constructor body,
			// so it exists when started here; it then blocks until MESSAGE_CARD_START.
			readNotify.start();
		}

		/**
		 * Each pass holds readCardEvent, waits for the gate, then runs the checks chosen by
		 * cardType against the current step. A plain break leaves the loop and ends the thread:
		 * after a contact read, a balance query, a failed application setup, or an exception.
		 * While step is _HOLLOW, a 200 ms sleep and continue keep it idling. An interrupt during a
		 * wait or sleep makes it return.
		 */
		private class MSRCardThread extends Thread {
			@Override
			public void run() {
				super.run();
				Log.printLog(TAG + "readCard: " + android.os.Process.myPid());
				byte[] strip = new byte[2];
				byte[] tracks = new byte[256];
				int ret = 0;
				while (isReadingCard) {
					synchronized (readCardEvent) {
						while (!readCardNotified) {
							try {
								readCardEvent.wait();
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
						}
						// Any Exception in the pass is reported below as 65519 and ends the
						// thread.
						try {
							if (step == _CHKCARD) {
								//检查是否存在磁条卡 check if mag exists or not
								if ((cardType & 0x100) != 0) {
									//check card status
									ret = UROPElibJni.MagCardCheck(strip);
									// Tracks are read only when the poll returns 0 and strip[0] is
									// nonzero.
									if (ret == 0) {
										//检测到卡则获取磁卡数据 card detected
										if (strip[0] != 0) {
											PdaHelper_Beer.getinstance().cardLight(PdaHelper_Beer.LEDLightConstrants_YELLOW);
											//get mag card track info
											ret = UROPElibJni.MagCardGetTracks(tracks);
											if (ret == 0) {
												String[] cardInfo = getMagCardInfo(tracks);
												// A swipe without track 2 is ignored and polling
												// goes on.
												if ((cardInfo[1] != null)
														&& !(cardInfo[1].equals(""))) {
													Message msg = mHandler.obtainMessage(256);
													if (cardInfo[0] == null) {
														jsonObject.put("track1", "");
													} else {
														jsonObject.put("track1", cardInfo[0]);
													}
													jsonObject.put("track2", cardInfo[1]);
													if (cardInfo[2] == null) {
														jsonObject.put("track3", "");
													} else {
														jsonObject.put("track3", cardInfo[2]);
													}
													if (cardInfo[3] == null) {
														jsonObject.put("cardNo", "");
													} else {
														jsonObject.put("cardNo", cardInfo[3]);
													}
													if (cardInfo[4] == null) {
														jsonObject.put("validTime", "");
													} else {
														jsonObject.put("validTime", cardInfo[4]);
													}
													if (cardInfo[5] == null) {
														jsonObject.put("seviceCode", "");
													} else {
														jsonObject.put("seviceCode", cardInfo[5]);
													}
													jsonObject.put("field55", "");

													//send card detected if matched successed
													if (mHandler != null) {
														// Once handled, the stop message clears the gate and
														// interrupts this thread, which then returns at its
														// next wait or sleep. The timeout is cancelled
														// before the result is posted.
														mWorkHandler.sendEmptyMessage(MESSAGE_CARD_STOP);
														// remove the pending timeout message
														mHandler.removeMessages(65518);
														msg.obj = jsonObject;
														mHandler.sendMessage(msg);
													}
												}
											}
										}
									}
								}

							}
							//Finish mag card matching, proceed to IC card matching
							if ((cardType & 0x200) != 0) {
								//处于空闲状态则等待... if idle, then wait...
								if (step == _HOLLOW) {
									// No read has been requested yet, so the thread sleeps and
									// starts a new pass; the contactless checks are skipped in
									// this pass.
									try {
										//等待200ms
										Thread.sleep(200L);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
									continue;
								}
								//处于(接触)卡检测的状态下... if IC detection step reached
								if (step == _CHKCARD) {
									// A successful poll with iccData[0] equal to 1 counts as an
									// inserted card; any other result keeps polling.
									byte[] iccData = new byte[4];
									ret = UROPElibJni.ICCCheck(iccData);
									if (ret == 0) {
										if (iccData[0] == 1) {
											// set before 512 goes out, so a startKernelTrade that
											// answers it at once is not undone
											step = _HOLLOW;
											Message msg = mHandler.obtainMessage(512);
											if (mHandler != null) {
												mHandler.removeMessages(65518);
												mHandler.sendMessage(msg);
											}
										}
									}
								} else if (step == _READPAN) {
									// Type 0x45 only queries a balance and ends. 0x43 and all
									// other types set up a transaction with the amount; 0x43
									// passes ectsi 1 and force-online 0, and the others pass the
									// reverse.
									boolean initOk = false;
									//if query balance
									if (transType == 0x45) {
										initOk = icPbocInit((byte) 0x00, (byte) 0x02, (byte) 0x01, (byte) 0x01,
												(byte) 0x00, (byte) 0x00, "0");
										if (!initOk)
											break;
										byte[] buff = new byte[128];
										ret = UROPElibJni.GetDataCmd(0x9F79, buff);
										if (ret > 0) {
											// The hex response loses its first six characters,
											// three bytes, before being stored: AABBCC0000001000
											// gives 0000001000.
											jsonObject.put("balance", bytes2HexString(buff, ret).substring(6));
											if (mHandler != null) {
												Message msg = mHandler.obtainMessage(1028);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
											}

										} else {
											Log.printLog(TAG + "picc EC_CASH_BALANCE  error");
											if (mHandler != null) {
												Message msg = mHandler.obtainMessage(1263);
												mHandler.sendMessage(msg);
											}
										}
										break;
									} else if (transType == 0x43) {
										initOk = icPbocInit((byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0x01,
												(byte) 0x00, (byte) 0x00, amount);
										if (!initOk)
											break;

									} else {
										android.util.Log.d(TAG, "step startKernelTrade");
										initOk = icPbocInit((byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x01,
												(byte) 0x00, (byte) 0x01, amount);
										if (!initOk)
											break;
									}
									Log.printLog("开始检卡" + System.currentTimeMillis());
									// Both calls run before either result is checked; the read
									// goes on only if both return 0, else 740 is posted.
									int readAppRet = UROPElibJni.ReadApp();
									Log.printLog("获取到卡号" + System.currentTimeMillis());
									int cardAuthRet = UROPElibJni.CardAuth();
									if (readAppRet == 0 && cardAuthRet == 0) {
										UROPElibJni.ProcRestric();
										try {
											String track2 = getTrack2();
											// An empty track 2 is sorted by a fresh card check:
											// 749 if the card is gone, 739 if it is still there.
											if (track2.equals("")) {
												byte[] iccData = new byte[4];
												ret = UROPElibJni.ICCCheck(iccData);
												if (ret != 0) {
													Log.printLog(TAG + "icc error code " + 749);
													Message msg = mHandler.obtainMessage(749);
													mHandler.sendMessage(msg);
													break;
												} else {
													Log.printLog(TAG + "icc error code " + 739);
													Message msg = mHandler.obtainMessage(739);
													mHandler.sendMessage(msg);
													break;
												}
											}
											jsonObject.put("track3", "");
											jsonObject.put("field55", "");
											// Without '=', cardNo, track2 and validTime are not
											// added; an exception here only sets an empty cardNo,
											// and the CVM step still runs.
											int index = track2.indexOf("=");
											if (index != -1) {
												String pan = track2.substring(0, index);
												jsonObject.put("cardNo", pan);
												jsonObject.put("track2", track2);
												String dateEx = track2.substring(index + 1, index + 5);
												jsonObject.put("validTime", dateEx);
											}
										} catch (Exception e) {
											jsonObject.put("cardNo", "");
										}
										// Kept for continueKernelTrade. Codes 0, 48, 49, 50, 51
										// and 52 all post 514 with the card data; drivePinpad is
										// added for 48, 49, 51 and 52, certificate fields for 49,
										// and CheckPinCnt's count for 51 and 52. Any other code
										// posts 742.
										cvmStartRet = UROPElibJni.CVMStart();
										switch (cvmStartRet) {
											case 0:
											{
												Message msg = mHandler.obtainMessage(514);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
												break;
											}
											case _NEED_INPUT_ONLINE_PIN: // need enter online pin
											{
												Message msg = mHandler.obtainMessage(514);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
												break;
											}
											case 49: // cardholder certificate
											{
												// trim also removes the zero bytes left at the end
												// of the 255-byte buffers.
												byte[] certType = new byte[255];
												byte[] certNo = new byte[255];
												UROPElibJni.GetCert(certType, certNo);
												jsonObject.put("certificateType", new String(certType).trim());
												jsonObject.put("certificateNo", new String(certNo).trim());
												jsonObject.put("drivePinpad", cvmStartRet+"");
												Message msg = mHandler.obtainMessage(514);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
											}
												break;
											case _NEED_INPUT_OFFPLAIN_PIN: // need enter offline plaintext pin
											case 52: { // need enter offline cipher text pin
												int pwdCount = UROPElibJni.CheckPinCnt();
												jsonObject.put("pwdCount", pwdCount + "");
												jsonObject.put("drivePinpad", cvmStartRet+"");
												Message msg = mHandler.obtainMessage(514);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
											}
												break;
											case 48: {
												jsonObject.put("drivePinpad", cvmStartRet+"");
												Message msg = mHandler.obtainMessage(514);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
											}
												break;
											default:
												Message msg = mHandler.obtainMessage(742);
												mHandler.sendMessage(msg);
												break;
										}
										android.util.Log.d(TAG, "step startKernelTrade end");
										// Ends the thread after a contact read, whatever the CVM
										// result.
										break;
									} else {
										Log.printLog(TAG + "icc error code " + 740);
										Message msg = mHandler.obtainMessage(740);
										mHandler.sendMessage(msg);
										break;
									}
								}

							}
							if ((cardType & 0x400) != 0) {
								if (step == _HOLLOW) {
									try {
										//sleep 200ms then detect Contactless card
										Thread.sleep(200L);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
									continue;
								}
								if (step == _CHKCARD) {
									// 0 counts as a card in the field; step goes to _HOLLOW, so
									// the worker idles until startKernelTrade.
									ret = UROPElibJni.PIccCheck();
									Log.printLog("开始检卡" + System.currentTimeMillis());
									if (ret == 0) {
										step = _HOLLOW;
										if (mHandler != null) {
											mWorkHandler.removeMessages(MESSAGE_CARD_READ_TIMEOUT);
											Message msg = mHandler.obtainMessage(1024);
											mHandler.removeMessages(65518);
											mHandler.sendMessage(msg);
										}
									}
								} else if (step == _READPAN) {

									// Type 0x44 queries a balance, adds track 2 and ends the
									// thread. Other types run a transaction: 0x42 passes ectsi 1
									// and force-online 0, and every other type the reverse.
									boolean initOk = false;
									if (transType == 0x44) {//if query ec balance
										Log.printLog(TAG + "picc EC_CASH_BALANCE");

										initOk = icPbocInit((byte) 0x01, (byte) 0x03, (byte) 0x01, (byte) 0x01,
												(byte) 0x31, (byte) 0x00, "000000000000");

										if (!initOk) {
											break;
										}
										byte[] buff = new byte[128];
										ret = UROPElibJni.GetDataCmd(0x9F79, buff);//get balance
										PdaHelper_Beer.beer();
										if (ret > 0) {
											jsonObject.put("balance", bytes2HexString(buff, ret).substring(6));

											String track2 = getTrack2();
											jsonObject.put("track2", track2);

											if (mHandler != null) {
												Message msg = mHandler.obtainMessage(1028);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
											}

										} else {
											Log.printLog(TAG + "picc EC_CASH_BALANCE  error");
											if (mHandler != null) {
												Message msg = mHandler.obtainMessage(1263);
												mHandler.sendMessage(msg);
											}
										}
										break;
									} else {
										byte forceOnline = 0;
										byte ectsi = 0;
										if (transType == 0x42) {
											forceOnline = 0x00;
											ectsi = 0x01;
										} else {
											forceOnline = 0x01;
											ectsi = 0x00;
										}
										initOk = icPbocInit((byte) 0x01, (byte) 0x03, ectsi, (byte) 0x01,
												(byte) 0x00, forceOnline, amount);
										if (!initOk) {
											break;
										}

										int readAppRet = UROPElibJni.ReadApp();
										Log.printLog("获取到卡号" + System.currentTimeMillis());
										if (readAppRet != 0) {
											Log.printLog(TAG + "icc error code " + 740);
											Message msg = mHandler.obtainMessage(740);
											mHandler.sendMessage(msg);
											break;
										} else {
											PdaHelper_Beer.beer();
											// 50 and 223 clear the PIN flag and post 1027 with
											// track data and card number, 203 and 204 post 1029
											// with online data, and other codes post 1263. A break
											// here only leaves the switch, so step then becomes
											// _HOLLOW and the thread keeps idling.
											qCvmStartRet = UROPElibJni.QPbocFDDA();
											switch (qCvmStartRet) {
												case 50:
												case 223: {
													jsonObject.put("track1", "");
													jsonObject.put("track2", getTrack2());
													jsonObject.put("track3", "");
													jsonObject.put("cardNo", getCardNo());
													//NO PIN CVR
													UROPElibJni.SetPinCVR(0x00);
													Message msg = mHandler.obtainMessage(1027);
													msg.obj = jsonObject;
													mHandler.sendMessage(msg);
													break;
												}
												case 203:
												case 204: { // online processing
													String field55 = getF55ForOnlineTx();
													String track2 = getTrack2();
													jsonObject.put("amount", amount);
													jsonObject.put("field55", field55);
													jsonObject.put("track2", track2);
													if (track2 != null) {
														int index = track2.indexOf("=");
														if (index != -1) {
															String validTime = track2.substring(index + 1, index + 5);
															jsonObject.put("validTime", validTime);
														}
													} else
														jsonObject.put("validTime", "");

													String cardSeqNo = GetTlv(0x5F34);
													cardSeqNo = FormatWithZero(cardSeqNo, "000");
													jsonObject.put("cardSeqNo", cardSeqNo);

													// If tag 0x9F5D is empty, the balance comes from a
													// second application setup and GetDataCmd; if that
													// setup fails, 1029 is not posted and only the 737
													// or 738 from icPbocInit reaches the caller.
													String balance = GetTlv(0x9F5D);
													jsonObject.put("balance", balance);
													if (TextUtils.isEmpty(balance)) {
														initOk = icPbocInit((byte) 0x01, (byte) 0x03, (byte) 0x01,
																(byte) 0x01, (byte) 0x31, (byte) 0x00, "0");
														if (!initOk) {
															break;
														}
														byte[] buff = new byte[128];
														ret = UROPElibJni.GetDataCmd(0x9F79, buff);
														if (ret > 0) {
															jsonObject.put("balance",
																	bytes2HexString(buff, ret).substring(6));
														} else {
															jsonObject.put("balance", "");
														}
													}

													Message msg = mHandler.obtainMessage(1029);
													msg.obj = jsonObject;
													mHandler.sendMessage(msg);
													break;
												}
												default: { // error
													Message msg = mHandler.obtainMessage(1263);
													mHandler.sendMessage(msg);
													break;
												}
											}
										}
									}
									android.util.Log.d(TAG, "picc step startKernelTrade end");
									step = _HOLLOW;

								}
							}
						} catch (Exception e) {
							// The message carries whatever this handler's JSON holds, which may
							// include data from earlier passes.
							if (mHandler != null) {
								Message msg = mHandler.obtainMessage(65519);
								msg.obj = jsonObject;
								mHandler.sendMessage(msg);
							}
							e.printStackTrace();
							break;
						}

					} // synchronized (readCardEvent)
				} // while (isReadingCard)
			} // run()
		} // MSRCardThread

		/**
		 * Lock and condition for the gate: MESSAGE_CARD_START sets readCardNotified under it, and
		 * the polling thread waits on it.
		 */
		private Object readCardEvent = new Object();
		private volatile boolean readCardNotified = false;
		private MSRCardThread readNotify = new MSRCardThread();
		/**
		 * One object per WorkHandler, shared across passes: keys from an earlier read stay in
		 * later results, and the same object goes out in several messages.
		 */
		private JSONObject jsonObject = new JSONObject();

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case MESSAGE_CARD_START:
					synchronized (readCardEvent) {
						readCardNotified = true;
						readCardEvent.notify();
					}
					break;
				// Clears the flag without the lock; the field is volatile, so the card thread sees it.
				// The interrupt wakes the card thread from a wait or sleep, and it ends.
				case MESSAGE_CARD_STOP:
					mWorkHandler.removeMessages(MESSAGE_CARD_READ_TIMEOUT);
					readCardNotified = false;
					readNotify.interrupt();
					break;
				case MESSAGE_CARD_READ_TIMEOUT:
					// Ends polling like MESSAGE_CARD_STOP; the timeout message needs no removal
					// because this is the one being handled.
					readCardNotified = false;
					readNotify.interrupt();
					break;
			}
		}

	}

	/**
	 * 暂时无用
	 */
	private class WaitThread {

		Object syncObj = new Object();

		void waitTrade() throws InterruptedException {
			synchronized (syncObj) {
				syncObj.wait();
			}
		}

		void notifyThread() {
			synchronized (syncObj) {
				syncObj.notify();
			}
		}
	}

	/**
	 * getLooper blocks until the started thread has prepared its Looper, so the Looper is ready
	 * when the constructor returns.
	 */
	private class WorkHandlerThread extends HandlerThread {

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
	 * Takes the hex of tag 0x57, turns D into '=' and drops F: 1234D5678F becomes 1234=5678. Every
	 * D and F in the hex is affected, and a missing tag gives an empty string.
	 */
	private String getTrack2() {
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
	 * The text before the first '='; without '=' it is the whole of track 2, and an empty track
	 * gives an empty string.
	 */
	private String getCardNo() {
		try {
			String track2 = getTrack2();
			return track2.split("=")[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The native call writes the byte count to IccDatasLen[0]; bcd2Asc writes two characters per
	 * byte, so a count of 3 gives a six-character string. A count of 0 or less gives an empty
	 * string.
	 */
	public static String getF55ForOnlineTx() {

		int[] IccDatasLen = new int[2];
		byte[] ICCDatas = new byte[256];
		UROPElibJni.GetF55ForOnlineTx(ICCDatas, IccDatasLen);
		if (IccDatasLen[0] > 512) {
			IccDatasLen[0] = 512;
		}
		if (IccDatasLen[0] > 0) {
			int Bcdlen = IccDatasLen[0];
			byte[] ICCDatasAsc = new byte[Bcdlen * 2];
			ByteUtils.bcd2Asc(ICCDatasAsc, ICCDatas, Bcdlen * 2);
			return new String(ICCDatasAsc);
		}
		return "";
	}

	/**
	 * Returns false after posting 737 or 738, or when the read is stopped while it waits for the
	 * user's choice, so callers just break. GetManyApps may block for a user choice.
	 */
	private boolean icPbocInit(byte cardMode, byte flow, byte ectsi, byte cardisSM, byte T9C, byte bForceOnline,
			String AuthAmt) {
		// A trace number that cannot be parsed is logged and passed as 0.
		long transNoL = 0L;
		try {
			transNoL = Long.parseLong(transNo);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int initTransRet = UROPElibJni.initTrans(cardMode, flow, ectsi, cardisSM, T9C, bForceOnline,
				AuthAmt.getBytes(), transNoL);
		// Runs even when initTrans failed; both calls must return 0, else 738 is posted.
		int createAppRet = UROPElibJni.CreateAppLists();
		if (initTransRet == 0 && createAppRet == 0) {
			byte[] retByte = new byte[1024];
			int appIndex = 0;
			int getManyAppsRet = UROPElibJni.GetManyApps(retByte);
			// A result of 1 selects application 0 directly, more than 1 asks the user and uses the
			// chosen index, and 0 or less returns true with no AppSel call.
			if (getManyAppsRet != 1) {
				if (getManyAppsRet > 1) {
					// several applications: wait for the user's choice
					String info = new String(retByte);
					// set before 745 goes out, so a selectAppIndex() that answers it at once
					// is not lost
					waitSelectApp = true;
					Message msg = mHandler.obtainMessage(745);
					msg.obj = info;
					mHandler.sendMessage(msg);
					// Polls every 100 ms until the flag is cleared. An interrupt returns false
					// with no message posted; if fini clears the flag, the last stored index is
					// used.
					while (waitSelectApp) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return false;
						}
					}
					appIndex = selectAppIndex;

				} else {
					Log.printLog(TAG + "GetManyApps:" + getManyAppsRet);
					return true;
				}
			}
			int appSelRet = UROPElibJni.AppSel(appIndex);//选择应用
			if (appSelRet != 0) {
				Log.printLog(TAG + "AppSel:" + appSelRet);
				Log.printLog(TAG + "icc error code " + 737);
				Message msg = mHandler.obtainMessage(737);
				mHandler.sendMessage(msg);
				return false;
			}
		} else {
			Log.printLog(TAG + "initTrans:" + initTransRet + "," + "CreateAppLists:" + createAppRet);
			Message msg = mHandler.obtainMessage(738);
			mHandler.sendMessage(msg);
			return false;
		}
		return true;
	}

	/**
	 * Answers message 745. The index is stored before the volatile flag is cleared, so the waiting
	 * thread that sees false also sees the new index. The value goes to AppSel as it is.
	 */
	public void selectAppIndex(int index) {
		selectAppIndex = index;
		waitSelectApp = false;
	}

	/**
	 * Checks the character five places after '=', the first service-code digit in the layout
	 * getMagCardInfo uses; 2 or 6 gives true. For 123=45672 that character is 2, so the result is
	 * true. Empty input or no '=' gives false.
	 */
	public boolean isICCard(String track2) {
		if (TextUtils.isEmpty(track2))
			return false;
		int index = track2.indexOf("=");
		if (index != -1) {
			String icFlag = track2.substring(index + 5, index + 6);
			return icFlag.equals("2") || icFlag.equals("6");
		}
		return false;
	}

}
