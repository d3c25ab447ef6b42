/*
 * Bridges the game's JSON event messages to the Play Billing client for one-time in-app products:
 * it connects to Google Play, looks up product prices, launches purchases, consumes completed
 * purchases and recovers earlier unconsumed ones. Requests arrive through handleGameEvent, and
 * results go back to the game as GameEventType messages through NativeTool, with "null" or an
 * ErrorCode string when there is nothing to report. Calls must run in the order getInstance,
 * preInit with an Activity, then init, because preInit builds the client and caches and init is
 * what allows connecting. At each step checkIsSupportIAP_5 picks between the ProductDetails API
 * and the older SkuDetails API, each with its own product cache. Completed purchases flow from the
 * purchase listener or the unfinished-purchase check into handlePurchase, then consumption, then a
 * buy response and a report message.
 */
package com.torvelor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import serializer.JsonFeature;

import json.JsonHelper;
import json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public class GoogleIAP {

    /**
     * Single shared instance, created lazily by getInstance; every game event is routed to this
     * one object.
     */
    private static GoogleIAP instance = null;

    /**
     * Set in preInit and later cast to Activity both for runOnUiThread and for launchBillingFlow,
     * so it must be an Activity.
     */
    private Context mContext = null;

    private String appID = "";

    private String channelID = "";

    // 日志打印的tag
    private String TAG = "GoogleIAP";

    /**
     * Built once in preInit with purchasesUpdatedListener attached; every billing call in this
     * class goes through it, so preInit must run before any event arrives.
     */
    private BillingClient billingClient;//v5实例

    /**
     * Counts disconnect callbacks while a connection attempt is still pending; reset to 0 only
     * when retries are given up and the error is reported.
     */
    private int connectTimesIndex = 0;

    /**
     * With a limit of 3, one initial attempt plus up to three retries are made before "-1" is
     * reported: the index reaches 1, 2 and 3 with a retry each time, and at 4 the else branch
     * fires.
     */
    private int connectTimesMax = 3;

    /**
     * True only after a setup callback returned OK; startIAP refuses to buy and triggers a
     * reconnect while it is false.
     */
    private boolean isConnectGooglePlay = false;

    /**
     * Raised when a purchase request starts and cleared by every purchase update callback.
     */
    private boolean isIapPurchasing = false;//是否在购买中

    /**
     * Set once an unfinished-purchase query has answered, whatever its result; it stops
     * onBillingSetupFinished from starting the check again.
     */
    private boolean isCheckUndealPurchase = false;//是否检查过未完成订单了

    /**
     * Marks that the game asked for the unfinished-purchase check; if the connection comes up
     * while this is set and no answer has come yet, the check is rerun from
     * onBillingSetupFinished.
     */
    private boolean isStartCheckUnFinishPay = false;//是否已开始检查未完成订单

    /**
     * Cache for the SkuDetails path, keyed by product ID and filled only after a lookup returns a
     * matching product; queryIAP_old, queryUnFinishPay and reportPurchasePoint read it.
     */
    private Map<String, SkuDetails> skuDetailsMap_old;

    /**
     * Cache for the ProductDetails path, keyed by product ID; reportPurchasePoint depends on it
     * for the currency and price, so a purchase whose details were never cached is reported
     * without them.
     */
    private Map<String, ProductDetails> skuDetailsMap;

    /**
     * Taken from the "userID" field of the latest start-pay request and attached as the account ID
     * of every billing flow launched afterwards.
     */
    private String userAccountID = "";

    /**
     * Once set by exitGame, connectGooglePlay returns at once, which also ends any retry chain
     * still running.
     */
    private Boolean isExitGame = false;

    /**
     * True between startConnection and its setup callback; the disconnect handler only retries
     * while it is still true, and startIAP uses it to avoid starting a second connection.
     */
    private Boolean isGooglePlayInConnecting = false;

    /**
     * Set by init; until then connectGooglePlay does nothing, so reconnects triggered before init
     * have no effect.
     */
    private Boolean isInitStart = false;

    /**
     * Upper bound on reconnects started by SERVICE_DISCONNECTED purchase updates; the counter is
     * reset by startIAP and onResume.
     */
    private int autoReconnectMax = 2;

    private int autoReconnectIndex = 0;

    /**
     * Entry point for game messages: eventData is a JSON object whose "eventType" selects the
     * action and whose "msg" string is passed on as that action's own JSON request.
     */
    public void handleGameEvent(String eventData) {
        JsonObject jsonData = JsonHelper.parseObject(eventData);
        final String eventType = jsonData.getString("eventType");
        final String msg = jsonData.getString("msg");

        //只处理自己需要处理的回调
        Activity activity = (Activity) this.mContext;
        // All billing work is posted to the UI thread of the stored Activity, so the handlers
        // below run there, one after another.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A start-pay event carries productID, orderSN and userID in msg; see startIAP.
                if (eventType.equals(GameEventType.GOOGLEIAP_SDK_START_PAY.getValue())) {
                    startIAP(msg);
                } else if (eventType.equals(GameEventType.GOOGLEIAP_SDK_IAP_CONFIRM.getValue())) {
                    // 不处理
                } else if (eventType.equals(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH.getValue())) {
                    // The unfinished-purchase check ignores msg and answers through
                    // CHECK_PAY_UNFINISH_RESP, or through BUY_PRODUCT_RESP for each purchase
                    // found.
                    checkUnDealPurchase();
                } else if (eventType.equals(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT.getValue())) {
                    // A product query event expects msg to hold a "list" array of product IDs.
                    queryGoogleIAPInfo(msg);
                }
            }
        });
    }

    /**
     * Consumes a PURCHASED purchase so it can be bought again, then tells the game; isBudan is
     * true when the purchase came from the unfinished-purchase check rather than from a live
     * purchase update.
     */
    private void IAPPurchaseConfirm(final Purchase purchase, final boolean isBudan) {
        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Runs asynchronously after consumeAsync; the game hears about the purchase only from
        // here, so an order is reported only once Google Play has accepted the consume.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                Log.i(TAG, "googleIAP IAPPurchaseConfirm state=" + billingResult.getResponseCode() + ",token=" + billingResult.getDebugMessage());
                int responseCode = billingResult.getResponseCode();

                // Only a consumed purchase produces an order message and a report; the order JSON
                // carries orderSN, token and, when the purchase lists any, the first product ID.
                if (responseCode == BillingResponseCode.OK) {
                    Log.i(TAG, "iap confirm ok");
                    Map<String, String> orderDic = new HashMap<String, String>();
                    List<String> purchaseProductIDsList = purchase.getSkus();
                    orderDic.put("orderSN", purchase.getOrderId());
                    orderDic.put("token", purchase.getPurchaseToken());
                    if (purchaseProductIDsList != null && purchaseProductIDsList.size() > 0) {
                        orderDic.put("productID", purchaseProductIDsList.get(0));
                    }

                    // Recovered purchases are marked with budan=YES so the game can tell them
                    // apart from a purchase it just started.
                    if (isBudan) {
                        orderDic.put("budan", "YES");
                    }

                    String orderStr = JsonHelper.toJsonString(orderDic);
                    NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_BUY_PRODUCT_RESP.getValue(), orderStr);
                    // The report is sent after the buy response, and its price comes from the
                    // details cache that the purchase or recovery path filled.
                    reportPurchasePoint(purchase);
                } else {
                    // A failed consume of a recovered purchase sends nothing, because no purchase
                    // request from the game is waiting on it; a live purchase gets "null".
                    if (!isBudan) {
                        NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_BUY_PRODUCT_RESP.getValue(), "null");
                    }
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Receives the outcome of every billing flow started by startPurchase or startPurchase_old,
     * and any purchase updates the client delivers later.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.i(TAG, "onPurchasesUpdated, code = " + billingResult.getResponseCode() + ", DebugMessage:" + billingResult.getDebugMessage());
            // Any update ends the in-progress purchase, whatever the response code.
            isIapPurchasing = false;
            int responseCode = billingResult.getResponseCode();
            // The numeric response code is sent to the game as a string, e.g. a user cancel
            // arrives as its BillingResponseCode value in text form.
            String code = "" + responseCode;
            // The game is told first, then a reconnect is started, at most autoReconnectMax times:
            // the first two disconnects raise the index to 1 and 2 and reconnect, the third raises
            // it to 3 and only reports.
            if (responseCode == BillingResponseCode.SERVICE_DISCONNECTED) { //googlePlay断开连接
                NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), code);
                autoReconnectIndex++;
                if (autoReconnectIndex <= autoReconnectMax) {
                    connectGooglePlay();
                }
            } else if (responseCode == BillingResponseCode.OK && purchases != null) {
                // Each purchase in the update is handled on its own, so one update may produce
                // several buy responses.
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase, false);
                }
            } else {
                NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), code);
            }
        }
    };


    /**
     * Only PURCHASED purchases are consumed; any other state, such as a pending payment, is
     * answered at once with a "null" buy response and nothing is consumed.
     */
    private void handlePurchase(final Purchase purchase, boolean isBudan) {
        Log.i(TAG, "googleIAP handlePurchase state=" + purchase.getPurchaseState() + ",token=" + purchase.getPurchaseToken());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            IAPPurchaseConfirm(purchase, isBudan);
            Log.i(TAG, "googleIAP IAPPurchaseConfirm productID:" + purchase.getOrderId() + ",token:" + purchase.getPurchaseToken());
        } else {
            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_BUY_PRODUCT_RESP.getValue(), "null");
        }
    }

    /**
     * Looks up the display prices for a list of product IDs and answers with a JSON array of
     * {proID, price} objects, or "null" when the lookup fails or returns nothing.
     */
    private void queryGoogleIAPInfo(String reqStr) {
        JsonObject jsonObject = JsonHelper.parseObject(reqStr);

        Object productIdStr = jsonObject.getValue("list");

        // The "list" value is serialized back to JSON and reparsed so that it comes out as a List
        // of String, whatever form getValue returned it in.
        String productIdStr_c = JsonHelper.toJsonStringWithFeature(productIdStr, JsonFeature.WriteClassName);
        final List<String> productIDList = JsonHelper.parseArray(productIdStr_c, String.class);

        // Without a product list no reply is sent, so the game receives no QUERY_PRODUCT_RESP for
        // such a request.
        if (productIDList == null) {
            return;
        }

        if (checkIsSupportIAP_5()) {
            // All IDs are queried as one-time (INAPP) products in a single request.
            List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
            for (String productID : productIDList) {
                QueryProductDetailsParams.Product productPlay = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                productList.add(productPlay);
            }

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            // The results here are only sent to the game and are not stored in skuDetailsMap, so a
            // later purchase of the same product still queries its details.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                 @NonNull List<ProductDetails> proList) {
                    // check billingResult
                    // process returned productDetailsList
                    Log.i(TAG, "googleIAP 查询商品结果 code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        Log.i(TAG, "googleIAP proList length = " + proList.size());
                        // Products unknown to Google Play are simply absent from proList; a reply
                        // with none found is "null" rather than an empty array.
                        if (proList.size() > 0) {
                            List<Map<String, String>> iapCfgList = new ArrayList<Map<String, String>>();
                            for (ProductDetails jsonPro : proList) {
                                Map<String, String> iapCfgItem = new HashMap<String, String>();
                                iapCfgItem.put("proID", jsonPro.getProductId());
                                // The formatted price is the localized string shown to the user,
                                // not a number.
                                iapCfgItem.put("price", jsonPro.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                iapCfgList.add(iapCfgItem);
                            }

                            String storeCfg = JsonHelper.toJsonString(iapCfgList);
                            Log.i(TAG, "storeCfg=" + storeCfg);
                            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), storeCfg);
                        } else {
                            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), "null");
                        }
                    } else {
                        NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), "null");
                    }
                }
            });
        } else {
            // Older client path: the same request made through SkuDetails, with the same reply
            // shape.
            SkuDetailsParams getSkuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(productIDList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            billingClient.querySkuDetailsAsync(getSkuDetailsParams, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> proList) {
                    Log.i(TAG, "googleIAP 查询商品结果 code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        Log.i(TAG, "googleIAP proList length = " + proList.size());
                        if (proList.size() > 0) {
                            List<Map<String, String>> iapCfgList = new ArrayList<Map<String, String>>();
                            for (SkuDetails jsonPro : proList) {
                                Map<String, String> iapCfgItem = new HashMap<String, String>();
                                iapCfgItem.put("proID", jsonPro.getSku());
                                // getPrice also gives a formatted display string, matching the
                                // other path.
                                iapCfgItem.put("price", jsonPro.getPrice());
                                iapCfgList.add(iapCfgItem);
                            }

                            String storeCfg = JsonHelper.toJsonString(iapCfgList);
                            Log.i(TAG, "storeCfg=" + storeCfg);
                            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), storeCfg);
                        } else {
                            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), "null");
                        }

                    } else {
                        NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP.getValue(), "null");
                    }
                }
            });
        }
    }

    /**
     * Returns true when the client reports the PRODUCT_DETAILS feature as OK; every branch between
     * the two billing APIs is chosen by calling this again, so the caches and queries stay on the
     * same API as long as the answer does not change.
     */
    private boolean checkIsSupportIAP_5() {
        BillingResult resp = this.billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (resp.getResponseCode() == BillingResponseCode.OK) {
            return true;
        }

        return false;
    }

    /**
     * Starts one connection attempt; retries happen from the disconnect callback, not from a loop
     * here.
     */
    private void connectGooglePlay() {
        // Before init or after exitGame the state is reset to not connected and not connecting, so
        // startIAP will keep reporting "-1".
        if (!isInitStart || isExitGame) {
            Log.i(TAG, "游戏未初始化或者退出了，不再连接googlePlay");
            isConnectGooglePlay = false;
            isGooglePlayInConnecting = false;
            return;
        }

        isConnectGooglePlay = false;
        // Set before startConnection so the disconnect callback can tell a failed attempt from a
        // drop of an established connection.
        isGooglePlayInConnecting = true;
        Log.i(TAG, "开始尝试与googlePlay连接,connectGooglePlay,connectTimesIndex = " + connectTimesIndex);
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "连接googlePlay结果 BillingResult:" + billingResult);
                // A setup result of any kind ends the attempt, so a later disconnect is treated as
                // a drop and is not retried here.
                isGooglePlayInConnecting = false;
                int responseCode = billingResult.getResponseCode();
                // A non-OK setup result leaves the client unconnected and sends nothing to the
                // game; the next startIAP will report "-1" and try again.
                if (responseCode == BillingResponseCode.OK) {
                    isConnectGooglePlay = true;
                    // Runs the unfinished-purchase check the game asked for while the connection
                    // was not ready, but only if no answer to it has arrived yet.
                    if (isStartCheckUnFinishPay && !isCheckUndealPurchase) {
                        checkUnDealPurchase();
                    }
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "googlePlay失去连接 onBillingServiceDisconnected");
                // Counted on every disconnect, including drops after a successful setup.
                connectTimesIndex++;
                // Retries only while the attempt never finished setup and fewer than four
                // disconnects have been counted; otherwise the counter is cleared and the game
                // receives "-1".
                if (isGooglePlayInConnecting && connectTimesIndex <= connectTimesMax) {
                    isGooglePlayInConnecting = false;
                    connectGooglePlay();
                } else {
                    isGooglePlayInConnecting = false;
                    connectTimesIndex = 0;
                    NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), ErrorCode.GOOGLEPLAY_DISCONNECT.code);
                }
            }
        });
    }

    /**
     * String codes sent with GOOGLEIAP_SDK_ERR_RESP; they sit beside the numeric
     * BillingResponseCode values that are sent as text.
     */
    enum ErrorCode {

        /**
         * Sent when there is no Google Play connection to buy with, or when connection retries are
         * used up.
         */
        GOOGLEPLAY_DISCONNECT("-1"),
        /**
         * Sent when a product's details cannot be loaded or the product is not in the result.
         */
        QUERY_PRODUCT_FAIL("1101");

        public String code;

        ErrorCode(String code) {
            this.code = code;
        }
    }

    /**
     * Asks Google Play for INAPP purchases the user still owns and passes each to
     * queryUnFinishPay, which consumes and reports it as a recovered order.
     */
    private void checkUnDealPurchase() {
        // Marked before querying so that, if the client is not connected, a later successful setup
        // starts the check again.
        isStartCheckUnFinishPay = true;
        if (checkIsSupportIAP_5()) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                                @NonNull List<Purchase> purchasesList) {
                            // check billingResult
                            // process returned purchasesList
                            Log.i(TAG, "checkUnDealPurchase 检查结果,code: " + billingResult.getResponseCode() + "," + "msg:" + billingResult.getDebugMessage());
                            // Both flags are updated whatever the response code, so a failed query
                            // is not repeated by a later reconnect and no reply is sent for it.
                            isCheckUndealPurchase = true;
                            isStartCheckUnFinishPay = false;
                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                // An empty result is answered with "null"; when purchases exist,
                                // the game instead receives one BUY_PRODUCT_RESP per purchase once
                                // each is consumed.
                                if (purchasesList.size() == 0) {
                                    NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH_RESP.getValue(), "null");
                                }

                                for (Purchase purchase : purchasesList) {
                                    queryUnFinishPay(purchase);
                                }
                            }
                        }
                    }
            );
        } else {
            // Older client path: same handling through the type-string form of
            // queryPurchasesAsync.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                    Log.i(TAG, "checkUnDealPurchase 检查结果,code: " + billingResult.getResponseCode() + "," + "msg:" + billingResult.getDebugMessage());
                    isCheckUndealPurchase = true;
                    isStartCheckUnFinishPay = false;
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        if (purchasesList.size() == 0) {
                            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH_RESP.getValue(), "null");
                        }

                        for (Purchase purchase : purchasesList) {
                            queryUnFinishPay(purchase);
                        }
                    }
                }
            });
        }
    }

    /**
     * Makes sure the details of the purchase's first product are cached before consuming it, so
     * that the report after consumption can carry currency and price, then hands it to
     * handlePurchase as a recovered purchase.
     */
    private void queryUnFinishPay(final Purchase purchase) {
        if (checkIsSupportIAP_5()) {
            List<String> productIdList = purchase.getProducts();
            // A purchase that lists no product ID is skipped without a reply.
            if (productIdList != null && productIdList.size() > 0) {
                final String productId = productIdList.get(0);
                ProductDetails proDetail = skuDetailsMap.get(productId);
                // A cache hit goes straight to consumption.
                if (proDetail != null) {
                    handlePurchase(purchase, true);
                } else {
                    ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();

                    // Now query Google Play for products
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                                public void onProductDetailsResponse(@NonNull BillingResult fbillingResult,
                                        @NonNull List<ProductDetails> proList) {
                                    // Consumption goes ahead whenever the query is OK, even if the
                                    // product was not in the result; the report then lacks
                                    // currency and price. A non-OK query leaves the purchase
                                    // unconsumed until the next check.
                                    if (fbillingResult.getResponseCode() == BillingResponseCode.OK) {
                                        Log.i(TAG, "googleIAP proList length = " + proList.size() + ", productID=" + productId);

                                        for (ProductDetails fjsonPro : proList) {
                                            // Only the exact product ID is cached, in case the
                                            // result holds other entries.
                                            if (fjsonPro.getProductId().equals(productId)) {
                                                skuDetailsMap.put(productId, fjsonPro);
                                                break;
                                            }
                                        }
                                        handlePurchase(purchase, true);
                                    }
                                }
                            }
                    );
                }
            }
        } else {
            // Older client path, mirroring the branch above with SkuDetails and skuDetailsMap_old.
            List<String> productIDList = purchase.getSkus();
            if (productIDList != null && productIDList.size() > 0) {
                final String productId = productIDList.get(0);
                final List<String> productIDList2 = new ArrayList<String>();
                productIDList2.add(productId);

                SkuDetails proDetail = skuDetailsMap_old.get(productId);
                if (proDetail != null) {
                    handlePurchase(purchase, true);
                } else {
                    SkuDetailsParams getSkuDetailsParams = SkuDetailsParams.newBuilder()
                            .setSkusList(productIDList2)
                            .setType(BillingClient.SkuType.INAPP)
                            .build();

                    billingClient.querySkuDetailsAsync(getSkuDetailsParams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult fbillingResult, List<SkuDetails> proList) {
                            if (fbillingResult.getResponseCode() == BillingResponseCode.OK) {
                                Log.i(TAG, "googleIAP proList length = " + proList.size() + ", productID=" + productId);

                                for (SkuDetails fjsonPro : proList) {
                                    if (fjsonPro.getSku().equals(productId)) {
                                        skuDetailsMap_old.put(productId, fjsonPro);
                                        break;
                                    }
                                }
                                handlePurchase(purchase, true);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles a start-pay request whose JSON gives productID, orderSN and userID; the purchase
     * outcome arrives later through purchasesUpdatedListener.
     */
    private void startIAP(String reqStr) {
        isIapPurchasing = true;
        // Each new purchase gets a fresh budget of disconnect reconnects.
        autoReconnectIndex = 0;
        if (isConnectGooglePlay) {
            JsonObject jsonObject = JsonHelper.parseObject(reqStr);
            String productID = jsonObject.getString("productID");
            String orderSN = jsonObject.getString("orderSN");
            // Stored in a field because the billing flow is launched later, possibly from an
            // asynchronous details callback.
            userAccountID = jsonObject.getString("userID");

            // Both query methods end in a billing flow launch or in an ERR_RESP with "1101".
            if (checkIsSupportIAP_5()) {
                queryIAP(productID, orderSN);
            } else {
                queryIAP_old(productID, orderSN);
            }
        } else {
            // The request is not kept: the game gets "-1" and has to send start-pay again once the
            // connection is up.
            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), ErrorCode.GOOGLEPLAY_DISCONNECT.code);
            // A reconnect is started only if no attempt is already pending, so repeated taps do
            // not stack connection attempts.
            if (!isGooglePlayInConnecting) {
                connectGooglePlay();
            }
        }
    }

    /**
     * SkuDetails version of queryIAP: launches the purchase from the cache, or loads the one
     * product first and caches it.
     */
    private void queryIAP_old(String productID, final String orderSN) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productID);

        // A cache hit skips the network query; entries are only added and never removed, so
        // details stay cached for the rest of the session.
        SkuDetails proSKU = skuDetailsMap_old.get(productID);
        if (proSKU != null) {
            Log.i(TAG, "skuDetailsMap find pro exist,proSku = " + proSKU + "orderID = " + orderSN + ",productID = " + productID);
            startPurchase_old(proSKU, orderSN);
        } else {
            Log.i(TAG, "skuDetailsMap empty,request orderID = " + orderSN + ",productID = " + productID);

            //否则查询商品信息
            SkuDetailsParams getSkuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();

            billingClient.querySkuDetailsAsync(getSkuDetailsParams, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> proList) {
                    Log.i(TAG, "googleIAP 查询商品结果 code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage() + ",orderSN=" + orderSN);
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        SkuDetails currentSkuDetails = null;
                        Log.i(TAG, "googleIAP proList length = " + proList.size() + ", productID=" + productID);
                        for (SkuDetails jsonPro : proList) {
                            // Matches on the exact product ID; the first match is cached and used,
                            // and an OK result without it counts as a query failure.
                            if (jsonPro.getSku().equals(productID)) {
                                skuDetailsMap_old.put(productID, jsonPro);
                                currentSkuDetails = jsonPro;
                                break;
                            }
                        }

                        if (currentSkuDetails != null) {
                            startPurchase_old(currentSkuDetails, orderSN);
                        } else {
                            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), ErrorCode.QUERY_PRODUCT_FAIL.code);
                        }
                    } else {
                        NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), ErrorCode.QUERY_PRODUCT_FAIL.code);
                    }
                }
            });
        }
    }

    /**
     * Launches a purchase of productID, loading and caching its ProductDetails first when they are
     * not already in skuDetailsMap; a missing product or failed query sends "1101".
     */
    private void queryIAP(String productID, final String orderSN) {
            ProductDetails proSKU = skuDetailsMap.get(productID);
            if (proSKU != null) {
                Log.i(TAG, "skuDetailsMap find pro exist,proSku = " + proSKU + "orderID = " + orderSN + ",productID = " + productID);
                startPurchase(proSKU, orderSN);
            } else {
                Log.i(TAG, "skuDetailsMap empty,request orderID = " + orderSN + ",productID = " + productID);

                ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                // Now query Google Play for products
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                     @NonNull List<ProductDetails> proList) {
                        // check billingResult
                        // process returned productDetailsList
                        Log.i(TAG, "googleIAP 查询商品结果 code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage() + ",orderSN=" + orderSN);
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            ProductDetails currentSkuDetails = null;
                            Log.i(TAG, "googleIAP proList length = " + proList.size() + ", productID=" + productID);
                            for (ProductDetails jsonPro : proList) {
                                // Caching here also lets reportPurchasePoint add the price once
                                // this purchase is consumed.
                                if (jsonPro.getProductId().equals(productID)) {
                                    skuDetailsMap.put(productID, jsonPro);
                                    currentSkuDetails = jsonPro;
                                    break;
                                }
                            }

                            if (currentSkuDetails != null) {
                                startPurchase(currentSkuDetails, orderSN);
                            } else {
                                NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), ErrorCode.QUERY_PRODUCT_FAIL.code);
                            }
                        } else {
                            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), ErrorCode.QUERY_PRODUCT_FAIL.code);
                        }
                    }
                });
            }
    }

    /**
     * Launches the Play purchase screen for one product; the returned result only says whether the
     * screen could be shown, and the purchase itself is reported to purchasesUpdatedListener.
     */
    private void startPurchase(ProductDetails skuDetails, final String orderSN) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(skuDetails)
                .build());

        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productList)
                        .setObfuscatedAccountId(userAccountID)
                        .setObfuscatedProfileId(orderSN)
                        .build();

        BillingResult billingResult = billingClient.launchBillingFlow((Activity) this.mContext, flowParams);

        Log.i(TAG, "googleIAP 发起购买结果 code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage() + ",orderSN="
                + orderSN + ",userAccountID=" + userAccountID);
        // Any launch failure is sent to the game as its numeric response code.
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            String code = "" + billingResult.getResponseCode();
            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), code);

            //7 表示订单已存在，如果未finish
            if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                Log.i(TAG, "wowo,order has owned, check checkUnDealPurchase() now");
                //检查未完成订单
                checkUnDealPurchase();
            }
        }
    }

    /**
     * SkuDetails version of startPurchase with the same account and profile IDs and the same
     * handling of launch failures.
     */
    private void startPurchase_old(SkuDetails skuDetails, final String orderSN) {
        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(userAccountID)
                        .setObfuscatedProfileId(orderSN)
                        .build();

        BillingResult billingResult = billingClient.launchBillingFlow((Activity) this.mContext, flowParams);

        Log.i(TAG, "googleIAP 发起购买结果 code:" + billingResult.getResponseCode() + ",debugMsg:" + billingResult.getDebugMessage() + ",orderSN="
                + orderSN + ",userAccountID=" + userAccountID);
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            String code = "" + billingResult.getResponseCode();
            NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_ERR_RESP.getValue(), code);

            //7 表示订单已存在，如果未finish
            if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                Log.i(TAG, "wowo,order has owned, check checkUnDealPurchase() now");
                //检查未完成订单
                checkUnDealPurchase();
            }
        }
    }

    /**
     * Sends a purchase report with token, orderID and the first product ID, and adds currency and
     * price only when that product's details are cached for the API in use.
     */
    private void reportPurchasePoint(Purchase purchase) {
        Map<String, String> reportData = new HashMap<>();
        // The product ID is read with getSkus on both API paths.
        List<String> purchaseProductIDsList = purchase.getSkus();
        reportData.put("token", purchase.getPurchaseToken());
        reportData.put("orderID", purchase.getOrderId());

        if (purchaseProductIDsList != null && purchaseProductIDsList.size() > 0) {
            reportData.put("productID", purchaseProductIDsList.get(0));
            if (checkIsSupportIAP_5()) {
                ProductDetails proDetail = skuDetailsMap.get(purchaseProductIDsList.get(0));
                if (proDetail != null) {
                    reportData.put("currency", proDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    double originPrice = proDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    // Prices are given in micro-units, so 1990000 micros becomes 1.99 and is sent
                    // as the text "1.99".
                    originPrice = originPrice / 1000000.0;//微单位换算为货币单位
                    reportData.put("price", "" + originPrice);
                    Log.i(TAG, "iap 5 price = " + proDetail.getOneTimePurchaseOfferDetails().getFormattedPrice() + ",priceNum = " + (double) proDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros() + ", originPrice = " + originPrice);
                }
            } else {
                SkuDetails proDetail = skuDetailsMap_old.get(purchaseProductIDsList.get(0));
                if (proDetail != null) {
                    reportData.put("currency", proDetail.getPriceCurrencyCode());
                    // Same conversion for the older path, read from SkuDetails instead of the
                    // one-time offer.
                    double originPrice = proDetail.getPriceAmountMicros();
                    originPrice = originPrice / 1000000.0;//微单位换算为货币单位
                    reportData.put("price", "" + originPrice);
                    Log.i(TAG, "price = " + proDetail.getPrice() + ",priceNum = " + (double) proDetail.getPriceAmountMicros() + ", originPrice = " + originPrice);
                }
            }
        }
        String reportDataStr = JsonHelper.toJsonString(reportData);
        //调用接口
        NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLEIAP_SDK_REPORT_PURCHASE_POINT.getValue(), reportDataStr);
    }


    /**
     * Leaves both caches null; they exist only after preInit.
     */
    public GoogleIAP() {
        skuDetailsMap_old = null;
        skuDetailsMap = null;
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static GoogleIAP getInstance() {
        if (instance == null) {
            instance = new GoogleIAP();
        }

        return instance;
    }

    /**
     * Must be called with an Activity before init and before any game event, since it sets the
     * context, the caches and the billing client that the rest of the class uses.
     */
    public void preInit(Context activity) {
        // Clears any purchase flag left from before, since this builds a new client.
        isIapPurchasing = false;
        this.mContext = activity;
        skuDetailsMap = new HashMap<>();
        skuDetailsMap_old = new HashMap<>();

        billingClient = BillingClient.newBuilder(this.mContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }


    /**
     * Allows connecting and starts the first connection attempt; unfinished purchases are checked
     * only when the game asks or a purchase finds an item already owned.
     */
    public void init() {
        isInitStart = true;
        connectGooglePlay();
    }

    /**
     * Gives purchase-update reconnects a fresh budget each time the app returns to the foreground.
     */
    public void onResume() {
        autoReconnectIndex = 0;
    }

    public void onPause() {
    }

    /**
     * Stops new connection attempts, including pending retries; the current client connection is
     * left as it is.
     */
    public void exitGame() {
        isExitGame = true;
    }
}
