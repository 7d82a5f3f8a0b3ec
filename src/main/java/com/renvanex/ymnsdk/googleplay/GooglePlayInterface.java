/*
 * Connects a game to Google Play Billing as a payment plugin. onInit builds a BillingClient that
 * reports to this object and connects. pay then reads the SKU from the order's client_callback
 * JSON, reuses cached or freshly queried SkuDetails, and launches the purchase flow. Purchases
 * arrive in onPurchasesUpdated, are posted to a server by notifyPayResult, and are then consumed
 * or acknowledged. enterGame and queryPurchases look for purchases Play still holds and re-deliver
 * them, with mIsPaying, mIsRePaying, mPurchaseInfo and mSubSkuMap carrying state across these
 * asynchronous callbacks. Outcomes reach the host through sendResult codes and pay-event records.
 */
package com.renvanex.ymnsdk.googleplay;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.renvanex.platform.executor.AppConfig;
import com.renvanex.ymnsdk.action.HttpHelper;
import com.renvanex.ymnsdk.action.HttpListener;
import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.hostaction.YmnURLManagerV2;
import com.renvanex.ymnsdk.util.Logger;
import com.renvanex.ymnsdk.util.YmnDataFunUtils;
import com.renvanex.ymnsdk.ymndatalib.YmnDatafunSdk;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being its own PurchasesUpdatedListener means every purchase result from the billing flow,
 * including ones finished after a reconnect, lands in onPurchasesUpdated on this instance.
 */
@YPlugin(
        entrance = YPlugin.Entrance.ACTIVITY,
        strategy = YPlugin.Policy.FORCE
)
public class GooglePlayInterface extends YmnPaymentInterface implements PurchasesUpdatedListener {

    private final static String TAG = "googleplay";
    /**
     * Serves two roles: the result code sent when an owned subscription is found, and the plugin
     * id that getPluginId returns as the string "30016".
     */
    private final static int GOOGLEPLAY_OWNED_SUB_SKU = 30016;
    /**
     * Result code sent once a leftover purchase has been matched to product data and is ready to
     * be re-delivered through pay.
     */
    private final static int GOOGLEPLAY_AUTOMATIC_ORDER = 208;
    /**
     * Key of the SKU inside the order's client_callback JSON.
     */
    private final static String KEY_SKU = "sku";
    private final static String KEY_EXTRA = "extra";
    private final static int RC_REQUEST = 10001;
    /**
     * Becomes true only after the first successful connection made in onInit. It gates
     * getAllProducts and enterGame and decides whether a disconnect counts as an init failure.
     */
    private boolean mIsInit;
    /**
     * True from pay until a terminal result. While it is set, connection failures and disconnects
     * are recorded against the current order rather than as init problems.
     */
    private boolean mIsPaying;
    /**
     * Set when a leftover purchase has been found. Together with mPurchaseInfo it makes pay
     * re-deliver that purchase instead of starting a new one for the same SKU.
     */
    private boolean mIsRePaying;
    /**
     * Tracks the billing connection so executeServiceRequest and onResume can skip reconnecting
     * when it is still up.
     */
    private boolean mIsServiceConnected;
    private BillingClient billingClient;
    /**
     * The last order passed to pay. notifyPayResult reads trade_code from it, and both notify-URL
     * helpers read platform_notify_url from it.
     */
    private Map<String, String> orderInfo;
    private Gson mGson = new Gson();
    private String notify_url ="";
    /**
     * Set by pay when the order is a subscription. onPurchasesUpdated uses it to choose between
     * consuming and acknowledging.
     */
    private boolean mIsSub;
    /**
     * Role id of the last order, passed to the checkfeecode lookup in getProductInfo.
     */
    private String roleID;
    /**
     * Owned subscription purchases keyed by their first SKU, filled by queryPurchases. pay treats
     * a SKU found here as already subscribed and re-notifies instead of buying.
     */
    private HashMap<String, Purchase> mSubSkuMap = new HashMap<>();
    /**
     * Latest non-empty purchase query result for each SKU type. consumeAsync consumes the INAPP
     * entry.
     */
    private HashMap<String, List<Purchase>> mMissedPurchase = new HashMap<>();
    /**
     * The leftover purchase waiting to be re-delivered. It is cleared once a notify succeeds or is
     * rejected.
     */
    private Purchase mPurchaseInfo;
    /**
     * Product fields (price, id, name) fetched for a leftover purchase. It is reset to null on
     * lookup errors and when no leftovers exist.
     */
    private LinkedHashMap<String, String> missProduct;
    /**
     * SkuDetails cache keyed by SKU. It is filled by getAllProducts and launchBillingFlow and read
     * by pay so a repeat purchase skips the query.
     */
    private HashMap<String, SkuDetails> mProducts = new HashMap<>();
    /**
     * Retry budget for notifyPayResult. Starting at 3, a failure with a positive code recurses
     * with 2, 1 and then 0, so up to four requests are made before giving up.
     */
    private static int MAX_NOTIFY_COUNT = 3;

