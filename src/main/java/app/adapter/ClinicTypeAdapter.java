package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalratra.android.R;

import java.util.List;
import java.util.Map;

/**
 * Adapter class to load clinic type name and checked
 * state for each row in a clinic types ListView.
 *
 */

public class ClinicTypeAdapter extends ArrayAdapter<Map<String, String>> {

    private int layoutId = 0;
    private List<Map<String, String>> items = null;
    private Context context = null;
    private String selectedCode = null;

    /**
     * Constructor.
     *
     * @param context Context
     * @param resource int Layout id
     * @param items List of Map<String, String>
     * @param selectedCode String code of the selected clinic type
     */

    public ClinicTypeAdapter(Context context, int resource, List<Map<String, String>> items, String selectedCode) {
        super(context, resource, items);

        this.items = items;
        this.selectedCode = selectedCode;
        this.context = context;
        this.layoutId = resource;
    }

    /**
     * Binds one clinic type map. Each map needs a "name" entry and a non-null "plc" entry.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public View getView(int position, View row, ViewGroup parent) {

        ClinicTypeViewHolder holder;

        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ClinicTypeViewHolder();

            row = inflater.inflate(this.layoutId, null);
            holder.name = row.findViewById(R.id.textView_clinic_type_name);
            holder.check = row.findViewById(R.id.checkBox_clinic_type);

            row.setTag(holder);
        }
        else
        {
            holder = (ClinicTypeViewHolder)row.getTag();
        }

        Map<String, String> item = this.items.get(position);

        holder.name.setText(item.get("name"));
        // Reset first, because a recycled row may still carry the tick of the row it last showed.
        holder.check.setChecked(false);

        // Case-insensitive match on the type code. A null selectedCode never matches, so no row is
        // ticked.
        if (item.get("plc").equalsIgnoreCase(this.selectedCode)) {
            holder.check.setChecked(true);
        }

        return row;
    }

    /**
     * Internal class to hold cell-specific objects.
     */
    private static class ClinicTypeViewHolder
    {
        TextView name;
        CheckBox check;
    }
}
