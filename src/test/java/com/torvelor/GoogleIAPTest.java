package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

/** No store exists here: billing answers as on a device without Google Play. */
public class GoogleIAPTest extends GameTestCase {
    private void iap(GameEventType eventType, String msg) {
        send(GameEventType.SDK_TYPE_GOOGLEIAP, eventType, msg);
    }

    @Test
    public void productQueryAnswersNull() {
        iap(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT, "{\"list\":[\"gem_1\",\"gem_2\"]}");

        assertEquals(Collections.singletonList("null"), received(GameEventType.GOOGLEIAP_SDK_QUERY_PRODUCT_RESP));
    }

    @Test
    public void startPayAnswersDisconnectedAndReconnects() {
        assertTrue(logged("GoogleIAP", "BILLING_UNAVAILABLE"));

        iap(GameEventType.GOOGLEIAP_SDK_START_PAY, "{\"productID\":\"gem_1\",\"orderSN\":\"o1\",\"userID\":\"u1\"}");

        assertEquals(Collections.singletonList("-1"), received(GameEventType.GOOGLEIAP_SDK_ERR_RESP));
        assertEquals(2L, org.robolectric.shadows.ShadowLog.getLogsForTag("GoogleIAP").stream().filter(item -> item.msg.contains("connectGooglePlay")).count());
    }

    @Test
    public void unfinishedPurchasesAreCheckedWithTheStore() {
        iap(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH, "");

        assertTrue(logged("GoogleIAP", "checkUnDealPurchase"));
        assertTrue(received(GameEventType.GOOGLEIAP_SDK_CHECK_PAY_UNFINISH_RESP).isEmpty());
    }
}
