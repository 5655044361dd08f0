/*
 * Backs a grid of claim attachments, one cell per Attachment showing an icon or thumbnail and the
 * original file name, with a view holder kept in each cell's tag. An attachment with a path has
 * its thumbnail fetched asynchronously through claim.loadThumbnail; one without a path is decoded
 * from a local file. When deletable is true, each cell shows a delete button. For a claim with no
 * transactionNo the attachment is removed at once; otherwise the user confirms in a dialog and
 * claim.deleteAttachment is called. In both cases the start of the request and the remaining count
 * go to the ApiResponseListener.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ApiResponseListener;
import com.zalratra.android.model.Attachment;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.ImageFileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EclaimGridAdapter extends BaseAdapter {
    private int index = 0;
    /**
     * Backing list, held by reference and shrunk by deletions, so the caller's list shrinks as
     * well.
     */
    private final List<Attachment> photos;
    private final Context context;
    private final Boolean deletable;
    private final EClaim claim;

    /**
     * Receives the start and result of deletes. It is null with the four-argument constructor, so
     * a deletable grid needs the five-argument one.
     */
    private final ApiResponseListener callback;

    public EclaimGridAdapter(List<Attachment> photos,
                             Context context, EClaim claim, Boolean deletable) {
        this.photos = photos;
        this.context = context;
        this.claim = claim;
        this.deletable = deletable;
        this.callback = null;
    }

    public EclaimGridAdapter(List<Attachment> photos,
                             Context context, EClaim claim, Boolean deletable, ApiResponseListener callback) {
        this.photos = photos;
        this.context = context;
        this.claim = claim;
        this.deletable = deletable;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int pos) {
        return photos.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Caches a cell's child views in its tag, so recycled cells skip findViewById.
     */
    private static class EclaimGridViewHolder {
        ImageView imageView;
        TextView textView;
        Button deleteButton;
        ProgressBar progressBar;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        EclaimGridViewHolder holder = null;

        // Only new cells are inflated and given a holder; a recycled cell reuses the holder found
        // in its tag.
        if (convertView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new EclaimGridViewHolder();
            convertView = layoutInflater.inflate(R.layout.layout_eclaim_grid_item, null);

            holder.imageView = (ImageView) convertView.findViewById(R.id.eclaim_grid_imageView);
            holder.textView = (TextView) convertView.findViewById(R.id.eclaim_grid_textView);
            holder.deleteButton = (Button) convertView.findViewById(R.id.eclaim_grid_delete_button);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.eclaim_grid_progressBar);

            convertView.setTag(holder);

        } else {
            holder = (EclaimGridViewHolder) convertView.getTag();
        }

            // The placeholder icon is set first, so a recycled cell does not show the previous
            // attachment's image while the new one loads. Context.getDrawable(int) exists from API
            // 21; older versions go through Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_attachment));
            } else {
                holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_attachment));
            }

            Log.d("EclaimGridViewAdapter", "mAttachments.size: " + photos.size());
            Bitmap image;
            // Tagging the ImageView with the current path lets the asynchronous callback check
            // that the cell still belongs to this attachment.
            holder.imageView.setTag(photos.get(position).getPath());
            if (photos.get(position).getPath() != null) {
                EclaimGridViewHolder finalViewHolder = holder;
                final String path = photos.get(position).getPath();
                claim.loadThumbnail(photos.get(position).getPath(), new ResultCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResult(Object result, ErrorInfo error) {

                        // If loading fails, the placeholder icon stays in place.
                        if (error != null) {
                            return;
                        }

                        // The cell may have been recycled for another attachment meanwhile.
                        if (!path.equals(finalViewHolder.imageView.getTag())) {
                            return;
                        }

                        finalViewHolder.imageView.setImageBitmap((Bitmap) result);

                    }
                });

            } else {
                // Local attachment: decoded from its file name with a 128 by 128 sampling target,
                // then passed through rotateBitmap with the attachment's getSize() value.
                image = ImageFileUtils.decodeSampledBitmap(photos.get(position).getFileName(), 128, 128);

                image = ImageFileUtils.rotateBitmap(image, photos.get(position).getSize());

                holder.imageView.setImageBitmap(image);
            }
            holder.textView.setText(photos.get(position).getOriginalFileName());

            if (deletable) {
                holder.deleteButton.setVisibility(View.VISIBLE);

                // A focusable button inside a grid cell would block the grid's own item clicks, so
                // focus is turned off.
                holder.deleteButton.setFocusable(false);

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent("EclaimGridViewAdapter_AttachmentDeleteAction");
                        // Unsubmitted claims only hold local photos, so no server call is needed
                        if (claim.transactionNo == null) {
                            callback.onRequestStarted();
                            // Removes by the position captured when this cell was bound, then
                            // refreshes and reports the new count; for example, deleting one of
                            // three photos reports 2.
                            photos.remove(position);
                            notifyDataSetChanged();
                            callback.onRequestResult(getCount(), null);

                        } else {

                            new AlertDialog.Builder(context)
                                    .setTitle("Delete")
                                    .setMessage("Are you sure you want to delete this photo?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            FlurryAgent.logEvent("EclaimGridViewAdapter_AttachmentDeleteYesAction");

                                            // Request parameters: the stored file name, the
                                            // current user's program name in upper case, and the
                                            // claim's transaction number and member record id.
                                            final UserAccount p = UserAccount.getInstance();
                                            // The Attachment is captured before the request, so on
                                            // success that object is removed rather than whatever
                                            // sits at position by then.
                                            final Attachment attachment = photos.get(position);
                                            Map<String, String> params = new HashMap<>();
                                            params.put("filename", attachment.fileName);
                                            params.put("programName", p.program.name.toUpperCase());
                                            params.put("transactionNo", claim.transactionNo);
                                            params.put("recordID", claim.memberRecordId);

                                            claim.deleteAttachment(params, new ResultCallback() {

                                                @Override
                                                public void onStart() {
                                                    // Tells the host that the request has begun.
                                                    callback.onRequestStarted();
                                                }

                                                @Override
                                                public void onResult(Object result, ErrorInfo error) {
                                                    if (error != null) {
                                                        // On failure nothing is removed, and the error is
                                                        // passed on with a null count.
                                                        callback.onRequestResult(null, error);
                                                        return;
                                                    }

                                                    Log.d("EclaimGridViewAdapter", "Image_Deleted");

                                                    photos.remove(attachment);
                                                    notifyDataSetChanged();

                                                    callback.onRequestResult(getCount(), null);

                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            FlurryAgent.logEvent("EclaimGridViewAdapter_AttachmentDeleteNoAction");
                                            dialog.cancel();
                                        }
                                    }).create().show();
                        }
                    }
                });

            } else {
                // INVISIBLE rather than GONE keeps the button's space, so cells keep the same
                // layout whether or not deletion is allowed.
                holder.deleteButton.setVisibility(View.INVISIBLE);
            }

        return convertView;
    }

}
