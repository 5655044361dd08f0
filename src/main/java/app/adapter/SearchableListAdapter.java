/*
 * Shows CodeName items with a tick on the selected one and narrows them by a case-insensitive
 * substring match on the name. The constructor keeps the given list as the visible list and takes
 * a copy as the full set. filter rebuilds the visible list from that copy and tells the list to
 * redraw.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zalratra.android.R;
import com.zalratra.android.model.CodeName;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for a list of code/name items that can be filtered by name.
 *
 */

public class SearchableListAdapter extends BaseAdapter {

    private Context context = null;
    private int layoutId = 0;
    private CodeName selectedItem = null;

    private ArrayList<CodeName> allItems = null;
    private ArrayList<CodeName> filtered = null;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public SearchableListAdapter(Context context, CodeName selected, ArrayList<CodeName> arrayList) {
        this.context = context;
        this.layoutId = android.R.layout.simple_list_item_checked;
        this.selectedItem = selected;
        // The caller's list itself becomes the visible list, so filtering clears and refills the
        // caller's list too.
        this.filtered = arrayList;
        this.allItems = new ArrayList<>();
        this.allItems.addAll(arrayList);
    }

    public void filter(String charText) {
        String temp = charText.toLowerCase(Locale.getDefault());
        this.filtered.clear();
        // An empty query restores every item. Otherwise, a name like "General Clinic" matches the
        // query "CLIN", because both sides are lower-cased with the default locale.
        if (temp.length() == 0) {
            this.filtered.addAll(this.allItems);
        } else {
            for (CodeName item : this.allItems) {
                if (item.name.toLowerCase(Locale.getDefault()).contains(temp)) {
                    this.filtered.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.filtered.size();
    }

    @Override
    public Object getItem(int i) {
        return this.filtered.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position in the current filtered list, so it changes whenever
        // filtering changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        CodeName item = (CodeName) this.getItem(position);

        LayoutInflater inflater = LayoutInflater.from(this.context);
        View row = inflater.inflate(this.layoutId, null);

        CheckedTextView tv = row.findViewById(android.R.id.text1);
        tv.setText(item.name);

        // Items are matched to the selection by code, not name, and a null selection ticks
        // nothing.
        if (this.selectedItem != null && item.code.equals(this.selectedItem.code)) {
            tv.setCheckMarkDrawable(R.drawable.icon_tick);
        }
        else {
            tv.setCheckMarkDrawable(null);
        }

        return row;
    }

}
