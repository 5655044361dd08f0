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
 * Adapter class to load company names and checked state for
 * each row in a companies ListView.
 *
 */

public class CompanySelectAdapter extends ArrayAdapter<Map<String, String>> {

    private int layoutId = 0;
    private List<Map<String, String>> items = null;
    private Context context = null;
    private String selectedId = null;

    /**
     * Constructor.
     *
     * @param context  Context
     * @param resource int Layout id
     * @param items    List of Map<String, String>
     * @param selectedId String Company record id of the selected company
     */

    public CompanySelectAdapter(Context context, int resource, List<Map<String, String>> items, String selectedId) {
        super(context, resource, items);

        this.items = items;
        this.selectedId = selectedId;
        this.context = context;
        this.layoutId = resource;
    }

    /**
     * Each map needs a "companyName" entry and a non-null "memberRecordId" entry.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View row, ViewGroup parent) {

        CompanyViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new CompanyViewHolder();

            row = inflater.inflate(this.layoutId, null);
            // Reuses the clinic type row ids, so the layout must contain textView_clinic_type_name
            // and checkBox_clinic_type.
            holder.name = row.findViewById(R.id.textView_clinic_type_name);
            holder.check = row.findViewById(R.id.checkBox_clinic_type);

            row.setTag(holder);
        } else {
            holder = (CompanyViewHolder) row.getTag();
        }

        Map<String, String> item = this.items.get(position);

        holder.name.setText(item.get("companyName"));
        // Cleared first so a recycled row does not keep another company's tick.
        holder.check.setChecked(false);

        // Selection is by member record id, compared case-insensitively; a null selectedId ticks
        // nothing.
        if (item.get("memberRecordId").equalsIgnoreCase(this.selectedId)) {
            holder.check.setChecked(true);
        }

        return row;
    }

    /**
     * Internal class that holds cell-specific objects.
     */
    private static class CompanyViewHolder {
        TextView name;
        CheckBox check;
    }

}
