/*
 * Turns a static pay request into a Bundle message, posts it to the handler built by the
 * constructor, and on that handler's thread copies the fields into a Xiaomi MiBuyInfo order
 * object. The constructor must run before payPlatform, because both static fields are only set
 * there.
 */
package com.jalnedex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class PlatformSDK {

    //支付消息的what值
    private static final int COMMAND_PAY = 1001;

    //上下文
    private static Context mContext;

    //消息处理
    private static Handler mHandler;


    public PlatformSDK(Context context) {
        mContext = context;
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // pay later runs on that thread.
        mHandler = new SDKHandler();
    }


    /**
     * 计费接口，将支付请求发送到Handler处理
     *
     * @param oid          订单ID
     * @param pName        计费点名称，同时用作计费点描述
     * @param pDes         计费点参数，仅输出到日志
     * @param cent         计费点金额，单位为分
     * @param productType  计费类型
     */
    public static void payPlatform(String oid, String pName, String pDes, int cent, int productType) {

        Log.e("pay", "goodsParams = " + pDes);
        Log.e("pay", "orderID = " + oid);
        Log.e("pay", "money = " + cent);
        Log.e("pay", "flag = " + productType);
        Log.e("pay", "pName = " + pName);

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("callback", "");
        data.putString("goodsName", pName);
        // The description slot also carries pName; pDes is only written to the log above.
        data.putString("goodsDes", pName);
        data.putInt("goodsPrice", cent);
        data.putString("orderID", oid);
        data.putInt("flag", productType);
        msg.setData(data);
        msg.what = COMMAND_PAY;
        // Throws NullPointerException if no PlatformSDK has been built yet, because mHandler is
        // still null.
        mHandler.sendMessage(msg);
    }


    /**
     * 小米支付逻辑
     *
     * @param orderId      订单ID
     * @param productName  商品名称
     * @param productDesc  商品描述
     * @param productPrice 商品金额，单位为分
     * @param productType  计费类型
     * @param callbackName 回调名
     */
    private void pay(String orderId, String productName, String productDesc, int productPrice, int productType, String callbackName) {

        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(orderId);
        // Appending an empty string gives APP_ID as text.
        miBuyInfo.setCpUserInfo(Common.APP_ID + "");
        // Integer division truncates the cents, so 199 becomes 1.
        miBuyInfo.setAmount(productPrice / 100); //分转换为元
        Log.d("pay", "orderId:" + orderId + ",money:" + productPrice);
    }


    @SuppressLint("HandlerLeak")
    private class SDKHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMMAND_PAY:
                    Bundle data = msg.getData();
                    // The keys read here must match those written in payPlatform.
                    pay(data.getString("orderID"), data.getString("goodsName"),
                            data.getString("goodsDes"), data.getInt("goodsPrice"),
                            data.getInt("flag"),
                            data.getString("callback"));

                default:
                    break;
            }
        }
    }

}
