/*
 * Checks how SpUtils reads and writes stored settings: defaults for missing keys, values kept by
 * type, and removal.
 */
package com.bridarex.baselib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored settings and session values every part reads through SpUtils. */
@RunWith(RobolectricTestRunner.class)
public class SpUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesKeepTheirTypeAndMissingKeysReadEmpty() {
        // Missing keys read as empty text, as false, or as the default passed in, here 1.
        assertEquals("", SpUtils.getString(context, "USERUID"));
        assertEquals("", SpUtils.get(context, "TOKEN"));
        assertFalse(SpUtils.getBoolean(context, "registTutk"));
        assertEquals(1, SpUtils.getInt(context, "mode", 1));

        // put stores each value by its own type, so the boolean and the int read back through
        // getBoolean and getInt.
        SpUtils.put(context, "BABYPRO", false);
        SpUtils.put(context, "LOCATION_CHAIR", 7);
        SpUtils.putString(context, "USERUID", "u1");
        assertFalse(SpUtils.getBoolean(context, "BABYPRO"));
        assertEquals(7, SpUtils.getInt(context, "LOCATION_CHAIR"));
        assertEquals("get reads any type as text", "7", SpUtils.get(context, "LOCATION_CHAIR"));
        assertEquals("u1", SpUtils.get(context, "USERUID"));
    }

    @Test
    public void removeForgetsTheKey() {
        SpUtils.putString(context, "unBindSubAccount", "1");
        assertTrue(SpUtils.contains(context, "unBindSubAccount"));
        // After remove, contains is false and getString falls back to empty text, as for a key
        // never stored.
        SpUtils.remove(context, "unBindSubAccount");
        assertFalse(SpUtils.contains(context, "unBindSubAccount"));
        assertEquals("", SpUtils.getString(context, "unBindSubAccount"));
    }
}
