/*
 * Shows one text row per CountryCode and displays only its calling codes. Rows are recycled
 * through a holder in the row's tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalratra.android.model.CountryCode;

import java.util.List;

/**
 * Adapter showing the calling codes of a list of countries.
 *
 */

public class LabelAdapter extends ArrayAdapter<CountryCode> {

    private Context context = null;
    private int layoutId = 0;
    private List<CountryCode> items = null;

    /**
     * Constructor.
     *
     * @param context  Context
     * @param resource int layout id
     * @param items    List of CountryCode
     */
    public LabelAdapter(Context context, int resource, List<CountryCode> items) {
        super(context, resource, items);
        this.context = context;
        this.layoutId = resource;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LabelViewHolder holder;
        View row;

        if (convertView == null) {
            holder = new LabelViewHolder();

            // Inflating against the parent without attaching lets the row take the parent's layout
            // parameters. The layout must contain a view with the platform id text1.
            row = LayoutInflater.from(context).inflate(this.layoutId, parent, false);
            holder.label = row.findViewById(android.R.id.text1);

            row.setTag(holder);
        }
        else {
            holder = (LabelViewHolder) convertView.getTag();
            // A recycled row must be one this adapter inflated, since its tag is cast to the
            // holder.
            row = convertView;
        }

        CountryCode item = this.items.get(position);

        // Only the calling codes are shown, so countries sharing a code produce identical rows.
        holder.label.setText(item.getCallingCodes());

        return row;

    }

    /**
     * Internal class to hold row-specific objects.
     */
    private static class LabelViewHolder {
        TextView label;
    }

}
