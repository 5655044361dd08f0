/*
 * Lists playlists with a network-loaded thumbnail, a title and a video count. getView inflates the
 * row only when no view is offered for reuse and keeps the image and text views in a holder on the
 * view's tag. It then rebinds them from the playlist at the given position and loads the thumbnail
 * through the shared Volley image loader.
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
import com.zalratra.android.model.Playlist;
import com.zalratra.android.utility.RequestManager;

import java.util.List;

public class PlaylistAdapter extends ArrayAdapter<Playlist> {
    private Context context;
    private int layoutResId;
    private List<Playlist> items;

    public PlaylistAdapter(Context context, int resId, List<Playlist> items) {
        super(context, resId, items);

        this.items = items;
        this.context = context;
        this.layoutResId = resId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        // A null convertView means a new row: its layout is inflated and its views are looked up
        // once. Recycled rows take the holder from their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(layoutResId, null);
            viewHolder.imageView = (NetworkImageView)convertView.findViewById(R.id.imageView_playlist);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.textView_playlist_title);
            viewHolder.countView = (TextView)convertView.findViewById(R.id.textView_playlist_subtitle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        Playlist playlist = items.get(position);

        // Setting a new URL on a recycled NetworkImageView makes it load this playlist's thumbnail
        // in place of the previous one.
        viewHolder.imageView.setImageUrl(playlist.getThumbnailUrl(), RequestManager.imageLoader);
        viewHolder.titleView.setText(playlist.getTitle());
        // The count gets a fixed suffix, so 12 gives "12 videos" and 1 gives "1 videos".
        viewHolder.countView.setText(String.valueOf(playlist.getItemCount()) + " videos");

        return convertView;
    }

    /**
     * Caches the row's image, title and count views for reuse.
     */
    private static class ViewHolder {
        NetworkImageView imageView;
        TextView titleView;
        TextView countView;
    }
}
