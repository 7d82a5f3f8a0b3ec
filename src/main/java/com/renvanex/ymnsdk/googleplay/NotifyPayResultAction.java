/*
 * Posts an order's purchase to the notify URL as a form body through HttpHelper, then sorts the
 * answer into the two kinds NetResultCallback knows. A JSON answer with code 0 goes to onSuccess.
 * Any other code means the server refused, and gives -1. A body that isn't JSON, or a transport
 * error, gives a positive code, meaning the call may be tried again.
 */
package com.renvanex.ymnsdk.googleplay;

import android.net.Uri;

import com.renvanex.ymnsdk.action.HttpHelper;
import com.renvanex.ymnsdk.action.HttpListener;
import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知服务器支付结果：POST 订单号(order_id)、购买信息(purchase_data)和签名(signature)
 */
class NotifyPayResultAction {

    static void request(YmnPaymentInterface plugin, String orderId, String notifyUrl, JSONObject purchaseData,
                        String signature, final NetResultCallback callback) {
        // Uri.Builder percent-encodes each value, and getEncodedQuery gives
        // "order_id=…&purchase_data=…&signature=…" without a leading "?"; a null order id is sent
        // as an empty value.
        String params = new Uri.Builder()
                .appendQueryParameter("order_id", orderId == null ? "" : orderId)
                .appendQueryParameter("purchase_data", purchaseData.toString())
                .appendQueryParameter("signature", signature)
                .build().getEncodedQuery();
        new HttpHelper(plugin.getContext()).createHttpRequest(notifyUrl, params, new HttpListener() {
            @Override
            public void onComplete(String results) {
                try {
                    JSONObject data = new JSONObject(results);
                    // The default of -1 makes an answer without a code count as a refusal, not as
                    // success.
                    if (data.optInt("code", -1) == 0) {
                        callback.onSuccess(data);
                    } else {
                        callback.onFailure(-1, data.optString("msg"));
                    }
                } catch (JSONException e) {
                    // An unreadable body is put at 1 so it stays retryable, apart from a refusal.
                    callback.onFailure(1, "通知结果解析异常: " + results);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A non-positive transport code, such as the -1 HttpHelper gives when there is no
                // answer, becomes 1, so it never reads as the server's -1 refusal.
                callback.onFailure(errorCode > 0 ? errorCode : 1, errorMsg);
            }
        });
    }
}
