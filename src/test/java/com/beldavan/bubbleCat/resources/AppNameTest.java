/*
 * Checks under Robolectric that the string resource app_name, read through this package's R class,
 * is "bubbleCat".
 */
package com.beldavan.bubbleCat.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppNameTest {

    @Test
    public void appNameIsReadThroughTheWrappedId() {
        assertEquals("bubbleCat", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
