/*
 * Shows one contact card per title string and fills address, telephone and fax from literals
 * chosen by that title. Rows are recycled through a view holder stored in the row's tag, so each
 * bind must overwrite every field.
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

/**
 * Adapter class to load contact details for each row in a contacts ListView.
 *
 */

public class ContactAdapter extends ArrayAdapter<String> {

    private int layoutId = 0;
    private List<String> items = null;
    private Context context = null;

    /**
     * Constructor.
     *
     * @param context Context
     * @param resource int Layout id
     * @param items List of String (Names of the companies)
     */

    public ContactAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);

        this.items = items;
        this.context = context;
        this.layoutId = resource;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View row, ViewGroup parent) {

        ContactViewHolder holder;

        // A new row is inflated only when the list has none to recycle; its child views are looked
        // up once and kept in the holder.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ContactViewHolder();

            row = inflater.inflate(this.layoutId, null);
            holder.title = row.findViewById(R.id.textView_contact_title);
            holder.address = row.findViewById(R.id.textView_contact_address);
            holder.tel = row.findViewById(R.id.textView_contact_tel);
            holder.fax = row.findViewById(R.id.textView_contact_fax);

            row.setTag(holder);
        }
        else
        {
            holder = (ContactViewHolder)row.getTag();
        }

        String item = this.items.get(position);

        holder.title.setText(item);

        // One specific title gets its own address and numbers, and every other title, including
        // unknown ones, falls back to the default set. Both branches set all three fields, so a
        // recycled row never keeps another title's details.
        switch (item) {
            case "Riverside Care Clinic":
                holder.address.setText("2 Sample Street #02-02 Sample Plaza 000002");
                holder.tel.setText("(00) 5550 0003");
                holder.fax.setText("(00) 5550 0004");
                break;
            default:
                holder.address.setText("1 Example Lane #01-01 Example Tower 000001");
                holder.tel.setText("(00) 5550 0001");
                // Only the default fax text carries a prefix. The same fax literals reappear as
                // cases in ContactUsAdapter's icon switch, so they must stay identical there.
                holder.fax.setText("Fax: (00) 5550 0002");
                break;
        }

        return row;
    }

    /**
     * Internal class to hold cell-specific objects.
     */
    private static class ContactViewHolder
    {
        TextView title;
        TextView address;
        TextView tel;
        TextView fax;
    }
}
