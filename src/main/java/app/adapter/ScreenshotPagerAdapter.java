/*
 * Feeds a ViewPager a fixed set of screenshot images. It creates one ImageView per page on demand
 * and removes it when the pager discards that page. The view doubles as the page key, so
 * isViewFromObject is an identity check.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.zalratra.android.R;

public class ScreenshotPagerAdapter extends PagerAdapter {
    /**
     * Must match the length of imageResIds, because getCount limits the positions passed to
     * instantiateItem.
     */
    final int pageCount = 3;

    private int[] imageResIds = {
            R.drawable.screenshot_locator,
            R.drawable.screenshot_ecard,
            R.drawable.screenshot_eclaim
    };

    private Context context;

    public ScreenshotPagerAdapter(Context p_context) {
        this.context = p_context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // No scale type is set here, so the ImageView's default scaling applies to each
        // screenshot.
        ImageView imageView = new ImageView(context);

        imageView.setImageResource(imageResIds[position]);
        container.addView(imageView);

        return imageView;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
