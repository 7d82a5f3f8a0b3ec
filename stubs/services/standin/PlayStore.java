/*
 * Stand-in for the Play Store's billing and install-referrer services, which can't be had here. install() registers
 * them with Robolectric so that the real billing 4.0.0 and install referrer 2.2 clients find and bind them as on a
 * device. Products and referrer come from playstore.json beside this file, purchases are signed with its key.
 * The purchase screen answers unpaid (the user cancels); only a test's own payNext() makes a purchase go through.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Serves the in-app billing binder and the install-referrer binder from purchases kept in memory
 * and from playstore.json, so purchases last only as long as this object; unlike the real Play
 * Store, whose purchase screen waits for the user, a purchase here goes through only after payNext
 * and otherwise is cancelled.
 */
public class PlayStore extends Binder {

    private static final String VENDING = "com.android.vending";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final ComponentName BILLING = new ComponentName(VENDING, "com.android.vending.billing.InAppBillingService");
    private static final ComponentName REFERRER = new ComponentName(VENDING, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    private static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String REFERRER_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private final Application mApp;
    private final JSONObject mData;
    private final PrivateKey mKey;
    private final List<JSONObject> mPurchases = new CopyOnWriteArrayList<>();
    private JSONObject mBuyRequest;
    private Integer mNextState;
    private boolean mReferrerFails;

    private PlayStore(Application app) throws Exception {
        mApp = app;
        mData = new JSONObject(new String(PlayStore.class.getResourceAsStream("playstore.json").readAllBytes(), StandardCharsets.UTF_8));
        mKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(mData.getString("private_key"))));
    }

    public static PlayStore install(Application app) throws Exception {
        PlayStore store = new PlayStore(app);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = VENDING;
        info.versionCode = 80837300;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = VENDING;
        packages.installPackage(info);
        packages.addServiceIfNotPresent(BILLING);
        packages.addIntentFilterForService(BILLING, new IntentFilter(BILLING_ACTION));
        packages.addServiceIfNotPresent(REFERRER);
        packages.addIntentFilterForService(REFERRER, new IntentFilter(REFERRER_ACTION));
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_ACTION).setPackage(VENDING).setComponent(BILLING), BILLING, store);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(REFERRER_ACTION).setComponent(REFERRER), REFERRER, store.new Referrer());
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        return store;
    }

    /** A test's own call: the next purchase screen pays, with a purchase in this state (0 purchased, 4 pending). */
    public void payNext(int purchaseState) {
        mNextState = purchaseState;
    }

    /** A test's own call: an owned purchase that the game never reported. */
    public void own(String sku, String type, String accountId, String profileId) throws Exception {
        buy(new JSONObject().put("sku", sku).put("type", type).put("accountId", accountId).put("profileId", profileId), 0);
    }

    /** The owned purchases of a type, as the store keeps them. */
    public List<JSONObject> owned(String type) {
        List<JSONObject> owned = new ArrayList<>();
        for (JSONObject purchase : mPurchases) {
            if (purchase.optString("type").equals(type)) {
                owned.add(purchase);
            }
        }
        return owned;
    }

    /** A test's own call: reading the install referrer fails from now on, as when the Play Store dies. */
    public void failReferrer() {
        mReferrerFails = true;
    }

    /** The Play Store drops the billing connection. */
    public void drop() {
        for (ServiceConnection connection : shadowOf(mApp).getBoundServiceConnections()) {
            if (connection.getClass().getName().startsWith("com.android.billingclient")) {
                connection.onServiceDisconnected(BILLING);
            }
        }
    }

    /** Shows the purchase screen that the billing client started, if any, and gives its answer. Main thread. */
    public void answerPurchaseScreen(Activity activity) throws Exception {
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null || started.getComponent() == null
                || !ProxyBillingActivity.class.getName().equals(started.getComponent().getClassName())) {
            return;
        }
        Activity screen = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup().get();
        Intent answer = new Intent();
        // With no payNext pending, the screen answers 1 (user cancelled) at once. mNextState is
        // cleared below, so one payNext pays for one screen only.
        if (mNextState == null) {
            answer.putExtra("RESPONSE_CODE", 1);
        } else {
            JSONObject purchase = buy(mBuyRequest, mNextState);
            answer.putExtra("RESPONSE_CODE", 0);
            answer.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", list(purchase.getString("json")));
            answer.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", list(sign(purchase.getString("json"))));
        }
        mNextState = null;
        shadowOf(screen).callOnActivityResult(100, Activity.RESULT_OK, answer);
    }

    private JSONObject buy(JSONObject request, int state) throws Exception {
        // The purchase JSON has no orderId field, which real Play Store purchases carry.
        JSONObject json = new JSONObject()
                .put("packageName", mApp.getPackageName())
                .put("productId", request.getString("sku"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", state)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("obfuscatedAccountId", request.opt("accountId"))
                .put("obfuscatedProfileId", request.opt("profileId"))
                .put("acknowledged", false);
        JSONObject purchase = new JSONObject().put("type", request.getString("type")).put("json", json.toString());
        mPurchases.add(purchase);
        return purchase;
    }

    private String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static ArrayList<String> list(String item) {
        ArrayList<String> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // apiVersion
        data.readString(); // packageName
        Bundle answer = new Bundle();
        try {
            switch (code) {
                case 1: // isBillingSupported(type)
                    String type = data.readString();
                    reply.writeNoException();
                    reply.writeInt("inapp".equals(type) || "subs".equals(type) ? 0 : 3);
                    return true;
                case 901: // getSkuDetailsExtraParams(type, skus, extras)
                    answer.putStringArrayList("DETAILS_LIST", skuDetails(data.readString(), readBundle(data).getStringArrayList("ITEM_ID_LIST")));
                    break;
                case 8: // getBuyIntentExtraParams(sku, type, payload, extras)
                    String sku = data.readString();
                    String skuType = data.readString();
                    data.readString();
                    Bundle extras = readBundle(data);
                    if (skuDetails(skuType, list(sku)).isEmpty()) {
                        answer.putInt("RESPONSE_CODE", 4);
                        break;
                    }
                    mBuyRequest = new JSONObject().put("sku", sku).put("type", skuType)
                            .put("accountId", extras.getString("accountId")).put("profileId", extras.getString("obfuscatedProfileId"));
                    // The buy intent wraps an empty Intent rather than the Play Store's purchase
                    // screen, so nothing happens until a test calls answerPurchaseScreen.
                    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                    break;
                case 11: // getPurchasesExtraParams(type, continuationToken, extras)
                    ArrayList<String> skus = new ArrayList<>();
                    ArrayList<String> purchases = new ArrayList<>();
                    ArrayList<String> signatures = new ArrayList<>();
                    // The continuation token is never read and no next token is ever written, so
                    // every owned purchase comes back in one answer, where the real service can
                    // split them over several calls.
                    for (JSONObject purchase : owned(data.readString())) {
                        String json = purchase.getString("json");
                        skus.add(new JSONObject(json).getString("productId"));
                        purchases.add(json);
                        signatures.add(sign(json));
                    }
                    answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                    break;
                case 12: // consumePurchaseExtraParams(token, extras)
                case 902: // acknowledgePurchaseExtraParams(token, extras)
                    JSONObject purchase = find(data.readString());
                    if (purchase == null) {
                        answer.putInt("RESPONSE_CODE", 8);
                    } else if (code == 12) {
                        mPurchases.remove(purchase);
                    } else {
                        purchase.put("json", new JSONObject(purchase.getString("json")).put("acknowledged", true).toString());
                    }
                    break;
                default:
                    // Billing calls other than these codes are not served here, unlike on the real
                    // Play Store.
                    return super.onTransact(code, data, reply, flags);
            }
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private JSONObject find(String token) throws Exception {
        for (JSONObject purchase : mPurchases) {
            if (new JSONObject(purchase.getString("json")).getString("purchaseToken").equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private ArrayList<String> skuDetails(String type, List<String> skus) throws Exception {
        ArrayList<String> details = new ArrayList<>();
        JSONArray products = mData.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("type").equals(type) && skus.contains(product.getString("productId"))) {
                details.add(product.toString());
            }
        }
        return details;
    }

    private class Referrer extends IGetInstallReferrerService.Stub {
        @Override
        public Bundle c(Bundle request) throws RemoteException {
            if (mReferrerFails) {
                throw new RemoteException("Play Store died");
            }
            JSONObject referrer = mData.optJSONObject("referrer");
            Bundle answer = new Bundle();
            for (Iterator<String> keys = referrer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = referrer.opt(key);
                if (value instanceof Number) {
                    answer.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    answer.putBoolean(key, (Boolean) value);
                } else {
                    answer.putString(key, String.valueOf(value));
                }
            }
            return answer;
        }
    }
}
