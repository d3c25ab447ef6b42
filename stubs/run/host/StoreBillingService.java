package host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service on the device, which is not rebuilt: the billing
 * library binds to it as to the store's service and makes its calls through this Binder, in the
 * transaction codes and Bundle keys that the library writes and reads. It answers only the calls
 * made for what the app uses: billing supported, product details from the catalogue in
 * stubs/run/store-catalogue.txt, the buy intent, owned purchases and consume. Its purchase screen
 * answers unpaid; only a test's {@link #pay} has the store hold a paid purchase, which the screen
 * then answers with and owned purchases list until it is consumed.
 */
public class StoreBillingService extends Binder {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int IS_BILLING_SUPPORTED_EXTRA_PARAMS = 10;
    private static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;
    private static final int GET_PURCHASES_EXTRA_PARAMS = 11;
    private static final int CONSUME_PURCHASE_EXTRA_PARAMS = 12;
    private static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Paid, unconsumed purchases by token. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private int orders;

    public StoreBillingService(Context context) throws IOException, JSONException {
        this.context = context;
        NumberFormat format = NumberFormat.getCurrencyInstance();
        for (String line : Files.readAllLines(Paths.get("stubs/run/store-catalogue.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 3 || line.startsWith("#")) {
                continue;
            }
            BigDecimal price = new BigDecimal(fields[1]);
            format.setCurrency(Currency.getInstance(fields[2]));
            JSONObject offer = new JSONObject()
                    .put("formattedPrice", format.format(price))
                    .put("priceAmountMicros", price.movePointRight(6).longValueExact())
                    .put("priceCurrencyCode", fields[2]);
            catalogue.put(fields[0], new JSONObject().put("productId", fields[0]).put("type", "inapp")
                    .put("title", fields[0]).put("name", fields[0]).put("oneTimePurchaseOfferDetails", offer));
        }
    }

    /** A test's own call: the user has paid for the product, and the store holds the purchase. */
    public synchronized void pay(String productId) throws JSONException {
        orders++;
        JSONObject purchase = new JSONObject().put("orderId", "ORDER." + orders)
                .put("packageName", context.getPackageName()).put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString()).put("quantity", 1);
        owned.put(purchase.getString("purchaseToken"), purchase);
    }

    /**
     * The store's purchase screen, started from the buy intent, answers: the held paid purchase of
     * that product, or else the user does not pay.
     */
    public synchronized Intent answerPurchaseScreen(Intent screen) {
        String productId = screen.getStringExtra("productId");
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("productId").equals(productId)) {
                return new Intent().putExtras(purchases(Collections.singletonList(purchase))).putExtra("RESPONSE_CODE", OK);
            }
        }
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED).putExtra("DEBUG_MESSAGE", "The user did not pay.");
    }

    private static Bundle purchases(Iterable<JSONObject> list) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : list) {
            ids.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        switch (code) {
            case IS_BILLING_SUPPORTED:
            case IS_BILLING_SUPPORTED_EXTRA_PARAMS:
                readCaller(data);
                reply.writeNoException();
                reply.writeInt(OK);
                return true;
            case GET_SKU_DETAILS_EXTRA_PARAMS:
                readCaller(data);
                data.readString(); // the product type
                ArrayList<String> details = new ArrayList<>();
                for (String productId : readBundle(data).getStringArrayList("ITEM_ID_LIST")) {
                    if (catalogue.containsKey(productId)) {
                        details.add(catalogue.get(productId).toString());
                    }
                }
                answer.putStringArrayList("DETAILS_LIST", details);
                break;
            case GET_BUY_INTENT_EXTRA_PARAMS:
                readCaller(data);
                Intent screen = new Intent(PURCHASE_SCREEN).setPackage(PACKAGE).putExtra("productId", data.readString());
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case GET_PURCHASES_EXTRA_PARAMS:
                readCaller(data);
                answer.putAll(purchases(owned.values()));
                break;
            case CONSUME_PURCHASE_EXTRA_PARAMS:
                readCaller(data);
                if (owned.remove(data.readString()) == null) {
                    answer.putInt("RESPONSE_CODE", ITEM_NOT_OWNED);
                }
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    /** Every call starts with the interface, the library's API version and the app's package. */
    private static void readCaller(Parcel data) {
        data.enforceInterface(DESCRIPTOR);
        data.readInt();
        data.readString();
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
    }
}
