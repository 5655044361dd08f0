/*
 * Lists visits, one row per EClaim, showing the visit number, provider name and date. For visits
 * whose number starts with "TV" it also shows the coloured status and the payable and incurred
 * amounts. Rows are reused through a view holder kept in the view tag.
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

public class VisitListAdapter extends ArrayAdapter<EClaim> {

    private Context context;
    private int layoutRes;
    private List<EClaim> items;

    private static class VisitViewHolder
    {
        TextView visitNoText;
        TextView clinicText;
        TextView statusText;
        TextView dateText;
        TextView payableAmountText;
        TextView incurredAmountText;
        
    }

    public VisitListAdapter(Context context, int layoutResourceId, List<EClaim> data) {
        super(context, layoutResourceId, data);

        this.items = data;
        this.context = context;
        this.layoutRes = layoutResourceId;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        VisitViewHolder holder = null;

        if(view == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new VisitViewHolder();
            view = layoutInflater.inflate(layoutRes, null);

            holder.visitNoText =(TextView)view.findViewById(R.id.textView_visit_visitNo);

            holder.clinicText= (TextView)view.findViewById(R.id.textView_visit_clinic);
            holder.statusText = (TextView)view.findViewById(R.id.textView_visit_status);
            holder.dateText = (TextView)view.findViewById(R.id.textView_visit_date);
            holder.payableAmountText = (TextView)view.findViewById(R.id.textView_payable_amount);
            holder.incurredAmountText = (TextView)view.findViewById(R.id.textView_incurred_amount);
            view.setTag(holder);
        }
        else {
            holder = (VisitViewHolder) view.getTag();
        }

        // items is the list handed to the ArrayAdapter superclass, so position indexes it
        // directly.
        EClaim item = items.get(position);


        holder.visitNoText.setText(item.getVisitNumber());

        holder.clinicText.setText(item.getProviderName());

        // Status and amounts are only shown for visit numbers starting with "TV"
        if (item.getVisitNumber().substring(0,2).equals("TV")) {
            holder.statusText.setText(item.getStatus());

            holder.statusText.setTextColor(item.getStatusColor());
            // Amounts are formatted to two decimals in the default locale; for example, 12.5
            // becomes "Payable Amount: 12.50 SGD".
            String payableAmountText = "Payable Amount: " + String.format("%.2f", item.getPayableAmount()) + " SGD";
            holder.payableAmountText.setText(payableAmountText);

            String incurredAmountText = "Incurred Amount: " + String.format("%.2f", item.getInsuredAmount()) + " SGD";
            holder.incurredAmountText.setText(incurredAmountText);

        } else {
            // The status and amount texts are cleared, so a recycled row does not keep the text of
            // an earlier "TV" visit.
            holder.statusText.setText("");

            holder.payableAmountText.setText("");

            holder.incurredAmountText.setText("");
        }

        holder.dateText.setText(DateUtils.formatDate(item.getVisitDate(), "dd/MM/yyyy"));

        return view;
    }
}
