/*
 * Checks that the helper picks its getter from the type of the default passed in, and that values
 * of other types are stored as their toString text.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {
    /**
     * Each test instance builds its own helper on the preferences named test.
     */
    private final SharedPreferencesHelper helper = new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), "test");

    @Test
    public void theDefaultsTypePicksTheGetter() {
        helper.put("count", 3);
        helper.put("rate", 1.5f);
        helper.put("on", true);

        assertEquals(3, helper.getSharedPreference("count", 0));
        assertEquals(1.5f, helper.getSharedPreference("rate", 0f));
        assertEquals(true, helper.getSharedPreference("on", false));
        // A missing key returns the default, which here is a Long.
        assertEquals(7L, helper.getSharedPreference("missing", 7L));
        // A default whose type has no matching getter yields null, even though the key was never
        // stored.
        assertNull(helper.getSharedPreference("count-as-text", new Object()));
    }

    @Test
    public void otherTypesAreStoredAsText() {
        helper.put("list", Collections.singletonList("a"));

        // The list was stored as its text, "[a]", so it reads back with a String default.
        assertEquals("[a]", helper.getSharedPreference("list", ""));
        helper.remove("list");
        assertFalse(helper.contain("list"));
    }
}
