package com.zalratra.android;

import static org.junit.Assert.assertEquals;


import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.SetupAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends BackendTestBase {

    @Test
    public void loggedOutStartOpensSetup() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SetupAccountActivity.class.getName(), nextStartedScreen(activity));
    }
}
