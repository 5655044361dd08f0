/*
 * Renders a contact section as one header row followed by detail rows, where each item is the
 * display string itself. The header shows a title and a photo picked by that title, or a blank row
 * for one marker value. Each detail row gets an icon chosen by matching its exact text against
 * fixed literals. Detail rows are recycled through a holder that also records the row's original
 * look, so styling applied for one item can be undone before the next bind.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratra.android.R;

import java.util.List;

/**
 * Adapter class to load details for each row in the contact section
 * (addresses, phone numbers, etc.) ListViews.
 *
 */

public class ContactUsAdapter extends ArrayAdapter<String> {

    private int layoutId = 0;
    private int imageLayoutId = 0;
    private List<String> items = null;
    private Context context = null;

    /**
     * Constructor.
     *
     * @param context  Context
     * @param resource int layout id
     * @param items    List of String
     */

    public ContactUsAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);

        this.items = items;
        this.context = context;
        this.layoutId = resource;

        this.imageLayoutId = R.layout.layout_contact_us_details_image_row;
    }

    /** Row 0 (the header) and the detail rows are two kinds, so the list reuses neither as the other. */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 0 and all later positions are type 1. A header view is therefore
        // never passed back as convertView for a detail row, whose branch expects a holder in the
        // tag.
        return position == 0 ? 0 : 1;
    }

    @SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
    @Override
    public View getView(int position, View row, ViewGroup parent) {

        String item = this.items.get(position);

        // The header branch ignores the recycled view, inflates a fresh one each time and sets no
        // tag.
        if (position == 0) {
            if ("AVIVA_NTU".equals(item)) {
                // blank header row instead of the title image
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.blank_layout, parent, false);
                return row;
            }
            else {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(this.imageLayoutId, null);

                TextView title = row.findViewById(R.id.details_title);
                ImageView image = row.findViewById(R.id.details_image);
    
                title.setText(item);
    
                // Only one title gets its own photo; any other title shows the default photo.
                if ("Riverside Care Clinic".equals(item)) {
                    image.setImageResource(R.drawable.photo_amara);
                } else {
                    image.setImageResource(R.drawable.photo_mhc_hq);
                }
    
                return row;
            }
        }
        else {
            ContactUsViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ContactUsViewHolder();

                row = inflater.inflate(this.layoutId, null);
                holder.icon = row.findViewById(R.id.details_icon);
                holder.text = row.findViewById(R.id.textView_details);
                holder.accessory = row.findViewById(R.id.details_accessory);
                // The untouched accessory visibility, text colours and background are saved once
                // per inflated row, so every later bind can restore them first.
                holder.accessoryVisibility = holder.accessory.getVisibility();
                holder.textColors = holder.text.getTextColors();
                holder.background = row.getBackground();

                row.setTag(holder);
            } else {
                holder = (ContactUsViewHolder) row.getTag();
            }

            if (holder != null && holder.text != null) {
                holder.text.setText(item == null ? "" : item);
            }

            // -1 means no literal matched and leads to the default branch below.
            int iconType = -1;

            // Matching is by exact text: address literals map to 11, phone numbers to 2, fax
            // numbers to 1, email addresses to 4, websites to 7 and the two Facebook page links to
            // 6. Any other text, or a literal that differs by one character, keeps -1.
            switch (item) {
                case "1 Example Lane #01-01 Example Tower 000001":
                case "2 Sample Street #02-02 Sample Plaza 000002":
                    iconType = 11;
                    break;
                case "(00) 5550 0001":
                case "(00) 5550 0003":
                case "(00) 5550 0005":
                    iconType = 2;
                    break;
                case "Fax: (00) 5550 0002":
                case "(00) 5550 0004":
                    iconType = 1;
                    break;
                case "health@clinic.example":
                case "benefits@insurer.example":
                case "enquiry@group.example":
                    iconType = 4;
                    break;
                case "http://www.clinic.example":
                case "http://www.group.example":
                    iconType = 7;
                    break;
                case "https://www.facebook.com/ExampleGroupPage":
                case "https://www.facebook.com/ExampleClinicPage":
                    iconType = 6;
                    break;
            }

            // Restore the saved look before styling, because the fax and default branches hide the
            // accessory and turn the text black. Without this, a recycled fax row would keep those
            // changes when it later shows a phone number.
            holder.accessory.setVisibility(holder.accessoryVisibility);
            holder.text.setTextColor(holder.textColors);
            row.setBackground(holder.background);

            switch (iconType) {
                case 1:
                    holder.icon.setImageResource(R.drawable.ic_fax);
                    holder.accessory.setVisibility(View.GONE);
                    holder.text.setTextColor(this.context.getResources().getColor(R.color.black));
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.icon_phone);
                    break;
                case 4:
                    holder.icon.setImageResource(R.drawable.icon_email_blue);
                    break;
                case 6:
                    holder.icon.setImageResource(R.drawable.ic_fb);
                    break;
                case 7:
                    holder.icon.setImageResource(R.drawable.ic_website);
                    break;
                case 11:
                    holder.icon.setImageResource(R.drawable.icon_map);
                    break;
                // Unmatched text gets a clock icon and the same plain styling as a fax row.
                default:
                    holder.icon.setImageResource(R.drawable.ic_clock2);
                    holder.accessory.setVisibility(View.GONE);
                    holder.text.setTextColor(this.context.getResources().getColor(R.color.black));
                    break;
            }

            // Rows whose accessory ended up hidden, that is fax and unmatched rows, get the plain
            // background. For example, a fax literal yields the fax icon, no accessory, black text
            // and this background.
            if (holder.accessory.getVisibility() == View.GONE) {
                row.setBackgroundResource(R.drawable.button_nude_state);
            }

        }

        return row;

    }

    /**
     * Internal class to hold row-specific objects.
     */

    private static class ContactUsViewHolder {
        ImageView icon;
        TextView text;
        ImageView accessory;
        int accessoryVisibility;
        ColorStateList textColors;
        Drawable background;
    }
}
