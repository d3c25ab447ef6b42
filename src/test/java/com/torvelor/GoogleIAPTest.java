/*
 * Billing tests against the store that AndroidHost sets up. connectToTheStore runs the clock 300
 * ms before each test so the connection is made, and iap sends one GOOGLEIAP event and then runs
 * another 300 ms so the store's asynchronous answers reach the game. AndroidHost.store.pay marks a
 * product as paid, so the next purchase or unfinished check finds it owned.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.AndroidHost;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

/** The device has the store's billing service stand-in, with the catalogue in stubs/run. */
public class GoogleIAPTest extends GameTestCase {
    private void iap(GameEventType eventType, String msg) throws InterruptedException {
        send(GameEventType.SDK_TYPE_GOOGLEIAP, eventType, msg);
        runFor(300);
    }

    @Before
    public void connectToTheStore() throws InterruptedException {
        runFor(300);
    }

    @Test
    public void productQueryListsTheCatalogueIdsWithTheirPrices() throws InterruptedException {
        // Ids the catalogue lacks are dropped from the reply; a list with no id left is answered
        // with null.
        iap(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT, "{\"list\":[\"coins_500\",\"gems_100\",\"not_sold\"]}");
        iap(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT, "{\"list\":[\"not_sold\"]}");

        assertEquals(JSON.parseArray("[{\"proID\":\"coins_500\",\"price\":\"$0.99\"},{\"proID\":\"gems_100\",\"price\":\"€4.99\"}]"),
                JSON.parseArray(received(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP).get(0)));
        assertEquals("null", received(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP).get(1));
    }

    @Test
    public void startPayAnswersUnpaid() throws InterruptedException {
        // Nothing was paid, so the reply is error code 1 and no purchase is delivered.
        iap(GameEventType.GOOGLEIAP_SDK_START_PAY, "{\"productID\":\"coins_500\",\"orderSN\":\"o1\",\"userID\":\"u1\"}");

        assertEquals(Collections.singletonList("1"), received(GameEventType.GOOGLEIAP_SDK_ERR_RESP));
        assertEquals(Collections.emptyList(), received(GameEventType.GOOGLEIAP_SDK_BUY_PRODUCT_RESP));
    }

    @Test
    public void paidPurchaseIsConsumedAndReportedWithItsPrice() throws Exception {
        AndroidHost.store.pay("coins_1200");
        iap(GameEventType.GOOGLEIAP_SDK_START_PAY, "{\"productID\":\"coins_1200\",\"orderSN\":\"o1\",\"userID\":\"u1\"}");

        JSONObject bought = JSON.parseObject(received(GameEventType.GOOGLEIAP_SDK_BUY_PRODUCT_RESP).get(0));
        assertEquals("coins_1200", bought.getString("productID"));
        // ORDER.1 is the order id from the store, not the orderSN the game sent; a purchase the
        // game started has no budan.
        assertEquals("ORDER.1", bought.getString("orderSN"));
        assertEquals(null, bought.getString("budan"));
        // The report carries the purchase's token with the catalogue's currency and price for
        // coins_1200.
        JSONObject report = JSON.parseObject(received(GameEventType.GOOGLEIAP_SDK_REPORT_PURCHASE_POINT).get(0));
        assertEquals(bought.getString("token"), report.getString("token"));
        assertEquals("USD", report.getString("currency"));
        assertEquals("1.99", report.getString("price"));

        // Consumed, it is no longer owned.
        iap(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH, "");
        // With nothing owned, the check answers null.
        assertEquals(Collections.singletonList("null"), received(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH_RESP));
    }

    @Test
    public void unconsumedPurchaseIsDeliveredByTheUnfinishedCheck() throws Exception {
        AndroidHost.store.pay("gems_100");
        // A purchase that was paid but never consumed is found by the check and delivered as a
        // purchase with budan YES, and the check sends no reply of its own.
        iap(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH, "");

        JSONObject bought = JSON.parseObject(received(GameEventType.GOOGLEIAP_SDK_BUY_PRODUCT_RESP).get(0));
        assertEquals("gems_100", bought.getString("productID"));
        assertEquals("YES", bought.getString("budan"));
        assertEquals(Collections.emptyList(), received(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH_RESP));
        JSONObject report = JSON.parseObject(received(GameEventType.GOOGLEIAP_SDK_REPORT_PURCHASE_POINT).get(0));
        // The currency comes from the catalogue entry for gems_100.
        assertEquals("EUR", report.getString("currency"));
    }
}
