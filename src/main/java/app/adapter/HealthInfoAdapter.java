/*
 * Binds a list of label strings to rows of a caller-supplied layout. Each label becomes the row
 * title, and an exact label match picks the thumbnail drawable. getView reuses recycled rows
 * through a holder stored in the view tag, so the two child lookups happen only when a row is
 * first inflated.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratra.android.R;

import java.util.List;

/**
 * Adapter class to display health info in a list view
 *
 */
public class HealthInfoAdapter extends ArrayAdapter<String> {

	/**
	 * Same list given to the superclass; getView reads labels from it by position.
	 */
	private List<String> items;
	private Context context;
	private int layoutRes;

	/**
	 * Instantiates a new health info adapter
	 *
	 * @param context	current context
	 * @param resource	custom layout resource
	 * @param objects	list items to be displayed
	 */
	public HealthInfoAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        items = objects;
        this.context = context;
        layoutRes = resource;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
    	InfoHolder holder;
    	
    	// A null convertView means no recycled row is available, so a new row is inflated and its
    	// child views are cached in an InfoHolder set as the tag. A recycled row gets its holder
    	// back from the tag instead.
    	if (view == null) {
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
    		holder = new InfoHolder();
    		
    		view = inflater.inflate(layoutRes, null);
    		holder.thumbnail = view.findViewById(R.id.imageView_hInfo_thumbnail);
    		holder.title = view.findViewById(R.id.textView_hInfo_title);
    		
    		view.setTag(holder);
    	} else {
    		holder = (InfoHolder) view.getTag();
    	}  
    	
    	String info = items.get(position);
    	// Matching is exact and case-sensitive. "Web" and "Health Videos" get their own icons, and
    	// any other label falls to the ebooks icon, including one that differs only in case, such
    	// as "web".
    	switch (info) {
			case "Web":
				holder.thumbnail.setImageResource(R.drawable.ic_web);
				break;
			case "Health Videos":
				holder.thumbnail.setImageResource(R.drawable.icon_videos);
				break;
			default:
				holder.thumbnail.setImageResource(R.drawable.icon_ebooks);
				break;
		}
    	holder.title.setText(info);
    	
    	return view;
	}
	
	private static class InfoHolder {
		ImageView thumbnail;
		TextView title;
    }
}
