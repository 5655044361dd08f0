/*
 * Binds family members to a spinner, showing name and masked NRIC in both the closed spinner and
 * its drop-down list. Both views go through one shared bindView, which reuses rows through a view
 * holder kept in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalratra.android.R;
import com.zalratra.android.model.FamilyMember;

import java.util.List;

public class PersonSpinnerAdapter extends ArrayAdapter<FamilyMember>
{

    private Context context;
    private int layoutRes;
    private List<FamilyMember> items;

    private static class PersonViewHolder
    {
        TextView nameText;
        TextView nricText;
    }

    public PersonSpinnerAdapter(Context context, int layoutResourceId, List<FamilyMember> data) {
        super(context, layoutResourceId, data);

        this.items = data;
        this.context = context;
        this.layoutRes = layoutResourceId;

    }

    /**
     * Shared by getView and getDropDownView, so the closed spinner and its drop-down rows both use
     * the layout passed to the constructor.
     */
    private View bindView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        PersonViewHolder holder = null;

        // A new view is inflated only when there is nothing to recycle; otherwise the holder
        // stored in its tag is reused.
        if(view == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new PersonViewHolder();
            view = layoutInflater.inflate(layoutRes, null);

            holder.nameText = (TextView)view.findViewById(R.id.spinner_textView_name);
            holder.nricText = (TextView)view.findViewById(R.id.spinner_textView_nric);

            view.setTag(holder);
        }
        else {
            holder = (PersonViewHolder) view.getTag();
        }

        FamilyMember item = items.get(position);

        holder.nameText.setText(item.getName());
        holder.nricText.setText(item.getMaskedNric());

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }
}
