package com.renvanex.ymnsdk.googleplay;

import org.json.JSONObject;

/**
 * 服务器请求结果回调
 */
abstract class NetResultCallback {

    /**
     * @param data 服务器返回 code 为 0 的数据
     */
    abstract void onSuccess(JSONObject data);

    /**
     * @param code -1：服务器拒绝；大于 0：未得到结果，可重试
     * @param msg  错误信息
     */
    abstract void onFailure(int code, String msg);
}
