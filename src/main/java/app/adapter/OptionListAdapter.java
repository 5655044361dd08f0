/*
 * Shows one flat list that mixes ProgramGroup headers and ProgramItem options, in the order
 * addHeader and addItems were called. getView tells the two apart by type. A header becomes small,
 * upper-cased text on a light grey background with extra bottom padding. An option becomes a
 * checkable row that shows a tick only when its id matches the selected item. Each add method
 * calls notifyDataSetChanged, so the list refreshes right away.
 */
package app.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.zalratra.android.R;
import com.zalratra.android.model.ProgramGroup;
import com.zalratra.android.model.ProgramItem;

import java.util.ArrayList;

public class OptionListAdapter extends BaseAdapter {

    /**
     * Holds ProgramGroup headers and ProgramItem options together, in insertion order.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    /**
     * The item whose id gets the tick; when it is null, no row is ticked.
     */
    private ProgramItem selected;
    private Context context;

    private int textLayoutRes;
    private int checkedLayoutRes;

    public OptionListAdapter(Context context, ProgramItem selected)
    {
        this.context = context;
        this.textLayoutRes = android.R.layout.simple_list_item_1;
        this.checkedLayoutRes = android.R.layout.simple_list_item_checked;
        this.selected = selected;
    }

   public void addItems(ArrayList<ProgramItem> items)
   {
       this.items.addAll(items);
       notifyDataSetChanged();
   }

    public void addHeader(ProgramGroup group)
    {
        this.items.add(group);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos,  View v, ViewGroup viewGroup) {

        final Object item = getItem(pos);

        View view;

        if(item instanceof ProgramGroup)
        {
            final ProgramGroup group = (ProgramGroup)item;

            // Views are inflated fresh for every position, so header and option layouts never mix
            // through recycling.
            view = LayoutInflater.from(context).inflate(textLayoutRes, null);

            TextView text = (TextView)view.findViewById(android.R.id.text1);
            text.setText(group.group.toUpperCase());
            text.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
            text.setTextAppearance(context,  android.R.style.TextAppearance_Small);
            text.setGravity(Gravity.BOTTOM);

            // 8dp bottom padding converted to pixels
            float transformPx = 8 *context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel; for example, density 1.33
            // gives 10.64 + 0.5 = 11.14, so 11 px.
            int transformPxInt = (int) (transformPx + 0.5f);

            text.setPadding(text.getPaddingLeft(), text.getPaddingTop(), text.getPaddingRight(), transformPxInt);


        }
        else
        {
            final ProgramItem option = (ProgramItem)item;

            view = LayoutInflater.from(context).inflate(checkedLayoutRes, null);

           CheckedTextView text = (CheckedTextView)view.findViewById(android.R.id.text1);
           text.setText(option.name);
            text.setBackgroundResource(R.drawable.listview_cell_state);

            // Options are matched by id with equals, so a different ProgramItem instance with the
            // same id is still ticked.
            if(selected!= null && option.id.equals(selected.id))
            {
                text.setCheckMarkDrawable(R.drawable.icon_tick);
            }
            else
                text.setCheckMarkDrawable(null);
        }

        return view;
    }
}
