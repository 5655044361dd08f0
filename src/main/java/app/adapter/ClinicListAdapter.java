/*
 * Lists clinics with name, doctor, type, address, area, a 24-hour badge, a thumbnail, a distance
 * and a rating that loads asynchronously. getView builds or reuses a row holder and fills the
 * fixed fields from the Clinic at that position. It then asks RatingCollection for the clinic's
 * ratings by its master code. Rows are recycled while requests are still running, so each bind
 * stamps the holder with a fresh token, and the callback writes to the row only if that token is
 * still current. The thumbnail and distance depend on the program of the user in the UserAccount
 * singleton.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.toolbox.NetworkImageView;
import com.zalratra.android.R;
import com.zalratra.android.model.Clinic;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.LocationManager;
import com.zalratra.android.model.RatingCollection;
import com.zalratra.android.model.RatingSummary;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.RequestManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClinicListAdapter extends ArrayAdapter<Clinic> {
    private Context context;
    private int layoutResId;
    private List<Clinic> items;

    public ClinicListAdapter(Context context, int p_layoutResId, List<Clinic> p_items) {
        super(context, p_layoutResId, p_items);

        this.items = p_items;
        this.context = context;
        this.layoutResId = p_layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(layoutResId, null);
            viewHolder.imageView = (NetworkImageView) convertView.findViewById(R.id.imageView_clinic_thumbnail);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.textView_clinic_name);
            viewHolder.doctorView = (TextView) convertView.findViewById(R.id.textView_clinic_doctor);
            viewHolder.typeImageView = (ImageView) convertView.findViewById(R.id.imageView_clinic_type_image);
            viewHolder.typeView = (TextView) convertView.findViewById(R.id.textView_clinic_type);
            viewHolder.addressView = (TextView) convertView.findViewById(R.id.textView_clinic_address);
            viewHolder.distanceView = (TextView) convertView.findViewById(R.id.textView_clinic_distance);
            viewHolder.areaCodeView = (TextView) convertView.findViewById(R.id.textView_clinic_areacode);
            viewHolder.is24HourView = (TextView) convertView.findViewById(R.id.textView_is24Hour);


            viewHolder.ratingView = (TextView) convertView.findViewById(R.id.textView_clinic_rating);
            viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            viewHolder.noRatingsView = (TextView) convertView.findViewById(R.id.textView_no_ratings);
            viewHolder.ratingLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutClinicRating);

            // The rating bar's progress drawable is tinted once per inflated row, and the tint
            // stays with the reused view.
            Drawable progress = viewHolder.ratingBar.getProgressDrawable();
            DrawableCompat.setTint(progress, context.getResources().getColor(R.color.lightBlue));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Clinic item = items.get(position);
        viewHolder.nameView.setText(item.getName());
        viewHolder.doctorView.setText(item.getDoctor());
        // A type icon resource id of zero or less is not applied to the image view.
        if(item.getTypeIconRes()>0)
            viewHolder.typeImageView.setImageResource(item.getTypeIconRes());
        viewHolder.typeView.setText(item.getTypeName());
        viewHolder.addressView.setText(item.getAddress());

        // For program id 14 the row shows no distance and uses a fixed drawable as the default
        // thumbnail instead of loading the clinic's image URL. Other programs get the distance
        // from the last known location and load the image through the shared image loader.
        if(UserAccount.getInstance().program.id == 14){
            viewHolder.distanceView.setText("");
            viewHolder.imageView.setDefaultImageResId(R.drawable.mhc_240);
        }else{
            viewHolder.distanceView.setText(item.getDistanceText(LocationManager.getInstance().getLastLocation()));
            viewHolder.imageView.setImageUrl(item.getImageUrl(), RequestManager.imageLoader);
        }

        viewHolder.areaCodeView.setText(item.getArea());

        // Reset to invisible first so a recycled row does not keep an earlier clinic's badge; the
        // badge is shown only when the clinic is open 24 hours.
        viewHolder.is24HourView.setVisibility(View.INVISIBLE);
        if(item.isOpen24Hours())
            viewHolder.is24HourView.setVisibility(View.VISIBLE);

        // Lookup clinic ratings
        Map<String, String> clinicParams = new HashMap<>();
        // The ratings request is keyed only by the clinic's master code.
        clinicParams.put("mastercode", item.getMasterCode());

        final ViewHolder holderCopy = viewHolder;
        // A new object per bind has a unique identity, so even two binds of the same clinic get
        // different tokens under the != comparison.
        final Object ratingToken = new Object();
        // Stored on the holder so the callback can tell whether the row was rebound. For example,
        // a row shows clinic A and is reused for clinic B before A's ratings arrive: A's callback
        // finds B's token and returns.
        viewHolder.ratingToken = ratingToken;
        RatingCollection.fetchRatings(clinicParams, new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                // On an error the rating views are left as they were.
                if (error != null)
                    return;
                // The row has since been bound to another request.
                if (holderCopy.ratingToken != ratingToken)
                    return;

                // The result is cast to RatingSummary, so fetchRatings must deliver that type
                // whenever error is null.
                RatingSummary summary = (RatingSummary) result;
                // An average of zero or less counts as no ratings: the rating block is hidden and
                // the no-ratings text is shown. An average of 4.5 shows "4.5" and four and a half
                // stars.
                if (summary.getAverageRating() > 0.0) {
                    holderCopy.ratingLayout.setVisibility(View.VISIBLE);
                    holderCopy.noRatingsView.setVisibility(View.GONE);

                    holderCopy.ratingView.setText(String.valueOf(summary.getAverageRating()));
                    holderCopy.ratingBar.setRating((float) summary.getAverageRating());
                } else {
                    holderCopy.ratingLayout.setVisibility(View.GONE);
                    holderCopy.noRatingsView.setVisibility(View.VISIBLE);
                }
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        LinearLayout ratingLayout;
        /**
         * Identity of the latest ratings request bound to this row, compared in the callback.
         */
        Object ratingToken;

        NetworkImageView imageView;
        TextView nameView;
        TextView doctorView;
        ImageView typeImageView;
        TextView typeView;
        TextView addressView;
        TextView distanceView;
        TextView areaCodeView;
        TextView is24HourView;

        TextView ratingView;
        RatingBar ratingBar;
        TextView noRatingsView;
    }
}
