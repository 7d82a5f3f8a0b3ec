/*
 * Stand-in for the host SDK's data helper: the game SDK that loads this plug-in can't be had here.
 */
package com.renvanex.ymnsdk.util;

import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;
import com.renvanex.ymnsdk.ymndatalib.YmnDatafunSdk;

public class YmnDataFunUtils {

    private static final YmnDataFunUtils sInstance = new YmnDataFunUtils();

    public static YmnDataFunUtils getInstance() {
        return sInstance;
    }

    /** tells the data SDK which payment plug-in reports */
    public void payInit(YmnPaymentInterface plugin) {
        YmnDatafunSdk.getInstance().setPayPlugin(plugin);
    }
}
