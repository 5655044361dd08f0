/*
 * Builds the rows of a clinic detail list from one Clinic and an optional RatingSummary, and picks
 * each row's layout only by its position. Positions 0 to 5 are fixed clinic rows: name, doctor,
 * type, address, hours and instructions. When reviews exist, position 6 holds the average rating
 * and each later position shows one review. getCount and getView must agree on this layout,
 * because the count comes from hasReviews and reviewCount and getView maps each position back to a
 * layout.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zalratra.android.R;
import com.zalratra.android.model.Clinic;
import com.zalratra.android.model.RatingSummary;
import com.zalratra.android.utility.DateUtils;

/**
 * Adapter for the list of clinic details and ratings.
 *
 */
public class ClinicDetailAdapter extends BaseAdapter {

    private Context context = null;
    private Clinic clinic = null;
    private RatingSummary ratingSummary = null;
    /**
     * Decides whether the rating row and review rows exist. When true, ratingSummary must be
     * non-null and hold at least reviewCount ratings, since getView reads both.
     */
    private boolean hasReviews = false;
    private int reviewCount = 0;


    /**
     * Constructor.
     *
     * @param context    Context
     * @param clinic     Clinic
     * @param hasReviews boolean exists ratings/reviews of this clinic
     * @param reviews    int
     * @param summary    RatingSummary
     */
    public ClinicDetailAdapter(Context context, Clinic clinic, boolean hasReviews, int reviews, RatingSummary summary) {
        this.context = context;
        this.clinic = clinic;
        this.hasReviews = hasReviews;
        this.reviewCount = reviews;
        this.ratingSummary = summary;
    }

    @Override
    public int getCount() {
        // Six fixed rows, plus one rating row and one row per review when reviews exist. For
        // example, three reviews give 7 + 3 = 10 rows, with the reviews at positions 7, 8 and 9.
        return (this.hasReviews ? 7 + this.reviewCount : 6);
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and leaves convertView unused, so nothing set for one
        // position carries over to another.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row;

        if (position == 0 || position == 1 || position == 3 || position == 4) {
            row = inflater.inflate(R.layout.layout_clinic_detail_name, null);
            TextView name = row.findViewById(R.id.textView_clinic_detail_name);

            if (position == 0) {
                name.setText(this.clinic.getName());
                // Only the clinic name is tinted; the other text rows keep the layout's colour.
                name.setTextColor(context.getResources().getColor(R.color.lightBlue));
            }
            else if (position == 1) {
                name.setText(this.clinic.getDoctor());
            }
            else if (position == 3) {
                name.setText(this.clinic.getAddress());
            }
            else if (position == 4) {
                name.setText(this.clinic.getOperatingHours());
            }

        }
        else if (position == 2) {
            row = inflater.inflate(R.layout.layout_clinic_detail_type, null);
            ImageView imageType = row.findViewById(R.id.imageView_clinic_detail_type);
            TextView textType = row.findViewById(R.id.textView_clinic_detail_type);

            // A type icon resource of 0 or less leaves the layout's default image in place.
            if (this.clinic.getTypeIconRes() > 0) {
                imageType.setImageResource(this.clinic.getTypeIconRes());
            }
            textType.setText(this.clinic.getTypeName());

        }
        else if (position == 5) {
            // The instructions layout is shown as is and needs no data.
            row = inflater.inflate(R.layout.layout_clinic_detail_instructions, null);
        }
        else if (position == 6) {
            row = inflater.inflate(R.layout.layout_clinic_detail_rating, null);
            TextView total = row.findViewById(R.id.textView_clinic_rating);
            RatingBar bar = row.findViewById(R.id.ratingBar);
            Drawable drawable;

            drawable = bar.getProgressDrawable();
            DrawableCompat.setTint(drawable, context.getResources().getColor(R.color.lightBlue));

            TextView ratingsTotal = row.findViewById(R.id.textView_total_ratings);

            total.setText(String.valueOf(this.ratingSummary.getAverageRating()));
            bar.setRating((float)this.ratingSummary.getAverageRating());
            // The singular label is used only for exactly one rating; zero and larger counts use
            // the plural.
            ratingsTotal.setText(this.ratingSummary.getNumberOfRatings() == 1 ? "1 Rating" : String.valueOf(this.ratingSummary.getNumberOfRatings()) + " Ratings");
        }
        else {

            // Every position from 7 on is a review row.
            row = inflater.inflate(R.layout.layout_clinic_rating_details, null);
            RatingBar bar = row.findViewById(R.id.ratingBar);
            Drawable drawable;

            drawable = bar.getProgressDrawable();
            DrawableCompat.setTint(drawable, context.getResources().getColor(R.color.lightBlue));

            TextView reviewRatingDate = row.findViewById(R.id.textViewRatingDate);
            TextView reviewComments = row.findViewById(R.id.textViewComments);


            // rows from position 7 on show one review each
            for (int idx=0; idx<this.reviewCount; idx++) {
                // The loop finds the review whose index is position minus 7, so position 8 binds
                // rating 1. A position with no matching index keeps the layout's default content.
                if (position - 7 == idx) {
                    bar.setRating((float)this.ratingSummary.getRatings().get(idx).getRating());

                    // Rating dates are parsed with the pattern year-month-day
                    // hours:minutes:seconds and shown as day, short month name and year, so stored
                    // dates must follow the first pattern.
                    String formattedRatingDate = DateUtils.formatDate(
                            DateUtils.parse(this.ratingSummary.getRatings().get(idx).getRatingDate(),
                                                                 "yyyy-MM-dd HH:mm:ss"),
                                                                 "dd MMM yyyy");

                    reviewRatingDate.setText(formattedRatingDate);

                    // An empty comment hides the text view entirely rather than leaving a blank
                    // line.
                    if (this.ratingSummary.getRatings().get(idx).getComment().isEmpty()) {
                        reviewComments.setVisibility(View.GONE);
                    }
                    else {
                        reviewComments.setVisibility(View.VISIBLE);
                        reviewComments.setText(this.ratingSummary.getRatings().get(idx).getComment());
                    }

                    break;
                }
            }

        }


        return row;
    }

}
