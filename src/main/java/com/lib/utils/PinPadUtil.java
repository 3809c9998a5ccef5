/*
 * Holds a Handler and Context, opens SEUtil in init and closes it in close, and hands PIN entry
 * requests to SEUtil.getPinBlock.
 */
package com.lib.utils;

import android.content.Context;
import android.device.SEManager;
import android.os.Handler;

public class PinPadUtil {
    protected Handler mHandler = null;
    protected Context mContext = null;

    /**
     * Always returns true.
     */
    public boolean init(Handler handler, Context context) {
        boolean ret = true;
        mHandler = handler;
        mContext = context;
        SEUtil.init();
        return ret;
    }

    public void close() {
        SEUtil.close();
    }

    /*
    * param : cardNo 账号
    * param : mkIndex 主密钥索引
    * param : algMode 加密算法类型
    * param : timeOut 计算pin超时时间
    * param : acceptLength 允许输入的PIN密码长度
    * param : amtAndCard 主屏显示信息
    * param : soundFlag 按键声音
    * param : pedInputListener PED回调
    */
    public boolean startInputPwd(String cardNo, int mkIndex,
            int algMode, long timeOut,
            String acceptLength,
            String amtAndCard, boolean soundFlag, SEManager.PedInputListener pedInputListener) {

        // Needs a non-null cardNo and a positive timeOut, else returns false without calling
        // SEUtil; true means only that the request was passed on.
        if (cardNo != null && timeOut > 0) {
            //直接调用PED 等待输入密码、然后返回结果
            SEUtil.getPinBlock(mkIndex, cardNo, timeOut,
                    pedInputListener, acceptLength, amtAndCard);
            return true;
        } else {
            return false;
        }
    }
}
