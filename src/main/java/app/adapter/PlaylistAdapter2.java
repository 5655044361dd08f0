/*
 * Lists videos with a remote thumbnail, a title and a description line, binding each VideoItem by
 * position from the list given to the constructor. Rows are recycled with a view holder stored in
 * the row's tag. Thumbnails are fetched through the shared Volley image loader in RequestManager.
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
import com.zalratra.android.model.VideoItem;
import com.zalratra.android.utility.RequestManager;

import java.util.List;

/**
 * Adapter class for dynamically loading a list with video details.
 *
 */

public class PlaylistAdapter2 extends ArrayAdapter<VideoItem> {

    private int layoutId = 0;
    private List<VideoItem> items = null;
    private Context context = null;

    /**
     * Constructor.
     *
     * @param context Context
     * @param resource int layout id
     * @param items List of VideoItem
     */

    public PlaylistAdapter2(Context context, int resource, List<VideoItem> items) {
        super(context, resource, items);

        this.items = items;
        this.context = context;
        this.layoutId = resource;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        PlaylistViewHolder holder;

        // A row is inflated only when there is nothing to recycle; its three views are found once
        // and cached.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new PlaylistViewHolder();

            row = inflater.inflate(this.layoutId, null);
            holder.image = row.findViewById(R.id.imageView_playlist);
            holder.title = row.findViewById(R.id.textView_playlist_title);
            holder.subtitle = row.findViewById(R.id.textView_playlist_subtitle);

            row.setTag(holder);
        }
        else
        {
            holder = (PlaylistViewHolder)row.getTag();
        }

        // The position indexes straight into the constructor's list, so that list must hold as
        // many items as the adapter reports.
        VideoItem video = this.items.get(position);

        // Every bind sets all three views, so a recycled row shows nothing of the video it held
        // before. A new URL on the NetworkImageView replaces the earlier request.
        holder.image.setImageUrl(video.getThumbnailUrl(), RequestManager.imageLoader);
        holder.title.setText(video.getTitle());
        holder.subtitle.setText(video.getDescription());

        return row;
    }

    /**
     * Internal class to hold cell-specific objects.
     */
    private static class PlaylistViewHolder
    {
        NetworkImageView image;
        TextView title;
        TextView subtitle;
    }
}