    @Override
    public void onInit(Context context) {
        // The base class runs first so getActivity and getOrderId are available to the billing
        // setup below.
        super.onInit(context);

        // Only an Activity context builds a client. Otherwise billingClient stays null, and
        // onResume and getAllProducts skip their billing work.
        if (context instanceof Activity) {
            // enablePendingPurchases lets pending purchases reach onPurchasesUpdated with the
            // PENDING state, which is handled there with result 207.
            billingClient = BillingClient.newBuilder(getActivity())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            // Registers this plugin with the data-fun utility before connecting, so pay events
            // emitted during setup have a payment context.
            YmnDataFunUtils.getInstance().payInit(this);
            // The success runnable runs only when setup returns OK. Failures are reported by
            // startServiceConnection's listener, and in that case mIsInit stays false.
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    mIsInit = true;
                    sendResult(205, "谷歌初始化成功");
                }
            });
        }
    }

    /**
     * Asks the Play install referrer service for install attribution. It reports the fields as
     * JSON with code 30016001, or a reason with code 30016002. Every branch ends the connection.
     */
    @YFunction(name = "google_getInstallReferrer")
    private void getInstallReferrer() {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(getActivity()).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            // Can throw RemoteException if the service call fails. That case is
                            // caught below and reported as a conversion error.
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            // Null referrer and install-version strings become "" so the JSON
                            // always holds strings for these keys.
                            String referrerUrl = "";
                            if(response.getInstallReferrer()!=null){
                                referrerUrl = response.getInstallReferrer();
                            }
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                            long referrerClickServerTime = response.getReferrerClickTimestampServerSeconds();
                            long appInstallServerTime = response.getInstallBeginTimestampServerSeconds();
                            String installVersion = "";
                            if(response.getInstallVersion()!=null){
                                installVersion = response.getInstallVersion();
                            }

                            // LinkedHashMap keeps the keys in insertion order, so the JSON fields
                            // come out in the order listed.
                            Map<String, Object> data = new LinkedHashMap<>();
                            data.put("referrerClickTime",referrerClickTime);
                            data.put("appInstallTime",appInstallTime);
                            data.put("instantExperienceLaunched",instantExperienceLaunched);
                            data.put("referrerClickServerTime",referrerClickServerTime);
                            data.put("appInstallServerTime",appInstallServerTime);
                            data.put("installVersion",installVersion);
                            data.put("referrerUrl",referrerUrl);

                            Gson gson = new GsonBuilder().disableHtmlEscaping().create();

                            sendResult(30016001, gson.toJson(data));

                            referrerClient.endConnection();
                        } catch (RemoteException e) {
                            sendResult(30016002,"转换数据时出错");
                            referrerClient.endConnection();
                            e.printStackTrace();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        sendResult(30016002,"FEATURE_NOT_SUPPORTED");
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        sendResult(30016002,"SERVICE_UNAVAILABLE");
                        referrerClient.endConnection();
                        break;
                    default:
                        // Any other response code is sent as its number so the host still gets a
                        // 30016002 result.
                        sendResult(30016002,String.valueOf(responseCode));
                        referrerClient.endConnection();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // On disconnect the whole lookup starts again with a new client.
                getInstallReferrer();
            }
        });
    }

    /**
     * Prefetches SkuDetails for a list of in-app SKUs so later pay calls can launch without a
     * query. It runs only once per instance, and every outcome is recorded as event 21190.
     */
    @YFunction(name = "google_getAllProducts")
    private void getAllProducts(LinkedHashMap item){
        if(billingClient!=null && mIsInit){
            // Any cached product means an earlier call already succeeded, so a repeat call only
            // records the duplicate and returns.
            if(mProducts!=null && mProducts.size()>0){
                Log.e("googleplay","重复调用获取商品方法");
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190,"重复调用获取商品方法"+System.currentTimeMillis(), 201,"重复调用获取商品方法",String.valueOf(System.currentTimeMillis()));
                return;
            }

           // The skuArr value is turned to text and parsed as a JSON list. A missing key gives
           // "null", which parses to null and falls into the invalid-data branch.
           List<String> skuList = mGson.fromJson(String.valueOf(item.get("skuArr")),List.class);
            // start_time lets the result events report elapsed milliseconds; for example, a
            // response 350 ms later records "350".
            long start_time = System.currentTimeMillis();
            if(skuList!=null && skuList.size()>0){
                // 向goolgle请求商品信息
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                // The type is fixed to INAPP, so subscription SKUs are never cached by this
                // method.
                builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();

                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21180, "开始获取商品信息———" + start_time, 0, mGson.toJson(item),String.valueOf(start_time));

                billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                       int code = billingResult.getResponseCode();
                        if(code==BillingClient.BillingResponseCode.OK){
                            // An OK response with no details is treated as failure, for example
                            // when none of the requested SKUs exist in the store.
                            if(list!=null && list.size()>0){
                                ArrayList<String> data = new ArrayList<>();
                                for (SkuDetails details : list) {
                                    // Each detail is cached under its SKU, and the SKU list is
                                    // recorded in the success event.
                                    mProducts.put(details.getSku(), details);
                                    data.add(details.getSku());
                                }
                                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190,"成功获取商品信息———"+System.currentTimeMillis(), 0, mGson.toJson(data),String.valueOf(System.currentTimeMillis() - start_time));
                            }else {
                                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190,"获取商品信息失败———" + System.currentTimeMillis(), 201, "获取的商品个数为0",String.valueOf(System.currentTimeMillis() - start_time));
                            }
                        }else {
                            Log.e("googleplay","获取商品信息失败---" + billingResult.getResponseCode() + "|" + billingResult.getDebugMessage());
                            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190,"获取商品信息失败———"+System.currentTimeMillis(), 201, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage(),String.valueOf(System.currentTimeMillis() - start_time));
                        }
                    }
                });
            }else {
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190,"获取商品信息失败———"+System.currentTimeMillis(), 201, "传递的数据无效",String.valueOf(System.currentTimeMillis() - start_time));
                Log.e("googleplay","传递的数据无效");
            }
        }else {
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21190,"谷歌服务未初始化"+System.currentTimeMillis(), 201,"谷歌服务未初始化",String.valueOf(System.currentTimeMillis()));
        }

    }

    @Override
    public void pay(final Map<String, String> order) {
        // The base class handles the order first; getOrderId below reflects the order it received.
        super.pay(order);
        roleID = order.get("role_id");
        String callback = order.get("client_callback");
        // client_callback carries the SKU and fee type. Without it nothing can be bought, so the
        // payment fails before any state changes.
        if (TextUtils.isEmpty(callback)) {
            sendResult(201, "支付失败数据非法（client callback is null）");
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,getOrderId(), 201,mGson.toJson(order)+"---支付失败数据非法（client callback is null）","支付时数据检查");
            return;
        }

        // Order state is stored before parsing so that the notify-URL helpers and notifyPayResult
        // see this order, even on the re-delivery paths that return early.
        orderInfo = order;
        mIsPaying = true;
        mIsSub = false;
        notify_url = order.get("platform_notify_url");
        try {
            JSONObject callbackJson = new JSONObject(callback);
            // optString returns "" for a missing key, so finalSku is "" rather than null when the
            // callback has no sku.
            final String finalSku = callbackJson.optString(KEY_SKU)!=null?callbackJson.optString(KEY_SKU):"";
            // A leftover purchase of the same SKU is sent to the server instead of starting a new
            // purchase. The check compares only the purchase's first SKU.
            if(mIsRePaying && mPurchaseInfo!=null && finalSku.equals(mPurchaseInfo.getSkus().get(0))){
                notifyPayResult(BillingClient.SkuType.INAPP, mPurchaseInfo,MAX_NOTIFY_COUNT);
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21120, getOrderId(), 201, mGson.toJson(order),"相同计费点支付前补单"); // 上传数据点
                return;
            }
            List<String> skuList = new ArrayList<>();
            skuList.add(finalSku);

            // Only feeType "2" selects SUBS; any other or missing value selects INAPP. For
            // example, {"sku":"a","feeType":"2"} becomes a subscription order.
            final String feeType = callbackJson.optString("feeType")!=null && !TextUtils.isEmpty(callbackJson.optString("feeType"))
                    && callbackJson.optString("feeType").equals("2")?BillingClient.SkuType.SUBS:BillingClient.SkuType.INAPP;

            if (feeType.equals(BillingClient.SkuType.SUBS)) {
                mIsSub = true;
                // The feature check calls billingClient directly, so it depends on a connection
                // made earlier.
                if (!areSubscriptionsSupported()) {
                    mIsPaying = false;
                    sendResult(201, "不支持订阅类型");
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, mGson.toJson(order),"不支持订阅");
                    return;
                }else {
                    // The SKU is an owned subscription found by queryPurchases. The order's
                    // trade_code goes in as payWay, which is not "inapp", so a successful notify
                    // acknowledges rather than consumes.
                    if(isAutoSubs(finalSku)){
                        notifyPayResult(order.get("trade_code"), mSubSkuMap.get(finalSku), MAX_NOTIFY_COUNT);
                        return;
                    }
                }
            }

            // A new connection is started for each purchase, and the rest of the flow runs only in
            // its success callback.
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    String notifyString = "";
                    try {
                        notifyString = new URL(order.get("platform_notify_url")).getPath(); // 获取通知地址
                    } catch (MalformedURLException e) {
                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201,mGson.toJson(order),"获取通知地址解析异常");
                        e.printStackTrace();
                    }
                    // A cached SkuDetails skips the network query.
                    if(mProducts!=null && mProducts.get(finalSku)!=null){
                        launchBillingFlow(finalSku,notifyString,order,mProducts.get(finalSku));
                    }else {
                        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                        builder.setSkusList(skuList).setType(feeType).build();
                        // Copied into a final local because the anonymous listener below can only
                        // capture effectively final variables.
                        final String finalNotifyString = notifyString;
                        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsListResult) {
                                int responseCode = billingResult.getResponseCode();
                                String debugMessage = billingResult.getDebugMessage();
                                switch (responseCode) {
                                    case BillingClient.BillingResponseCode.OK:
                                        // Exactly one detail launches the flow, none fails the
                                        // order, and more than one only records an event.
                                        if (skuDetailsListResult.size() == 1) {
                                            final SkuDetails skuDetails = skuDetailsListResult.get(0);
                                            launchBillingFlow(finalSku,finalNotifyString,order,skuDetails);
                                        } else if (skuDetailsListResult.size() == 0) {
                                            mIsPaying = false;
                                            sendResult(201, "请求商品时未查询到商品");
                                            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,getOrderId(), 201,mGson.toJson(order),"请求商品时未查询到商品");
                                        } else {
                                            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, mGson.toJson(order),"请求到多个商品"); // 上传数据点
                                        }
                                        break;
                                    // Cancellation during the product query gets 202, the same
                                    // code used when the user cancels the purchase sheet.
                                    case BillingClient.BillingResponseCode.USER_CANCELED:
                                        mIsPaying = false;
                                        sendResult(202, "请求商品时取消");
                                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 202, mGson.toJson(order),"请求商品时取消"+"__"+responseCode+"____"+debugMessage);
                                        break;
                                    default:
                                        mIsPaying = false;
                                        sendResult(201, responseCode + "|" + debugMessage);
                                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, mGson.toJson(order),"请求商品时出现问题"+"__"+responseCode+"____"+debugMessage);
                                }
                            }
                        });
                    }
                }
            });
        } catch (JSONException e) {
            mIsPaying = false;
            sendResult(201, e.getLocalizedMessage());
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,getOrderId(), 201, e.getLocalizedMessage(),"支付时解析异常");
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null purchase list with OK falls through to the generic error branch.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {
                // The account id was set to getOrderId in launchBillingFlow, which ties a purchase
                // to its order. If it is empty, the current order id is used.
                String orderid = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                if (TextUtils.isEmpty(orderid)){
                    orderid = getOrderId();
                }
                // Checks the signature against the configured public key and records an event if
                // it does not match.
                handlePurchase(purchase);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The type is decided by the mode of the last pay call, not by the purchase
                    // itself.
                    final String notifyPayWay = mIsSub?BillingClient.SkuType.SUBS:BillingClient.SkuType.INAPP;

                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, orderid, 0, purchase.getSkus().get(0),"google支付成功");

                    // Only PURCHASED purchases reach the server. PENDING ones end the payment with
                    // 207 and are picked up later by queryPurchases.
                    notifyPayResult(notifyPayWay,  purchase, MAX_NOTIFY_COUNT);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    mIsPaying = false;
                    sendResult(207, "Pending");
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, orderid, 207, purchase.getSkus().get(0),"google支付其他状态---PENDING");
                } else {
                    mIsPaying = false;
                    sendResult(201, "UNSPECIFIED");
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, orderid, 201, purchase.getSkus().get(0),"google支付其他状态---UNSPECIFIED_STATE"+ purchase.getPurchaseState());
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            mIsPaying = false;
            Log.e(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping" + getOrderId());
            sendResult(202, "用户取消");
            // After a cancel, the leftover scan runs so any earlier unfinished purchase is
            // re-delivered.
            enterGame();
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 202, billingResult.getDebugMessage(),"用户取消");
        } else {
            mIsPaying = false;
            String message = billingResult.getDebugMessage();
            // This switch only picks a readable label for the log and event. The host always gets
            // the raw code and debug message.
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    message = "SERVICE_TIMEOUT";
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    message = "FEATURE_NOT_SUPPORTED";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    message = "SERVICE_DISCONNECTED";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    message = "SERVICE_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    message = "BILLING_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    message = "ITEM_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    message = "DEVELOPER_ERROR";
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    message = "ERROR";
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    message = "ITEM_ALREADY_OWNED";
                    // Play already holds an unconsumed purchase of this item, so enterGame is
                    // called to find it and re-deliver it.
                    enterGame();
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    message = "ITEM_NOT_OWNED";
                    break;
            }
            Log.e(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode() + "Message__" + message + getOrderId());
            sendResult(201, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage());
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130, getOrderId(), 201, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage(),"支付异常"+message);
        }
    }

    private void launchBillingFlow(final String fee_code,final String notifyPayString,Map<String, String> order, SkuDetails skuDetails){
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(getOrderId())
                .setObfuscatedProfileId(notifyPayString)//这是添加到google后台的数据
                .build();

        try {
            if (this.billingClient.isReady()) {
                BillingResult billingResult = billingClient.launchBillingFlow(getActivity(), flowParams);
                // Details fetched by pay's query are cached so a later pay for this SKU skips the
                // query.
                if(mProducts!=null && mProducts.get(fee_code)==null){
                    mProducts.put(fee_code,skuDetails);
                }
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                // A non-OK launch result is only recorded here; it does not reset mIsPaying or
                // call sendResult.
                if(responseCode != BillingClient.BillingResponseCode.OK){
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,getOrderId(), 201,responseCode+"___"+debugMessage,"唤起谷歌支付界面失败");
                }else {
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20120,getOrderId(), 0,mGson.toJson(order),"开始唤起谷歌支付界面");
                }
            } else {
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,getOrderId(), 201,"billingClient未准备好","唤起谷歌支付界面失败");
            }
        } catch ( Exception e) {
            mIsPaying = false;
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,getOrderId(), 201,e.getLocalizedMessage(),"唤起谷歌支付界面异常");
        }
    }

    /**
     * Uses the live client, so it requires billingClient to be built and connected.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Scans Play for unfinished purchases. In-app purchases are checked first. Subscriptions are
     * queried only when no in-app purchase is held. At most one purchase is handled per scan,
     * because each handled case returns.
     */
    public void queryPurchases(MissedOrdersListener missedOrdersListener) {
        // Runs right away when connected; otherwise it connects first and runs in the success
        // callback.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, final List<Purchase> purchasesList) {
                        if (purchasesList.size() > 0) {
                            // Stored so consumeAsync can later consume every in-app purchase from
                            // this result.
                            mMissedPurchase.put(BillingClient.SkuType.INAPP, purchasesList);
                            for (int i = 0; i < purchasesList.size(); i++) {
                                // Called with true once for each purchase visited before a
                                // PURCHASED one ends the loop, so the listener can fire several
                                // times per scan.
                                missedOrdersListener.MissedOrders(true);
                                final Purchase purchase = purchasesList.get(i);
                                String orderid = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                                if (TextUtils.isEmpty(orderid)) {
                                    // The SKU stands in as the id in events when the purchase
                                    // carries no order id.
                                    orderid = purchase.getSkus().get(0);
                                }

                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // A purchase that has an order id can be notified right away.
                                    // One without an id cannot be matched to an order, so its
                                    // product is looked up and kept in mPurchaseInfo until pay
                                    // re-delivers it.
                                    if(purchase.getAccountIdentifiers().getObfuscatedAccountId()!=null && !purchase.getAccountIdentifiers().getObfuscatedAccountId().isEmpty()){
                                        notifyPayResult(BillingClient.SkuType.INAPP, purchase, MAX_NOTIFY_COUNT);
                                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21120,orderid, 0, purchase.getSkus().get(0),"检查消耗型漏单"+ (purchasesList.size()));
                                        return;
                                    }else {
                                        mPurchaseInfo = purchase;
                                        getProductInfo(purchase,0);
                                        return;
                                    }
                                }
                            }
                        } else {
                            if(areSubscriptionsSupported()) {
                                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                                        if (purchasesList.size() > 0) {
                                            mMissedPurchase.put(BillingClient.SkuType.SUBS, purchasesList);
                                            for (int i = 0; i < purchasesList.size(); i++) {
                                                Purchase purchase = purchasesList.get(i);
                                                String orderid = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                                                if (TextUtils.isEmpty(orderid)) {
                                                    orderid = purchase.getSkus().get(0);
                                                }
                                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                    // Recording the subscription lets pay detect it by
                                                    // SKU. The host also gets the SKU under
                                                    // GOOGLEPLAY_OWNED_SUB_SKU, and the server is asked
                                                    // whether it should be re-delivered.
                                                    mSubSkuMap.put(purchase.getSkus().get(0),purchase);
                                                    sendResult(GOOGLEPLAY_OWNED_SUB_SKU, purchase.getSkus().get(0));
                                                    checkSubOrder(purchase, MAX_NOTIFY_COUNT,missedOrdersListener);
                                                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21120,orderid, 0, purchase.getSkus().get(0),"检查订阅型漏单"+ (purchasesList.size()));
                                                    return;
                                                }
                                            }
                                        } else {
                                            // No purchases of either type were found, so the
                                            // leftover product info is cleared and the listener
                                            // gets false.
                                            missProduct = null;
                                            missedOrdersListener.MissedOrders(false);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the trade server for product data on the purchase's SKU at mIndex. On success it marks
     * the purchase for re-delivery and sends the data with GOOGLEPLAY_AUTOMATIC_ORDER; on error it
     * clears missProduct.
     */
    public void getProductInfo(Purchase purchase,int mIndex){
        final HttpHelper mHttpHelper = new HttpHelper(getContext());

        final String sku  = purchase.getSkus().get(mIndex);
        // Parameters are appended without URL encoding, so values are sent exactly as held. roleID
        // comes from the last pay call and is "null" before any pay.
        String url = YmnURLManagerV2.getHost("trade") + "/v2/checkfeecode?fee_code=" + sku + "&app_id=" + AppConfig.getSdkAppId()
                +"&package_id="+AppConfig.getConfigId()+"&platform_id=" + getPluginId() +"&role_id="+roleID +"&trace=" + YmnDatafunSdk.getInstance().getPayTrace();

        mHttpHelper.setMethod(1);
        mHttpHelper.createHttpRequest(url, "", new HttpListener() {
            @Override
            public void onComplete(String results) {
                Log.e(TAG, "onComplete");
                LinkedHashMap<String, String> _data = new LinkedHashMap<>();
                // Line breaks are stripped before the body is parsed into a flat map of its
                // top-level keys.
                Map<String,Object> info = getMap(results.replaceAll("\\n",""));
                if(info.get("product_price")!=null) {
                    // The price is divided by 100; for example, product_price 499 becomes "4.99".
                    String price = String.valueOf(Double.parseDouble(info.get("product_price").toString()) / 100);
                    _data.put("product_price", price);
                }
                // product_id must be present. product_price and product_name are optional.
                _data.put("product_id", info.get("product_id").toString());
                if(info.get("product_name")!=null) {
                    _data.put("product_name", info.get("product_name").toString());
                }

                // Together with mPurchaseInfo, set by the caller, this lets the next pay for this
                // SKU re-deliver the purchase.
                mIsRePaying = true;
                missProduct = _data;
                // The map's toString is sent, giving text like "{product_price=4.99,
                // product_id=p1}" rather than JSON.
                sendResult(GOOGLEPLAY_AUTOMATIC_ORDER,_data.toString());
                YmnDatafunSdk.getInstance().getPayEvent().payCustomCallEvent(21150,sku, url, "--获取漏单的商品信息----"+ mGson.toJson(_data));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError");
                missProduct = null;
                YmnDatafunSdk.getInstance().getPayEvent().payCustomCallEvent(21150,sku, url, "--获取漏单的商品信息----"+errorMsg);
            }
        });
    }

    /**
     * Connects the billing client and runs executeOnSuccess only when setup returns OK. Failures
     * and later disconnects are reported according to whether init finished and whether a payment
     * is in progress. The listener never reconnects by itself; onResume and executeServiceRequest
     * do that later.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if(responseCode == BillingClient.BillingResponseCode.OK){
                    // Marked connected before the callback runs, so work inside it that calls
                    // executeServiceRequest does not reconnect again.
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }else {
                    mIsServiceConnected = false;
                    sendResult(206, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage());
                    // A setup failure during a payment ends that payment. Otherwise it is recorded
                    // as an init failure, even when it comes from a later reconnect.
                    if(mIsPaying){
                        mIsPaying = false;
                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,getOrderId(), 1, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage(),"支付时异常");
                    }else{
                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21170,"onBillingSetupFinished", 1, billingResult.getResponseCode() + "|" + billingResult.getDebugMessage(),"初始化失败");
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
                // A disconnect before the first successful setup means init never finished.
                if (!mIsInit) {
                    sendResult(206, "初始化失败");
                    YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21160,"onBillingServiceDisconnected", 1, "与GooglePlay断开连接","初始化异常");
                }else {
                    // After init, a disconnect fails the payment in progress; with no payment, it
                    // is only recorded as a background disconnect.
                    if (mIsPaying) {
                        mIsPaying = false;
                        sendResult(201, "与GooglePlay断开连接");
                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,getOrderId(), 201, "与GooglePlay断开连接","支付时异常");
                    }else {
                        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(21160,"onBillingServiceDisconnected", 1, "与GooglePlay断开连接","长时间后台断开连接");
                    }
                }
            }
        });
    }

    /**
     * Avoids a new connection when one is already up. Otherwise the runnable waits for setup and
     * is dropped if setup fails.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    public String getOrderNotifyUrl(String profiledata) {
        if (orderInfo != null) {
            String url = orderInfo.get("platform_notify_url");
            if (!TextUtils.isEmpty(url)) {
                return  url;
            }
        }
        return YmnURLManagerV2.getHost("trade") + profiledata;
    }

    /**
     * Same priority as getOrderNotifyUrl, but the fallback is the fixed queryOrder endpoint that
     * checkSubOrder uses for subscriptions.
     */
    public String getqueryOrderNotifyUrl() {
        if (orderInfo != null) {
            String url = orderInfo.get("platform_notify_url");
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return String.format("%s/v1/notify/googleplayPayNotify/queryOrder", YmnURLManagerV2.getHost("trade"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects when the app returns to the foreground after the connection was lost. The
        // runnable only logs.
        if (billingClient != null && !mIsServiceConnected) {
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    Log.e("googleplay","进入前台-连接谷歌服务");
                }
            });
        }
    }

    /**
     * 验证购买信息签名
     *
     * @param purchase
     */
    private void handlePurchase(Purchase purchase) {
        // A bad signature is recorded as a payment error event and the method returns early. A
        // good one is only logged.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20130,getOrderId(), 201, "Got a purchase: " + purchase + "; but signature is bad. Skipping...","支付异常");
            Log.e(TAG, "Got a purchase: " + "; but signature is bad. Skipping...");
            return;
        }
        Log.e(TAG, "Got a verified purchase: ");
    }

    /**
     * 校验签名
     *
     * @param signedData
     * @param signature
     * @return
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // The key comes from the plugin property base64EncodedPublicKey. Failing to read it
            // counts as an invalid signature.
            String base64Key = getPropertie("base64EncodedPublicKey");
            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * True only for subscriptions recorded as owned by the last subscription scan.
     */
    private boolean isAutoSubs(String sku){
        return mSubSkuMap.containsKey(sku);
    }

    /**
     * Sends a found subscription purchase and its signature to the query-order endpoint with an
     * empty order id. Code 0 in the reply marks the purchase for re-delivery and tells the
     * listener nothing is missing. A request failure tells the listener a purchase is still
     * missing.
     */
    private void checkSubOrder(final Purchase purchase, int maxNotifyCount, MissedOrdersListener missedOrdersListener){

        String signature = purchase.getSignature();
        JSONObject jsonData;
        try {
            // The billing library produces this JSON, so a parse failure only reports a generic
            // error.
            jsonData = new JSONObject(purchase.getOriginalJson());
        } catch (JSONException e1) {
            // shouldn't happen
            e1.printStackTrace();
            sendResult(201, "purchase json error");
            return;
        }

        NotifyPayResultAction.request(this, "",getqueryOrderNotifyUrl(), jsonData, signature, new NetResultCallback() {
            @Override
            void onSuccess(JSONObject data) {
                Map<String, Object> resultMap = getMap(String.valueOf(data));
                // The reply's code field is read as text and parsed, so a missing code throws
                // NumberFormatException.
                int status = Integer.valueOf(String.valueOf(resultMap.get("code")));
                if (status == 0) {
                    mIsRePaying = true;
                    mPurchaseInfo = purchase;
                    // The subscription needs no product lookup; the SKU alone is sent with
                    // GOOGLEPLAY_AUTOMATIC_ORDER.
                    missProduct = null;
                    sendResult(GOOGLEPLAY_AUTOMATIC_ORDER,purchase.getSkus().get(0));
                    Logger.e(TAG, "检验订单");
                    missedOrdersListener.MissedOrders(false);
                }
            }

            @Override
            void onFailure(int code, String msg) {
                Logger.e(TAG, msg);
                missProduct = null;
                missedOrdersListener.MissedOrders(true);
            }
        });
    }


    /**
     * Posts a purchase's original JSON and signature to the notify URL. On success it reports 200
     * and consumes (INAPP) or acknowledges the purchase. If the server rejects it with -1, the
     * purchase is still consumed or acknowledged and the failure is reported. Positive codes retry
     * until maxNotifyCount reaches 0.
     */
    private void notifyPayResult(final String payWay, final Purchase purchase, int maxNotifyCount) {
        String signature = purchase.getSignature();
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(purchase.getOriginalJson());
        } catch (JSONException e) {
            e.printStackTrace();
            sendResult(201, "purchase json error");
            return;
        }

        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        String orderid = identifiers.getObfuscatedAccountId();
        Log.e("googleplay", "getObfuscatedProfileId--" + identifiers.getObfuscatedProfileId());
        Log.e("googleplay", "getObfuscatedProfileId--" + identifiers.getObfuscatedAccountId());
        // For an owned subscription, the purchase carries the order id of its first buy, so the
        // current order's trade_code is used instead.
        if(isAutoSubs(purchase.getSkus().get(0))){
            orderid = orderInfo.get("trade_code");
        }else if(TextUtils.isEmpty(orderid) || orderid==null){
            if(orderInfo!=null)
                orderid = orderInfo.get("trade_code");
        }
        final String finalOrderId = orderid;
        String notifyString = identifiers.getObfuscatedProfileId();
        String notifyUrl;
        // The current order's notify URL wins. Without it, the path stored in the purchase's
        // profile id is used. If that is also empty, the endpoint cannot be known, so the product
        // is looked up and the purchase waits for pay to re-deliver it.
        if(!TextUtils.isEmpty(notify_url)){
            notifyUrl = notify_url;
        }else {
            if(notifyString==null || notifyString.isEmpty()){
                mPurchaseInfo = purchase;
                getProductInfo(purchase,0);
                return;
            }else{
                notifyUrl = getOrderNotifyUrl(notifyString);
            }
        }
        YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20140, finalOrderId, 0, jsonData.toString(),notifyUrl);

        NotifyPayResultAction.request(this, orderid, notifyUrl, jsonData, signature, new NetResultCallback() {
            @Override
            void onSuccess(JSONObject data) {
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20150, finalOrderId, 0, data.toString(), jsonData.toString());
                mIsPaying = false;
                // The success state is cleared and reported on the UI thread. Consumption or
                // acknowledgement starts right away without waiting for it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsRePaying = false;
                        mPurchaseInfo = null;
                        sendResult(200, "pay success");
                    }
                });

                // In-app items are consumed so they can be bought again. Any other payWay,
                // including a trade_code passed for subscriptions, is acknowledged instead.
                if (payWay.equals(BillingClient.SkuType.INAPP)) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                            // After consumption another leftover scan runs, so several held
                            // purchases are re-delivered one after another.
                            enterGame();
                            Log.e(TAG, "消耗成功");
                        }
                    });
                }else {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            enterGame();
                            Log.e(TAG, "订阅成功");
                        }
                    });
                }
            }

            @Override
            void onFailure(int code, String msg) {
                YmnDatafunSdk.getInstance().getPayEvent().payCustomReturnEvent(20150, finalOrderId, code, msg, jsonData.toString());
                // A rejected purchase is still consumed or acknowledged so Play stops returning it
                // to later scans, and the failure is sent to the host.
                if (code == -1) { // 支付验证失败
                    mIsRePaying = false;
                    mPurchaseInfo = null;
                    if (payWay.equals(BillingClient.SkuType.INAPP)) {
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                enterGame();
                                Log.e(TAG, "消耗成功");
                            }
                        });
                    }else {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                enterGame();
                                Log.e(TAG, "订阅消耗成功");
                            }
                        });
                    }
                    sendResult(201, String.format("notify pay result failure, %d | %s", code, msg));
                } else if (code > 0) {
                    if (maxNotifyCount > 0) {
                        notifyPayResult(payWay, purchase, maxNotifyCount-1);
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsPaying = false;
                                mIsRePaying = false;
                                mPurchaseInfo = null;
                                sendResult(201, String.format("notify pay result failure, %d | %s", code, msg));
                                enterGame();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Consumes every in-app purchase from the last non-empty scan without notifying the server. It
     * does nothing if no scan found in-app purchases.
     */
    @YFunction(name = "consumeAsync")
    public void consumeAsync(){
        if(mMissedPurchase.size()>0){
            List<Purchase> missed = mMissedPurchase.get(BillingClient.SkuType.INAPP);
            if (missed == null) {
                return;
            }
            for (Purchase purchase : missed) {
                // Consume the purchase async
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        Log.e(TAG,"消耗成功");
                    }
                });
            }
        }
    }

    @YFunction(name = "enterGame")
    public void enterGame(){
        // Scans for leftover purchases only after init. The listener only logs whether one was
        // found.
        if (mIsInit) {
            queryPurchases(new MissedOrdersListener() {
                @Override
                public void MissedOrders(boolean isMissed) {
                    String mes = isMissed ? "有漏单":"无漏单";
                    Log.e(TAG, mes);
                }
            });
        }
    }

    /**
     * Copies the top-level keys of a JSON object into a HashMap, leaving nested objects and arrays
     * as JSONObject and JSONArray values. Invalid JSON returns null.
     */
    public static Map<String, Object> getMap(String jsonString) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            Iterator<String> keyIter = jsonObject.keys();
            String key;
            Object value;
            Map<String, Object> valueMap = new HashMap<>();
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = jsonObject.get(key);
                valueMap.put(key, value);
            }
            return valueMap;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getPluginId() {
        // The plugin id is the same number as the owned-subscription result code.
        return  String.valueOf(GOOGLEPLAY_OWNED_SUB_SKU);
    }

    @Override
    public String getPluginName() {
        return TAG;
    }

    @Override
    public int getPluginVersion() {
        return 32;
    }

    @Override
    public String getSdkVersion() {
        return "4.0.0";
    }

    /**
     * Callback from queryPurchases and checkSubOrder. It gets true when a leftover purchase is
     * found or a subscription check fails, and false when nothing is left to deliver.
     */
    interface MissedOrdersListener{
        /**
         *
         * @param isMiss 是否漏单
         */
        void MissedOrders(boolean isMiss);
    }
}
