/*
 * Stand-in for the host SDK's URL manager: the game SDK that loads this plug-in can't be had here.
 * The base URL of a named service comes from the game's configuration ("host.<name>").
 */
package com.renvanex.ymnsdk.hostaction;

import com.renvanex.platform.executor.AppConfig;

public class YmnURLManagerV2 {

    public static String getHost(String name) {
        return AppConfig.get("host." + name);
    }
}
