package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.zalratra.android.R;

import java.util.List;

/**
 * Adapter class to load values and checked state for each row
 * in single choice ListViews.
 *
 */

public class SingleChoiceAdapter extends ArrayAdapter<String> {

    private int layoutId = 0;
    private List<String> items = null;
    private Context context = null;
    private String selected = null;

    /**
     * Constructor.
     *
     * @param context  Context
     * @param resource int layout id
     * @param items    List of String
     * @param selected String currently selected value
     */

    public SingleChoiceAdapter(Context context, int resource, List<String> items, String selected) {
        super(context, resource, items);

        this.items = items;
        this.context = context;
        this.layoutId = resource;
        this.selected = selected;
    }

    /**
     * Only stores the value. Rows already on screen keep their old tick until notifyDataSetChanged
     * or a redraw rebinds them.
     */
    public void setSelected(String selected) {
        this.selected = selected;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        CheckableViewHolder holder;

        if(row == null)
        {
            holder = new CheckableViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(this.layoutId, null);
            // The layout must have a CheckedTextView with id android.R.id.text1.
            holder.label = row.findViewById(android.R.id.text1);

            row.setTag(holder);
        }
        else
        {
            holder = (SingleChoiceAdapter.CheckableViewHolder)row.getTag();
        }

        String item = this.items.get(position);

        holder.label.setText(item);

        // Case-insensitive compare, and a null selected ticks no row. The else branch clears a
        // tick a recycled row may still show.
        if (item.equalsIgnoreCase(this.selected)) {
            holder.label.setCheckMarkDrawable(R.drawable.icon_tick);
        }
        else {
            holder.label.setCheckMarkDrawable(null);
        }

        return row;
    }

    /**
     * Internal class that holds cell-specific objects.
     */
    private static class CheckableViewHolder
    {
        CheckedTextView label;
    }
}
