/*
 * Drives the Google Play plug-in through HostExample just as a steps file would, calling and then
 * waiting for a result or data-point prefix. It checks those events and what the PlayStore and
 * TradeServer classes recorded. Most tests start with init, which waits for the init result 205. A
 * purchase is paid only after payNext; otherwise the purchase screen ends as a cancel. @After
 * waits for quiet before stopping the trade server.
 */
package com.renvanex.ymnsdk.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import com.renvanex.example.HostExample;
import com.renvanex.platform.executor.AppConfig;
import com.renvanex.ymnsdk.hostaction.YmnURLManagerV2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import standin.TradeServer;

/** Each call of the plug-in, made as the host example makes it; a purchase goes through only where a test pays. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayInterfaceTest {

    /**
     * Appended to the trade host for platform_notify_url; the same path is handed to own() for
     * purchases the store already holds.
     */
    private static final String NOTIFY_PATH = "/v1/notify/googleplayPayNotify";
    /**
     * JUnit makes a new test instance for each test, so each test gets its own Activity, plug-in
     * and servers.
     */
    private final HostExample mHost = new HostExample();

    @After
    public void stop() throws Exception {
        // Lets work that the test didn't wait for finish before the trade server goes away.
        mHost.waitFor(null);
        mHost.stop();
    }

    /**
     * Calls made before 205 behave otherwise, as getAllProductsBeforeInitOrWithoutProducts shows,
     * so most tests wait for it first.
     */
    private void init() throws Exception {
        mHost.start(true);
        assertEquals("result 205 谷歌初始化成功", mHost.waitFor("result 205"));
    }

    /**
     * Builds a steps line such as: pay
     * {"trade_code":"T1","role_id":"r1","client_callback":{"sku":"gem_60","feeType":""},"platform_notify_url":"<trade
     * host>/v1/notify/googleplayPayNotify"}. HostExample.toMap turns client_callback into its JSON
     * text, so the plug-in reads sku and feeType from a string.
     */
    private String pay(String tradeCode, String sku, String feeType) throws Exception {
        JSONObject callback = new JSONObject().put("sku", sku).put("feeType", feeType);
        JSONObject order = new JSONObject().put("trade_code", tradeCode).put("role_id", "r1")
                .put("client_callback", callback).put("platform_notify_url", YmnURLManagerV2.getHost("trade") + NOTIFY_PATH);
        return "pay " + order;
    }

    /**
     * Takes the purchaseToken out of the purchase JSON kept under "json" in the first owned
     * purchase of that type, so one must be owned.
     */
    private String token(String type) throws Exception {
        return new JSONObject(mHost.mPlayStore.owned(type).get(0).getString("json")).getString("purchaseToken");
    }

    // onInit, and the identity that the host reads
    @Test
    public void initConnectsAndGivesIdentity() throws Exception {
        init();
        assertEquals("30016", mHost.mPlugin.getPluginId());
        assertEquals("googleplay", mHost.mPlugin.getPluginName());
        assertEquals(32, mHost.mPlugin.getPluginVersion());
        assertEquals("4.0.0", mHost.mPlugin.getSdkVersion());
    }

    @Test
    public void initWithoutPlayStoreFails() throws Exception {
        // With no PlayStore installed, init is expected to end in 206 and a 21170 point, not 205.
        mHost.start(false);
        assertEquals("result 206 3|Billing service unavailable on device.", mHost.waitFor("result 206"));
        assertNotNull(mHost.waitFor("point 21170 onBillingSetupFinished | 1 | 3|"));
    }

    // google_getInstallReferrer
    @Test
    public void installReferrer() throws Exception {
        init();
        mHost.call("google_getInstallReferrer");
        // The referrer arrives as JSON after the prefix and one space, so cutting the prefix's
        // length leaves parseable text.
        JSONObject referrer = new JSONObject(mHost.waitFor("result 30016001").substring("result 30016001 ".length()));
        assertEquals("utm_source=google-play&utm_medium=organic", referrer.getString("referrerUrl"));
        assertEquals(1765000000, referrer.getLong("referrerClickTime"));
        assertEquals(1765000061, referrer.getLong("appInstallServerTime"));
        assertEquals("1.0.0", referrer.getString("installVersion"));

        // a failed read, and a setup code that the switch has no case for, still answer and end the connection
        mHost.mPlayStore.failReferrer();
        mHost.call("google_getInstallReferrer");
        assertEquals("result 30016002 转换数据时出错", mHost.waitFor("result 30016002"));
        // No bound connection may still belong to the install referrer client after a failed read.
        ShadowApplication app = shadowOf(mHost.mActivity.getApplication());
        for (ServiceConnection connection : app.getBoundServiceConnections()) {
            assertFalse(connection.getClass().getName().startsWith("com.android.installreferrer"));
        }
        // Making bindService throw checks that a setup failure still answers 30016002 instead of
        // hanging.
        app.setThrowInBindService(new SecurityException());
        mHost.call("google_getInstallReferrer");
        assertEquals("result 30016002 4", mHost.waitFor("result 30016002"));
    }

    // google_getAllProducts
    @Test
    public void getAllProductsQueriesOnce() throws Exception {
        init();
        mHost.call("google_getAllProducts {\"skuArr\": [\"gem_60\", \"gem_300\"]}");
        // The first query sends both 21180 and 21190 with code 0 and the sku list.
        assertNotNull(mHost.waitFor("point 21180"));
        assertTrue(mHost.waitFor("point 21190").contains("| 0 | [\"gem_60\",\"gem_300\"] |"));
        // A second query, even with another list, only gets the repeat point, so products are
        // queried once.
        mHost.call("google_getAllProducts {\"skuArr\": [\"gem_60\"]}");
        assertTrue(mHost.waitFor("point 21190").startsWith("point 21190 重复调用获取商品方法"));
    }

    @Test
    public void getAllProductsBeforeInitOrWithoutProducts() throws Exception {
        mHost.start(true);
        // Nothing has idled the main looper since start, so init is still unfinished here, and its
        // 205 comes after this call has cleared the events.
        mHost.call("google_getAllProducts {\"skuArr\": [\"gem_60\"]}");
        assertTrue(mHost.waitFor("point 21190").startsWith("point 21190 谷歌服务未初始化"));
        assertNotNull(mHost.waitFor("result 205"));
        // An empty list is refused as invalid data, and a list with no known sku as zero products;
        // both are code 201 points.
        mHost.call("google_getAllProducts {\"skuArr\": []}");
        assertTrue(mHost.waitFor("point 21190").contains("| 201 | 传递的数据无效 |"));
        mHost.call("google_getAllProducts {\"skuArr\": [\"gem_unknown\"]}");
        assertTrue(mHost.waitFor("point 21190").contains("| 201 | 获取的商品个数为0 |"));
    }

    // pay
    @Test
    public void payOpensPurchaseScreenUnpaid() throws Exception {
        init();
        // Without payNext the purchase screen is launched (20120 with 0) but answered as a cancel,
        // so 202 follows and nothing is owned.
        mHost.call(pay("T1", "gem_60", ""));
        assertTrue(mHost.waitFor("point 20120").startsWith("point 20120 T1 | 0 |"));
        assertEquals("result 202 用户取消", mHost.waitFor("result 202"));
        assertTrue(mHost.mPlayStore.owned("inapp").isEmpty());
    }

    @Test
    public void payRefusesBadOrders() throws Exception {
        init();
        // client_callback as an empty string is refused before any store call.
        mHost.call("pay {\"trade_code\": \"T2\", \"client_callback\": \"\"}");
        assertEquals("result 201 支付失败数据非法（client callback is null）", mHost.waitFor("result 201"));
        mHost.call(pay("T3", "gem_unknown", ""));
        assertEquals("result 201 请求商品时未查询到商品", mHost.waitFor("result 201"));
    }

    // the purchase result, onPurchasesUpdated
    @Test
    public void paidPurchaseIsReportedAndConsumed() throws Exception {
        init();
        // payNext(0) makes the next purchase screen pay; mOrders maps each purchase token to the
        // order id the trade server received.
        mHost.mPlayStore.payNext(0);
        mHost.call(pay("T4", "gem_60", ""));
        assertEquals("result 200 pay success", mHost.waitFor("result 200"));
        assertTrue(mHost.mTradeServer.mOrders.containsValue("T4"));
        // Consuming comes after result 200, so the test waits for quiet before checking that
        // nothing is owned.
        mHost.waitFor(null);
        assertTrue(mHost.mPlayStore.owned("inapp").isEmpty());
    }

    @Test
    public void paidSubscriptionIsAcknowledged() throws Exception {
        init();
        mHost.mPlayStore.payNext(0);
        // feeType "2" with vip_month goes the subscription way: 200, then 208 with the sku, and
        // the stored purchase JSON turns acknowledged.
        mHost.call(pay("T5", "vip_month", "2"));
        assertEquals("result 200 pay success", mHost.waitFor("result 200"));
        assertEquals("result 208 vip_month", mHost.waitFor("result 208"));
        assertTrue(mHost.mPlayStore.owned("subs").get(0).getString("json").contains("\"acknowledged\":true"));
    }

    @Test
    public void refusedPurchaseIsStillConsumed() throws Exception {
        init();
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        mHost.mTradeServer.stop();
        // The trade server now checks with a new key pair's public key, so the Play Store's
        // signature fails there and comes back as the server's refusal, -1.
        mHost.mTradeServer = TradeServer.start(YmnURLManagerV2.getHost("trade"), Base64.getEncoder().encodeToString(other.getPublic().getEncoded()));
        mHost.mPlayStore.payNext(0);
        mHost.call(pay("T6", "gem_60", ""));
        assertEquals("result 201 notify pay result failure, -1 | 签名校验失败", mHost.waitFor("result 201"));
        // Even a refused purchase is consumed once things go quiet.
        mHost.waitFor(null);
        assertTrue(mHost.mPlayStore.owned("inapp").isEmpty());
    }

    @Test
    public void pendingPurchaseGives207() throws Exception {
        init();
        mHost.mPlayStore.payNext(4);
        mHost.call(pay("T7", "gem_60", ""));
        assertEquals("result 207 Pending", mHost.waitFor("result 207"));
    }

    @Test
    public void serverDownIsTriedFourTimesThenRecovered() throws Exception {
        init();
        // With the server down, each notify gets no answer: HttpHelper's -1 becomes 1 in
        // NotifyPayResultAction, so the failure is retryable.
        mHost.mTradeServer.stop();
        mHost.mPlayStore.payNext(0);
        mHost.call(pay("T8", "gem_60", ""));
        String failure = mHost.waitFor("result 201");
        assertTrue(failure.startsWith("result 201 notify pay result failure, 1 |"));
        // Only the events before the failure are counted; four 20140 points for T8 come before
        // 201.
        List<String> before = new ArrayList<>(mHost.mEvents.subList(0, mHost.mEvents.indexOf(failure)));
        assertEquals(4, before.stream().filter(event -> event.startsWith("point 20140 T8")).count());
        // No new call is made, so events keep collecting, and the plug-in's own later retry must
        // reach the restarted server and give 200.
        mHost.mTradeServer = TradeServer.start(YmnURLManagerV2.getHost("trade"), AppConfig.get("googleplay.base64EncodedPublicKey"));
        assertEquals("result 200 pay success", mHost.waitFor("result 200"));
    }

    // enterGame: missed-order recovery
    @Test
    public void enterGameReportsOwnedPurchaseWithOrderId() throws Exception {
        init();
        // A purchase already owned with order T9 and the notify path is reported on enterGame
        // under T9, recorded for its token, then consumed.
        mHost.mPlayStore.own("gem_60", "inapp", "T9", NOTIFY_PATH);
        String token = token("inapp");
        mHost.call("enterGame");
        assertTrue(mHost.waitFor("point 21120").startsWith("point 21120 T9 | 0 | gem_60"));
        assertEquals("result 200 pay success", mHost.waitFor("result 200"));
        assertEquals("T9", mHost.mTradeServer.mOrders.get(token));
        mHost.waitFor(null);
        assertTrue(mHost.mPlayStore.owned("inapp").isEmpty());
    }

    @Test
    public void enterGameLooksUpProductWithoutOrderId() throws Exception {
        init();
        // Owned with no order id, the purchase is answered with 208 and the product's details as a
        // map.
        mHost.mPlayStore.own("gem_300", "inapp", null, null);
        mHost.call("enterGame");
        assertEquals("result 208 {product_price=4.99, product_id=gem_300, product_name=300 宝石}", mHost.waitFor("result 208"));
    }

    @Test
    public void enterGameChecksOwnedSubscription() throws Exception {
        init();
        // An owned subscription gives 30016 and 208 with its sku, and its token reaches the trade
        // server.
        mHost.mPlayStore.own("vip_month", "subs", null, null);
        mHost.call("enterGame");
        assertEquals("result 30016 vip_month", mHost.waitFor("result 30016"));
        assertEquals("result 208 vip_month", mHost.waitFor("result 208"));
        assertTrue(mHost.mTradeServer.mOrders.containsKey(token("subs")));
    }

    // consumeAsync
    @Test
    public void consumeAsyncConsumesRecoveredPurchases() throws Exception {
        init();
        mHost.mPlayStore.own("gem_300", "inapp", null, null);
        mHost.call("enterGame");
        assertNotNull(mHost.waitFor("result 208"));
        // Here consumeAsync is what empties the owned in-app purchases after recovery.
        mHost.call("consumeAsync");
        mHost.waitFor(null);
        assertTrue(mHost.mPlayStore.owned("inapp").isEmpty());
    }

    // paying again for a recovered product
    @Test
    public void payForRecoveredProductReportsKeptPurchase() throws Exception {
        init();
        mHost.mPlayStore.own("gem_300", "inapp", null, null);
        String token = token("inapp");
        mHost.call("enterGame");
        assertNotNull(mHost.waitFor("result 208"));
        // Paying again for a kept product reports 21120 with 201, then 200, and the old token is
        // recorded under the new order T10.
        mHost.call(pay("T10", "gem_300", ""));
        assertTrue(mHost.waitFor("point 21120").startsWith("point 21120 T10 | 201 |"));
        assertEquals("result 200 pay success", mHost.waitFor("result 200"));
        assertEquals("T10", mHost.mTradeServer.mOrders.get(token));
    }

    // onResume
    @Test
    public void onResumeReconnectsAfterDrop() throws Exception {
        init();
        // Counts bound connections first, so the check below needs exactly one new binding from
        // onResume after the drop.
        int bound = shadowOf(mHost.mActivity.getApplication()).getBoundServiceConnections().size();
        mHost.mPlayStore.drop();
        assertTrue(mHost.waitFor("point 21160").contains("长时间后台断开连接"));
        mHost.call("onResume");
        mHost.waitFor(null);
        assertEquals(bound + 1, shadowOf(mHost.mActivity.getApplication()).getBoundServiceConnections().size());
    }

    // the signature check of a purchase result
    @Test
    public void verifyPurchaseChecksSignature() throws Exception {
        // Signs with a fresh key pair; java.util.Base64's standard encoder output is what
        // android.util.Base64.DEFAULT decodes.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("{\"productId\":\"gem_60\"}".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        assertTrue(Security.verifyPurchase(key, "{\"productId\":\"gem_60\"}", signature));
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"gem_300\"}", signature));
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"gem_60\"}", ""));
        // A key string that yields no RSA public key throws IOException, unlike a bad signature,
        // which only gives false.
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", "{}", signature));
    }
}
