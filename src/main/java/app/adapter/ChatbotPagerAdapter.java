/*
 * Supplies a ViewPager with a fixed sequence of full-page images. instantiateItem builds one
 * ImageView per page and destroyItem removes it. The object returned for a page is the view
 * itself, so isViewFromObject compares the two by identity.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.zalratra.android.R;

public class ChatbotPagerAdapter extends PagerAdapter {
    /**
     * Must equal the length of imageResIds, because instantiateItem indexes that array by page
     * position.
     */
    final int pageCount = 4;

    private int[] imageResIds = {
            R.drawable.chatbot_page1,
            R.drawable.chatbot_page2,
            R.drawable.chatbot_page3,
            R.drawable.chatbot_page4
    };

    private Context context;

    public ChatbotPagerAdapter(Context p_context) {
        this.context = p_context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the ImageView that instantiateItem returned, so it can be cast and removed
        // directly.
        container.removeView((ImageView) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // FIT_CENTER scales the whole image into the page and keeps its proportions.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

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
