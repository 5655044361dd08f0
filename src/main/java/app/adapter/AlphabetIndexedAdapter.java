/*
 * Lists area codes as checkable rows with a fast-scroll index of first letters. The constructor
 * scans the list once and records, for each upper-cased first letter of an area, the position of
 * its first item. It then sorts those letters into the section labels. getSections returns the
 * labels and getPositionForSection maps a label's index back to its stored position. The index is
 * built only at construction, so it matches the list in the order it had then.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.SectionIndexer;

import com.zalratra.android.R;
import com.zalratra.android.model.AreaCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AlphabetIndexedAdapter extends ArrayAdapter<AreaCode> implements SectionIndexer {
    private Context context;
    private int layoutResId;
    private List<AreaCode> items;
    /**
     * Maps each upper-cased first letter to the lowest list position whose area starts with that
     * letter.
     */
    private HashMap<String, Integer> sectionIndex;

    /**
     * Sorted keys of sectionIndex; an index into this array is what the indexer calls a section.
     */
    private String[] sections;

    public AlphabetIndexedAdapter(Context context, int resource, List<AreaCode> items) {
        super(context, resource, items);

        this.items = items;
        this.context = context;
        this.layoutResId = resource;

        sectionIndex = new HashMap<String, Integer>();
        for (int x = 0; x < this.items.size(); x++) {
            AreaCode areaCode = this.items.get(x);
            // Each area needs at least one character for substring(0, 1). For example, areas
            // "alpha", "Beta", "apex" at positions 0, 1, 2 give A→0 and B→1.
            String section = areaCode.getArea().substring(0, 1).toUpperCase();
            // Keeping only the first hit makes the stored position the first item with that
            // letter; later items with the same letter are skipped.
            if (!sectionIndex.containsKey(section)) {
                sectionIndex.put(section, x);
            }
        }

        // The sorted first letters become the section labels
        Set<String> sectionLetters = sectionIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // Sorting fixes the section order, since HashMap key order is unspecified.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        for (int i = 0; i < sectionList.size(); i++) {
            sections[i] = sectionList.get(i);
        }
    }

    @Override
    public AreaCode getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return ((AreaCode) getItem(position)).hashCode();
    }

    @Override
    public int getPositionForSection(int section) {
        // Turns a section index into its letter, then into the position recorded in the
        // constructor. With the example above, section 1 is "B" and gives position 1.
        return sectionIndex.get(sections[section]);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        // Inflates the row and caches its CheckedTextView (platform id text1) only for a new row;
        // a recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(layoutResId, null);
            viewHolder.checkedTextView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AreaCode areaCode = items.get(position);
        viewHolder.checkedTextView.setText(areaCode.getArea());
        // Both branches set the check mark, so a recycled row never keeps a tick from the item it
        // showed before.
        if (areaCode.isSelected()){
            viewHolder.checkedTextView.setCheckMarkDrawable(R.drawable.icon_tick);
        }else {
            viewHolder.checkedTextView.setCheckMarkDrawable(null);
        }

        return convertView;
    }

    private static class ViewHolder {
        CheckedTextView checkedTextView;
    }
}
