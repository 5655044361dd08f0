/*
 * Lists family members, one row each with the name and the masked NRIC. Rows are reused through a
 * view holder kept in the view tag.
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

public class FamilyListAdapter extends ArrayAdapter<FamilyMember> {

    private Context context;
    private int layoutRes;
    private List<FamilyMember> items;

    private static class FamilyViewHolder
    {
        TextView nameText;
        TextView nricText;
    }

    public FamilyListAdapter(Context context, int layoutResourceId, List<FamilyMember> data) {
        super(context, layoutResourceId, data);

        this.items = data;
        this.context = context;
        this.layoutRes = layoutResourceId;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        FamilyViewHolder holder = null;

        // A new view is inflated only when there is nothing to recycle; otherwise the holder
        // stored in the tag is reused.
        if(view == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new FamilyViewHolder();
            view = layoutInflater.inflate(layoutRes, null);

            holder.nameText = (TextView)view.findViewById(R.id.textView_family_list_name);
            holder.nricText = (TextView)view.findViewById(R.id.textView_family_list_nric);

            view.setTag(holder);
        }
        else {
            holder = (FamilyViewHolder) view.getTag();
        }

        FamilyMember item = items.get(position);

        holder.nameText.setText(item.getName());
        // The row shows the masked form returned by getMaskedNric.
        holder.nricText.setText(item.getMaskedNric());

        return view;
    }
}
