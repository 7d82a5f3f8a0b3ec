/*
 * The start: does the game host's part for the plug-in under Robolectric, and no more. It creates an Activity,
 * installs the Play Store stand-in, loads the game's configuration, starts the trade server stand-in, loads the
 * plug-in by its class name and starts it as its @YPlugin says, then runs a steps file, one call a line:
 *   pay {order as JSON} | onResume | <@YFunction name> [{argument as JSON}]
 * printing each result and data point as it comes. Run: mvn -q test -Dtest=HostExample -Dsteps=steps.txt
 */
package com.renvanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.renvanex.platform.executor.AppConfig;
import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.hostaction.YmnURLManagerV2;
import com.renvanex.ymnsdk.ymndatalib.YmnDatafunSdk;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlayStore;
import standin.TradeServer;

/**
 * The public fields are set by start so tests can reach the Activity, the store, the trade server
 * and the plug-in; JUnit makes a new instance per test, but AppConfig and YmnDatafunSdk are static
 * and shared.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Loaded through reflection, so the class needs a public no-argument constructor and must
     * extend YmnPaymentInterface, or the cast fails.
     */
    private static final String PLUGIN = "com.renvanex.ymnsdk.googleplay.GooglePlayInterface";

    /** each result ("result <code> <msg>") and data point ("point <id> <detail>") since the last call */
    public final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
    public Activity mActivity;
    public PlayStore mPlayStore;
    public TradeServer mTradeServer;
    public YmnPaymentInterface mPlugin;

    @Test
    public void run() throws Exception {
        try {
            start(true);
            // The first quiet wait lets init's results print before any step.
            waitFor(null);
            for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
                // Blank lines and lines starting with # are skipped; each step gets its own quiet
                // wait, so its late results print under it.
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    call(line);
                    waitFor(null);
                }
            }
        } finally {
            // In finally, so the trade server stops even when the steps property is missing, a
            // name matches no function or a call throws.
            stop();
        }
    }

    public void start(boolean withPlayStore) throws Exception {
        // setup() takes the Activity through create, start and resume, so onInit gets a live
        // Activity.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        if (withPlayStore) {
            mPlayStore = PlayStore.install(mActivity.getApplication());
        }
        // Loaded first, because the trade host, the public key and the plug-in's own parameters
        // are read from it.
        AppConfig.load(HostExample.class.getResourceAsStream("/ymnsdk.properties"));
        mTradeServer = TradeServer.start(YmnURLManagerV2.getHost("trade"), AppConfig.get("googleplay.base64EncodedPublicKey"));
        // Both listeners are set before onInit, so the init result and early data points reach
        // mEvents.
        YmnDatafunSdk.getInstance().setPointListener((id, detail) -> event("point " + id + " " + detail));

        mPlugin = (YmnPaymentInterface) Class.forName(PLUGIN).getDeclaredConstructor().newInstance();
        mPlugin.setResultListener((code, msg) -> event("result " + code + " " + msg));
        System.out.println("loaded " + mPlugin.getPluginName() + " id " + mPlugin.getPluginId()
                + " version " + mPlugin.getPluginVersion() + " sdk " + mPlugin.getSdkVersion());
        // The plug-in class must carry @YPlugin: getAnnotation gives null otherwise, and this line
        // throws.
        if (mPlugin.getClass().getAnnotation(YPlugin.class).entrance() == YPlugin.Entrance.ACTIVITY) {
            mPlugin.onInit(mActivity);
        }
    }

    public void stop() {
        // Null when start failed before the trade server began.
        if (mTradeServer != null) {
            mTradeServer.stop();
        }
    }

    /** one steps line, called on the plug-in as the host calls it */
    public void call(String line) throws Exception {
        // Clearing here means waitFor sees only what this call caused, so an earlier step's event
        // can't match.
        mEvents.clear();
        // Only the first word is split off: "google_getAllProducts {\"skuArr\": [\"gem_60\"]}"
        // gives the name and {skuArr=["gem_60"]}; with no second part the argument is null, and
        // pay gets null.
        String[] parts = line.trim().split("\\s+", 2);
        LinkedHashMap<String, String> argument = parts.length > 1 ? toMap(new JSONObject(parts[1])) : null;
        if (parts[0].equals("pay")) {
            mPlugin.pay(argument);
        } else if (parts[0].equals("onResume")) {
            mPlugin.onResume();
        } else {
            // Only methods declared on the plug-in's own class are searched, not inherited ones;
            // private ones are made callable, a method with no parameters drops any argument, and
            // the first name match wins.
            for (Method method : mPlugin.getClass().getDeclaredMethods()) {
                YFunction function = method.getAnnotation(YFunction.class);
                if (function != null && function.name().equals(parts[0])) {
                    method.setAccessible(true);
                    if (method.getParameterCount() == 0) {
                        method.invoke(mPlugin);
                    } else {
                        method.invoke(mPlugin, argument);
                    }
                    return;
                }
            }
            // In run this ends the steps file, since the exception leaves the loop.
            throw new IllegalArgumentException("no function " + parts[0]);
        }
    }

    /**
     * Idles the main looper, and lets the Play Store answer its purchase screen, until an event that starts with
     * prefix has come since the last call (then returns it), or with no prefix until the plug-in is quiet for 1 s.
     */
    public String waitFor(String prefix) throws Exception {
        // After 30 s it returns null either way, so a wait for a prefix that never came gives
        // null.
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        int seen = 0;
        while (System.currentTimeMillis() < deadline) {
            // Under Robolectric's paused looper, callbacks posted to the main thread run only when
            // it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (mPlayStore != null) {
                mPlayStore.answerPurchaseScreen(mActivity);
            }
            // Iterating a synchronized list needs its lock held, while listeners may add from
            // other threads.
            synchronized (mEvents) {
                // The search starts at the list's head each time, so two waits for one prefix
                // after a call return the same event.
                for (String event : mEvents) {
                    if (prefix != null && event.startsWith(prefix)) {
                        return event;
                    }
                }
                // Each new event restarts the quiet clock: events at 0.2 s and 0.5 s make a null
                // wait return just after 1.5 s; with none, it returns after about 1 s.
                if (mEvents.size() != seen) {
                    seen = mEvents.size();
                    quietSince = System.currentTimeMillis();
                }
            }
            if (prefix == null && System.currentTimeMillis() - quietSince > 1000) {
                return null;
            }
            // The pause lets HTTP and other background threads get on between idles.
            Thread.sleep(20);
        }
        return null;
    }

    private void event(String event) {
        System.out.println(event);
        mEvents.add(event);
    }

    /**
     * Every value becomes a string: nested arrays and objects give their JSON text, and JSON null
     * gives "null"; for example, {"skuArr": []} gives skuArr=[].
     */
    private static LinkedHashMap<String, String> toMap(JSONObject json) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, String.valueOf(json.opt(key)));
        }
        return map;
    }
}
