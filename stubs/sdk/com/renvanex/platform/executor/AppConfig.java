/*
 * Stand-in for the host SDK's AppConfig: the game SDK that loads this plug-in can't be had here.
 * It holds the game's configuration (one properties resource that the host loads).
 */
package com.renvanex.platform.executor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {

    private static final Properties sConfig = new Properties();

    public static void load(InputStream in) throws IOException {
        sConfig.clear();
        sConfig.load(in);
    }

    public static String get(String key) {
        return sConfig.getProperty(key);
    }

    public static String getSdkAppId() {
        return get("app_id");
    }

    public static String getConfigId() {
        return get("config_id");
    }
}
