/*
 * Stand-in for the game's trade server, which can't be had here: a small HTTP server on this machine, on the port of
 * the game configuration's "trade" host. It checks each reported purchase's signature with the game's public key and
 * records it by its token for the order (the notify path and queryOrder), and looks fee codes up in products.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradeServer {

    /** purchase token -> order id, for each purchase accepted */
    public final Map<String, String> mOrders = new ConcurrentHashMap<>();
    private final HttpServer mServer;
    private final PublicKey mKey;
    private final JSONArray mProducts;

    private TradeServer(String host, String base64PublicKey) throws Exception {
        mKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
        mProducts = new JSONArray(new String(TradeServer.class.getResourceAsStream("products.json").readAllBytes(), StandardCharsets.UTF_8));
        URI uri = URI.create(host);
        mServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        serve("/v1/notify/googleplayPayNotify", this::notifyPay);
        serve("/v2/checkfeecode", this::checkFeeCode);
        mServer.start();
    }

    public static TradeServer start(String host, String base64PublicKey) throws Exception {
        return new TradeServer(host, base64PublicKey);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** the notify path and queryOrder: order_id, purchase_data, signature */
    private JSONObject notifyPay(HttpExchange exchange) throws Exception {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String purchase = form.get("purchase_data");
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(mKey);
        verifier.update(purchase.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(form.get("signature")))) {
            return new JSONObject().put("code", 1).put("msg", "签名校验失败");
        }
        mOrders.put(new JSONObject(purchase).getString("purchaseToken"), form.get("order_id"));
        return new JSONObject().put("code", 0).put("msg", "success");
    }

    private JSONObject checkFeeCode(HttpExchange exchange) throws Exception {
        String feeCode = parse(exchange.getRequestURI().getRawQuery()).get("fee_code");
        for (int i = 0; i < mProducts.length(); i++) {
            if (mProducts.getJSONObject(i).getString("product_id").equals(feeCode)) {
                return mProducts.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private interface Handler {
        JSONObject handle(HttpExchange exchange) throws Exception;
    }

    /** answers the handler's JSON, or 404 where it has none */
    private void serve(String path, Handler handler) {
        mServer.createContext(path, exchange -> {
            JSONObject body;
            try {
                body = handler.handle(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] bytes = (body == null ? "unknown fee code" : body.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
