/*
 * Checks a purchase JSON against its Base64 SHA1withRSA signature with the game's Base64 X.509 RSA
 * public key. Empty input and bad or unreadable signatures give false, while a key that can't be
 * read throws IOException, which keeps a broken configuration apart from a signature that doesn't
 * match.
 */
package com.renvanex.ymnsdk.googleplay;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 谷歌购买信息签名校验
 */
class Security {

    private final static String TAG = "googleplay";

    /**
     * @param base64PublicKey base64 的 X.509 RSA 公钥
     * @param signedData      购买信息 JSON
     * @param signature       base64 的 SHA1withRSA 签名
     * @return 签名是否有效
     * @throws IOException 公钥无法读取
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // TextUtils.isEmpty treats null and "" alike, so an empty signature gives false before any
        // key work.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "校验购买信息时数据为空");
            return false;
        }
        PublicKey key;
        try {
            // Bad Base64 throws IllegalArgumentException, and bytes that are no X.509 key throw a
            // GeneralSecurityException; both become the IOException.
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("公钥无效", e);
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The exact UTF-8 text is signed, so changing gem_60 to gem_300 in the JSON makes
            // verify give false.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.e(TAG, "签名校验异常: " + e);
            return false;
        }
    }
}
