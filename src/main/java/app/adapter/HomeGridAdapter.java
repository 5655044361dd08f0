/*
 * Supplies grid cells for a fixed array of titles, pairing each position with the drawable at the
 * same index in a typed array of icons. The cell titled "News" also shows an unread-count badge.
 * The count comes in through the constructor and can be changed later with setUnread, which asks
 * the grid to redraw so getView reapplies the badge. Cells are recycled through a holder kept in
 * the view tag.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratra.android.R;

import com.readystatesoftware.viewbadger.BadgeView;

public class HomeGridAdapter extends BaseAdapter {
    private final Context context;
    private final String[] items;
    /**
     * Read by position in getView. A NotFoundException from the lookup is caught, and the image
     * view then keeps whatever drawable it already had.
     */
    private final TypedArray icons;

    /**
     * Created on first need for the News cell when the count is nonzero, attached to that cell's
     * container, then kept and reused for later redraws.
     */
    private BadgeView badge;
    private int unread;


    public HomeGridAdapter(Context context, String[] items, TypedArray icons, int unreadCount) {
        this.context = context;
        this.items = items;
        this.icons = icons;
        this.unread = unreadCount;
    }

    /**
     * notifyDataSetChanged makes the grid call getView again, and that is where the badge text and
     * visibility are actually updated.
     */
    public void setUnread(int unread) {
        this.unread = unread;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The cell count comes from the titles alone; icons are looked up at the same indexes.
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View gridView = view;
        GridHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new GridHolder();

            gridView = inflater.inflate(R.layout.layout_home_grid_item, null);
            holder.icon = gridView.findViewById(R.id.imageView_grid_item);
            holder.title = gridView.findViewById(R.id.textView_grid_item);
            holder.container = gridView.findViewById(R.id.linearLayout1);

            gridView.setTag(holder);
        } else {
            holder = (GridHolder) gridView.getTag();
        }

        try {
            holder.icon.setImageDrawable(icons.getDrawable(i));
        } catch (Resources.NotFoundException e) {
        }

        holder.title.setText(items[i]);

        // Example: with unread at 3, the badge text becomes "3" and the badge is shown. After
        // setUnread(0), an existing badge is hidden if it is showing, and no badge is created if
        // none exists yet.
        if (items[i].equals("News")) {
            if (unread != 0) {
                if (badge == null) {
                    badge = new BadgeView(context, holder.container);
                    badge.setBadgeBackgroundColor(Color.parseColor("red"));
                }

                badge.setText(String.valueOf(unread));
                badge.show();
            } else {
                if (badge != null && badge.isShown()) {
                    badge.hide();
                }
            }
        }

        return gridView;
    }

    private static class GridHolder {
        ImageView icon;
        TextView title;
        LinearLayout container;
    }
}
