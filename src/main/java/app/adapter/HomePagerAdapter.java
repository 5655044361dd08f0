package app.adapter;

import android.content.Context;

import app.ecard.ClinicListFragment;
import app.ecard.EcardHolderFragment;
import app.ecard.EclaimHolderFragment;
import app.ecard.HomeFragment;
import app.ecard.SettingsFragment;

/**
 * Manages the screens of the home tablayout.
 *
 */

public class HomePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /**
     * Order must match the positions in getItem, from index 0 (Home) through index 4 (Settings).
     */
    private String[] titles = {"Home   ", "Clinic Locator", "eCard", "eClaims/Visits/Benefits", "Settings"};

    public HomePagerAdapter(androidx.fragment.app.FragmentManager fm, Context context) {
        super(fm);
    }

    /**
     * The page count comes from titles, so adding a page means adding a title here and a branch in
     * getItem.
     */
    @Override
    public int getCount() {
        return this.titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles[position];
    }

    @Override
    public androidx.fragment.app.Fragment getItem (int position) {

        if (position == 0) {
            return HomeFragment.newInstance();
        }
        else if (position == 1) {
            return ClinicListFragment.newInstance();
        }
        else if (position == 2) {
            return EcardHolderFragment.newInstance();
        }
        else if (position == 3) {
            return EclaimHolderFragment.newInstance();
        }
        else {
            return SettingsFragment.newInstance();
        }

    }

    @Override
    public int getItemPosition(Object object) {
        // -2 (position none): every page is recreated when the data set changes
        return -2;
    }


}
