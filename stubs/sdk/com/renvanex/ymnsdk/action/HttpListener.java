/*
 * Stand-in for the host SDK's HTTP callback: the game SDK that loads this plug-in can't be had here.
 */
package com.renvanex.ymnsdk.action;

public interface HttpListener {

    void onComplete(String results);

    void onError(int errorCode, String errorMsg);
}
