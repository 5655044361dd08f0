/*
 * Lists ebooks with a remote thumbnail and a title, binding each Ebook from the list given to the
 * constructor. Rows are recycled with a view holder kept in the row's tag, and thumbnails load
 * through the shared Volley image loader held by RequestManager.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zalratra.android.R;
import com.zalratra.android.model.Ebook;
import com.zalratra.android.utility.RequestManager;

import java.util.List;

/**
 * Adapter class for dynamically loading a list with ebook details.
 *
 */

public class EbookAdapter extends ArrayAdapter<Ebook> {

    private int layoutId = 0;
    private List<Ebook> items = null;
    private Context context = null;

    /**
     * Constructor.
     *
     * @param context Context
     * @param resource int layout id
     * @param items List of Ebook
     */

    public EbookAdapter(Context context, int resource, List<Ebook> items) {
        super(context, resource, items);

        this.items = items;
        this.context = context;
        this.layoutId = resource;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        EbookViewHolder holder;

        // Views are looked up only when a row is first inflated; recycled rows reuse them from the
        // tag.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new EbookViewHolder();

            row = inflater.inflate(this.layoutId, null);
            holder.thumbnail = row.findViewById(R.id.imageView_ebook_thumbnail);
            holder.title = row.findViewById(R.id.textView_ebook_title);

            row.setTag(holder);
        }
        else
        {
            holder = (EbookViewHolder)row.getTag();
        }

        Ebook item = this.items.get(position);

        // Setting the URL on a recycled NetworkImageView replaces any image request left from the
        // item it showed before. The row therefore ends up with this item's thumbnail rather than
        // the previous one.
        holder.thumbnail.setImageUrl(item.getThumb(), RequestManager.imageLoader);
        holder.title.setText(item.getTitle());

        return row;
    }

    /**
     * Internal class for caching row-specific views.
     */
    private static class EbookViewHolder
    {
        NetworkImageView thumbnail;
        TextView title;
    }
}
