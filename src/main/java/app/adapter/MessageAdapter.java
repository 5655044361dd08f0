/*
 * Fills rows of a caller-supplied layout with notification messages. Each row shows the title, the
 * excerpt, a reformatted creation date, and a status icon that is visible only while the message
 * is unread. Each row's child views are cached in a MessageHolder stored in the view tag, so
 * recycled rows skip the lookups.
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
import com.zalratra.android.model.NotificationMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter class to store and display news messages
 *
 */
public class MessageAdapter extends ArrayAdapter<NotificationMessage> {

	/**
	 * Same list passed to the superclass; getView indexes into it by position.
	 */
	private List<NotificationMessage> messages;
	private Context context;
	private int layoutRes;

	/**
	 * Instantiates a new message adapter
	 *
	 * @param context	current context
	 * @param resource	custom layout resource
	 * @param objects	list of notification messages
	 */
	public MessageAdapter(Context context, int resource, List<NotificationMessage> objects) {
        super(context, resource, objects);
        messages = objects;
        this.context = context;
        layoutRes = resource;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
    	MessageHolder holder;
    	
    	// Without a recycled row, a new one is inflated and its four child views are looked up
    	// once and kept in the tag. A recycled row reuses the cached holder.
    	if (view == null) {
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
    		holder = new MessageHolder();
    		
    		view = inflater.inflate(layoutRes, null);
    		holder.titleView = view.findViewById(R.id.textView_message_title);
    		holder.excerpt = view.findViewById(R.id.textView_message_excerpt);
    		holder.date = view.findViewById(R.id.textView_message_created);
			holder.statusIcon = view.findViewById(R.id.imageView1);
    		
    		view.setTag(holder);
    	} else {
    		holder = (MessageHolder) view.getTag();
    	}  
    	
    	NotificationMessage message = messages.get(position);
    	

        holder.titleView.setText(message.getTitle());
        holder.excerpt.setText(message.getExcerpt());
        
        // The creation text is read as year-month-day followed by hours:minutes:seconds and
        // rewritten as abbreviated month, two-digit day and four-digit year. Both formats use the
        // default locale, so month names follow the device language.
        SimpleDateFormat rawDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        // If the text does not parse, the date view is cleared.
        try {
            Date date = rawDateFormat.parse(message.getCreated());
            SimpleDateFormat properFormat = new SimpleDateFormat("MMM dd, yyyy");
            holder.date.setText(properFormat.format(date));
        } catch (ParseException e) {
            holder.date.setText("");
        }
    	
    	// INVISIBLE rather than GONE keeps the icon's space in the layout, so row contents do not
    	// shift between read and unread messages.
    	if (message.getRead()) {
    		holder.statusIcon.setVisibility(View.INVISIBLE);
    	} else {
    		holder.statusIcon.setVisibility(View.VISIBLE);
    	}

    	return view;
	}
	
	private static class MessageHolder {
		TextView titleView;
        TextView excerpt;
        TextView date;
        ImageView statusIcon;
    }
}
