/*
 * Lists rewards with a thumbnail, a title, an HTML excerpt and an expiry line. getView inflates
 * the row only when no view is offered for reuse and caches its views in a holder on the tag. It
 * then rebinds them from the reward at that position. A merchant placeholder stands in for the
 * thumbnail when a reward has no URL or its image fails to load.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zalratra.android.R;
import com.zalratra.android.model.Reward;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.RequestManager;

import java.util.List;

public class RewardListAdapter extends ArrayAdapter<Reward> {
    private Context context;
    private int layoutResId;
    private List<Reward> items;

    public RewardListAdapter(Context context, int p_layoutResId, List<Reward> p_items) {
        super(context, p_layoutResId, p_items);

        this.items = p_items;
        this.context = context;
        this.layoutResId = p_layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(layoutResId, null);
            viewHolder.imageView = (NetworkImageView)convertView.findViewById(R.id.imageView_reward);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.textView_reward_title);
            viewHolder.descView = (TextView)convertView.findViewById(R.id.textView_reward_desc);
            viewHolder.datesView = (TextView)convertView.findViewById(R.id.textView_reward_dates);
            // The error image is set once per inflated row, so any failed thumbnail load on that
            // row shows the merchant placeholder.
            viewHolder.imageView.setErrorImageResId(R.drawable.icon_merchant_placeholder);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        Reward item = items.get(position);

        // getThumbnailUrl must return a non-null string here, since isEmpty is called on it; an
        // empty URL takes the else branch.
        if (!item.getThumbnailUrl().isEmpty())
            viewHolder.imageView.setImageUrl(item.getThumbnailUrl(), RequestManager.imageLoader);
        else {
            // With a null URL, NetworkImageView shows its default image. Setting the default first
            // makes rows without a thumbnail show the placeholder instead of an image left over
            // from the reward the row showed before.
            viewHolder.imageView.setDefaultImageResId(R.drawable.icon_merchant_placeholder);
            viewHolder.imageView.setImageUrl(null, RequestManager.imageLoader);
        }

        viewHolder.titleView.setText(item.getTitle());

        // The excerpt is parsed as HTML, so its tags become styled text rather than appearing
        // literally.
        viewHolder.descView.setText(Html.fromHtml(item.getExcerpt()));

        // Only the end date is shown, as day, short month name and year after "Valid till ".
        viewHolder.datesView.setText("Valid till " + DateUtils.formatDate(item.getEndDate(), "dd MMM yyyy"));

        return convertView;
    }

    private static class ViewHolder {
        NetworkImageView imageView;
        TextView titleView;
        TextView descView;
        TextView datesView;
    }
}
