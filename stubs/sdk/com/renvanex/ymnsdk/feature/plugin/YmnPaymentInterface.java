/*
 * Stand-in for the host SDK's base class of payment plug-ins: the game SDK that loads this plug-in can't be had here.
 * It keeps the context and the order, hands results to the game's callback and reads the plug-in's parameters
 * ("<plugin name>.<key>") from the game's configuration.
 */
package com.renvanex.ymnsdk.feature.plugin;

import android.app.Activity;
import android.content.Context;

import com.renvanex.platform.executor.AppConfig;

import java.io.IOException;
import java.util.Map;

public abstract class YmnPaymentInterface {

    public interface ResultListener {
        void onResult(int code, String msg);
    }

    private Context mContext;
    private Activity mActivity;
    private Map<String, String> mOrder;
    private ResultListener mResultListener;

    public void setResultListener(ResultListener listener) {
        mResultListener = listener;
    }

    public void onInit(Context context) {
        mContext = context;
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void pay(Map<String, String> order) {
        mOrder = order;
    }

    public String getOrderId() {
        return mOrder == null ? null : mOrder.get("trade_code");
    }

    public void sendResult(int code, String msg) {
        if (mResultListener != null) {
            mResultListener.onResult(code, msg);
        }
    }

    public String getPropertie(String key) throws IOException {
        String value = AppConfig.get(getPluginName() + "." + key);
        if (value == null) {
            throw new IOException("no parameter " + key + " for " + getPluginName());
        }
        return value;
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public abstract String getPluginId();

    public abstract String getPluginName();

    public abstract int getPluginVersion();

    public abstract String getSdkVersion();
}
