/*
 * Feeds a spinner with companies held as string maps and shows each entry's "companyName" value.
 * The closed spinner and its drop-down list both go through getRowView, so they share one layout
 * and one recycling path.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalratra.android.R;

import java.util.List;
import java.util.Map;

public class CompanySpinnerAdapter extends ArrayAdapter<Map<String, String>> {
    private Context context;
    private int layoutResId;
    private List<Map<String, String>> companies;

    public CompanySpinnerAdapter(Context context, int layoutResId, List<Map<String, String>> companies) {
        super(context, layoutResId, companies);
        this.context = context;
        this.layoutResId = layoutResId;
        this.companies = companies;
    }

    /**
     * Inflates the layout and caches its text view only when no view is passed in for reuse.
     * Otherwise it reads the holder from the view's tag.
     */
    private View getRowView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(layoutResId, null);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.spinner_multiple_records_textView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        Map<String, String> company = companies.get(position);
        // Only the "companyName" entry is shown; other keys in the map play no part in the row.
        viewHolder.nameView.setText(company.get("companyName"));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Routing the drop-down through the same builder makes the rows of the open list look like
        // the selected row.
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    private static class ViewHolder {
        TextView nameView;
    }
}
