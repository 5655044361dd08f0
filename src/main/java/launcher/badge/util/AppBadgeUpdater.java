package launcher.badge.util;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Sets the launcher icon badge. A count of 0 removes the badge.
 */
public class AppBadgeUpdater {

    public static void updateCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }
}
