/*
 * Shows each EClaim as one list row with its transaction number, name, status, provider name and
 * visit date. Rows are reused through a view holder kept in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalratra.android.R;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.utility.DateUtils;

import java.util.List;

public class EclaimListAdapter extends ArrayAdapter<EClaim> {

    private Context context;
    private int layoutRes;
    private List<EClaim> items;

    private static class EclaimListViewHolder
    {
        TextView transactionNoText;
        TextView nameText;
        TextView statusText;
        TextView clinicText;
        TextView dateText;
    }

    public EclaimListAdapter(Context context, int layoutResourceId, List<EClaim> data) {
        super(context, layoutResourceId, data);

        this.items = data;
        this.context = context;
        this.layoutRes = layoutResourceId;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        EclaimListViewHolder holder = null;

        // Only new rows are inflated and have their TextViews looked up; a recycled row reads its
        // holder back from the tag.
        if(view == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new EclaimListViewHolder();
            view = layoutInflater.inflate(layoutRes, null);

            holder.transactionNoText = (TextView)view.findViewById(R.id.textView_eclaim_transactionNo);
            holder.nameText = (TextView)view.findViewById(R.id.textView_eclaim_name);
            holder.statusText = (TextView)view.findViewById(R.id.textView_eclaim_status);
            holder.clinicText = (TextView)view.findViewById(R.id.textView_eclaim_clinic);
            holder.dateText = (TextView)view.findViewById(R.id.textView_eclaim_date);

            view.setTag(holder);
        }
        else {
            holder = (EclaimListViewHolder) view.getTag();
        }

        // items is the same list passed to the ArrayAdapter superclass, so position indexes it
        // directly.
        EClaim item = items.get(position);

        holder.transactionNoText.setText(item.getTransactionNo());

        holder.nameText.setText(item.getName());

        holder.statusText.setText(item.getStatus());

        holder.clinicText.setText(item.getProviderName());

        // The visit date is shown as a two-digit day, a two-digit month and a four-digit year,
        // separated by slashes.
        holder.dateText.setText(DateUtils.formatDate(item.getVisitDate(), "dd/MM/yyyy"));

        return view;
    }
}
