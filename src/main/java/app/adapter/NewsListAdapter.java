/*
 * Shows news items as rows that contain only their title. The list starts empty and is replaced as
 * a whole by setItems, which also tells the attached view to redraw. getView inflates a fresh row
 * on every call and ignores any view offered for reuse.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalratra.android.R;
import com.zalratra.android.model.NewsItem;

import java.util.ArrayList;

public class NewsListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<NewsItem> items;

    int layoutResId;

    public NewsListAdapter(Context context) {
        this.context = context;

        this.items = new ArrayList<>();
        layoutResId = R.layout.activity_news_list_cell_disclosure;
    }

    /**
     * Stores the caller's list reference, and notifyDataSetChanged makes the attached list refresh
     * after the swap.
     */
    public void setItems(ArrayList<NewsItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id names a slot rather than a particular news
        // item.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        NewsItem item = (NewsItem)this.getItem(position);

        // Inflating on every call discards the passed view, so each scroll creates new rows.
        view = LayoutInflater.from(context).inflate(layoutResId, null);

        // Title
        TextView tvTitle = (TextView)view.findViewById(R.id.tvNewsTitle);
        tvTitle.setText(item.title);

        return view;
    }
}
