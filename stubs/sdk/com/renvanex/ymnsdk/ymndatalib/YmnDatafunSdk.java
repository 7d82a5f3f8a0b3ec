/*
 * Stand-in for the host's data SDK: the game SDK that loads this plug-in can't be had here.
 * Each pay data point is logged and handed to the host's listener.
 */
package com.renvanex.ymnsdk.ymndatalib;

import android.util.Log;

import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;

public class YmnDatafunSdk {

    public interface PointListener {
        void onPoint(int id, String detail);
    }

    private static final YmnDatafunSdk sInstance = new YmnDatafunSdk();
    private final PayEvent mPayEvent = new PayEvent();
    private YmnPaymentInterface mPlugin;
    private PointListener mListener;

    public static YmnDatafunSdk getInstance() {
        return sInstance;
    }

    public void setPointListener(PointListener listener) {
        mListener = listener;
    }

    public void setPayPlugin(YmnPaymentInterface plugin) {
        mPlugin = plugin;
    }

    public PayEvent getPayEvent() {
        return mPayEvent;
    }

    /** the trace id of the current payment: the reporting plug-in's current order */
    public String getPayTrace() {
        return mPlugin == null || mPlugin.getOrderId() == null ? "" : mPlugin.getOrderId();
    }

    public class PayEvent {

        public void payCustomReturnEvent(int id, String key, int code, String msg, String extra) {
            record(id, key + " | " + code + " | " + msg + " | " + extra);
        }

        public void payCustomCallEvent(int id, String key, String url, String msg) {
            record(id, key + " | " + url + " | " + msg);
        }

        private void record(int id, String detail) {
            String plugin = mPlugin == null ? "" : mPlugin.getPluginName() + " ";
            Log.i("YmnDatafun", plugin + id + " " + detail);
            if (mListener != null) {
                mListener.onPoint(id, detail);
            }
        }
    }
}
