/*
 * Shows benefit balances as rows with the benefit's name, a coverage line built from its code, and
 * a validity period. getView inflates the row layout only when no view is offered for reuse and
 * keeps the three TextViews in a holder on the view's tag. It then rebinds them from the item at
 * the requested position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalratra.android.R;
import com.zalratra.android.model.BenefitBalance;
import com.zalratra.android.utility.DateUtils;

import java.util.List;

public class BenefitListAdapter extends ArrayAdapter<BenefitBalance> {
    private Context context;
    private int layoutResId;
    private List<BenefitBalance> items;

    public BenefitListAdapter(Context context, int p_layoutResId, List<BenefitBalance> p_items) {
        super(context, p_layoutResId, p_items);

        this.items = p_items;
        this.context = context;
        this.layoutResId = p_layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        // A null convertView means there is no row to reuse, so the layout is inflated and its
        // views are looked up once. Otherwise the holder is read back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(layoutResId, null);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.textView_benefit_name);
            viewHolder.coverageView = (TextView)convertView.findViewById(R.id.textView_benefit_coverage);
            viewHolder.dateView = (TextView)convertView.findViewById(R.id.textView_benefit_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        BenefitBalance item = items.get(position);

        viewHolder.nameView.setText(item.getName());
        // The coverage text is the item's code after a fixed "Coverage: " prefix.
        viewHolder.coverageView.setText("Coverage: " + item.getCode());
        // Both dates go through DateUtils.formatDate with the same day/month/year pattern and are
        // joined by " - ", giving text of the form dd/MM/yyyy - dd/MM/yyyy.
        viewHolder.dateView.setText(DateUtils.formatDate(item.getStartDate(), "dd/MM/yyyy") + " - " + DateUtils.formatDate(item.getEndDate(), "dd/MM/yyyy"));

        return convertView;
    }

    /**
     * Caches the row's three views so that rebinding a recycled row needs no findViewById calls.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView coverageView;
        TextView dateView;
    }
}
