/*
 * Shows rewards as plain single-line settings rows that display only each reward's name. getView
 * inflates the given layout only when no view is offered for reuse and caches the text view in a
 * holder on the tag. It then rebinds that view from the item at the position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalratra.android.R;
import com.zalratra.android.model.Reward;

import java.util.List;

public class SettingsTextAdapter extends ArrayAdapter<Reward> {
    private Context context;
    private int layoutResId;
    private List<Reward> items;

    public SettingsTextAdapter(Context context, int p_layoutResId, List<Reward> p_items) {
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
            // The layout passed to the constructor must contain listView_settings_text, since that
            // is the only view looked up.
            viewHolder.textView = (TextView)convertView.findViewById(R.id.listView_settings_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        Reward item = items.get(position);
        // Only getName is read; no other reward fields reach the row.
        viewHolder.textView.setText(item.getName());

        return convertView;
    }

    private static class ViewHolder {
        TextView textView;
    }
}
