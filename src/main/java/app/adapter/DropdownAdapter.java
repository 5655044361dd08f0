/*
 * Restyles the standard spinner row with padding, white text and a down-arrow drawable on its
 * right.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalratra.android.R;
import com.zalratra.android.model.CodeLabel;

import java.util.List;

/**
 *
 * Adapter for a tailored drop-down Spinner with an accessory arrow.
 *
 */
public class DropdownAdapter extends ArrayAdapter<CodeLabel> {

    private Context context = null;

    public DropdownAdapter(Context context, int layoutResourceId, List<CodeLabel> items) {
        super(context, layoutResourceId, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the row layout to be a bare TextView, which ArrayAdapter's default
        // binding also expects.
        TextView v = (TextView) super.getView(position, convertView, parent);
        // 8 dp converted to pixels and rounded: a density of 2.0 gives 16.5, which is truncated to
        // 16.
        int padding = (int) ((8 * this.context.getResources().getDisplayMetrics().density) + 0.5f);
        v.setPadding(padding, padding, padding, padding);
        v.setTextColor(this.context.getResources().getColor(R.color.white));
        v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.accessory_arrow_down, 0);
        // Unlike the padding above, this 8 is raw pixels.
        v.setCompoundDrawablePadding(8);
        return v;
    }

}
