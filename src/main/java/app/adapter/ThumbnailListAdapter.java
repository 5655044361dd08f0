/*
 * Lists channels with a network-loaded thumbnail, a title and a description. getView inflates the
 * row only when no view is offered for reuse and caches its three views in a holder on the tag. It
 * then rebinds them from the channel at that position and loads the thumbnail through the shared
 * Volley image loader.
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
import com.zalratra.android.model.YoutubeChannel;
import com.zalratra.android.utility.RequestManager;

import java.util.List;

public class ThumbnailListAdapter extends ArrayAdapter<YoutubeChannel> {
    private Context context;
    private int layoutResId;
    private List<YoutubeChannel> items;

    public ThumbnailListAdapter(Context context, int resId, List<YoutubeChannel> items) {
        super(context, resId, items);

        this.items = items;
        this.context = context;
        this.layoutResId = resId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(layoutResId, null);
            // The views are looked up by the playlist row ids, so the layout passed in must
            // provide those three ids.
            viewHolder.imageView = (NetworkImageView)convertView.findViewById(R.id.imageView_playlist);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.textView_playlist_title);
            viewHolder.subtitleView = (TextView)convertView.findViewById(R.id.textView_playlist_subtitle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        YoutubeChannel channel = items.get(position);

        // A recycled NetworkImageView given a new URL loads this channel's thumbnail in place of
        // the previous one.
        viewHolder.imageView.setImageUrl(channel.getThumbnailUrl(), RequestManager.imageLoader);
        viewHolder.titleView.setText(channel.getTitle());
        // The subtitle line carries the channel's description.
        viewHolder.subtitleView.setText(channel.getDescription());

        return convertView;
    }

    private static class ViewHolder {
        NetworkImageView imageView;
        TextView titleView;
        TextView subtitleView;
    }
}
