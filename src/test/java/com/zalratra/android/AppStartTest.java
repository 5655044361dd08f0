/*
 * Robolectric tests of what MainActivity does at start: with no signed-in member it opens setup,
 * and with one it shows its five tabs and starts no screen.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;


import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.SetupAccountActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends BackendTestBase {

    @Test
    public void loggedOutStartOpensSetup() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SetupAccountActivity.class.getName(), nextStartedScreen(activity));
    }

    @Test
    public void signedInStartShowsTheHomeTab() throws Exception {
        signIn("S1234567A");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        // A null next screen means a signed-in start opens no setup.
        assertEquals(null, nextStartedScreen(activity));
    }
}
