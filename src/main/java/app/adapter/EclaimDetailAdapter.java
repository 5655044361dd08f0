/*
 * Renders a claim's detail screen as a list of mixed rows. Each row is described by a string map
 * whose "type" entry picks the layout, and getView inflates a fresh view for every call and fills
 * it from that map. An "F" row builds one or two nested three-column attachment grids through
 * EclaimGridAdapter, and tapping a cell opens WebViewActivity. A "D" row sends taps on its arrow
 * to the ArrowClickListener given to setListener, so the listener must be set before such a tap
 * arrives. The other row types take no input.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.WebViewActivity;
import com.zalratra.android.model.Attachment;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.utility.AuthUtils;
import com.zalratra.android.utility.FileTypeUtils;
import com.zalratra.android.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EclaimDetailAdapter extends BaseAdapter
{

    private Context context;
    /**
     * Row descriptions in display order. Each map needs a "type" key and, depending on the type,
     * "name", "value" and an optional "color" holding a decimal integer colour.
     */
    private ArrayList<HashMap<String, String>> details;
    /**
     * Attachments shown in the main grid of the "F" row; their count also fills that grid's
     * photo-count label.
     */
    private List<Attachment> photos;
    private EClaim claim;
    private ArrowClickListener listener;

    /**
     * Views of the most recently built "F" row; building that row again overwrites them.
     */
    private ExpandableHeightGridView gridView;
    private LinearLayout otherContainer;
    private ExpandableHeightGridView otherGridView;
    /**
     * Second attachment set. Only the five-argument constructor assigns it, so with the
     * four-argument one it stays null and the second grid is never built.
     */
    private List<Attachment> otherPhotos;

    /**
     * Layout resources set once in the constructor, then chosen per row type in getView.
     */
    int rowLayoutRes;
    int dropdownLayoutRes;
    int childLayoutRes;
    int messageLayoutRes;
    int headerLayoutRes;
    int footerLayoutRes;

    /**
     * Callback for taps on the arrow of "D" rows; it receives the adapter position, so the host
     * can look up the tapped row in details.
     */
    public interface ArrowClickListener {
        void onArrowClick(int position);
    }

    /**
     * Same as the five-argument constructor, but without a second attachment list.
     */
    public EclaimDetailAdapter(Context context, ArrayList<HashMap<String, String>> details, List<Attachment> photos, EClaim claim)
    {
        this.context = context;
        this.details = details;
        this.photos = photos;
        this.claim = claim;

        this.rowLayoutRes = R.layout.layout_eclaim_detail_row;
        this.dropdownLayoutRes = R.layout.layout_eclaim_detail_dropdown_row;
        this.childLayoutRes = R.layout.layout_eclaim_detail_child_row;
        this.messageLayoutRes = R.layout.layout_eclaim_message_row;
        this.headerLayoutRes = R.layout.layout_eclaim_detail_header;
        this.footerLayoutRes = R.layout.layout_eclaim_detail_footer;
    }

    public EclaimDetailAdapter(Context context, ArrayList<HashMap<String, String>> details, List<Attachment> photos, List<Attachment> otherPhotos, EClaim claim)
    {
        this.context = context;
        this.details = details;
        this.photos = photos;
        this.otherPhotos = otherPhotos;
        this.claim = claim;

        this.rowLayoutRes = R.layout.layout_eclaim_detail_row;
        this.dropdownLayoutRes = R.layout.layout_eclaim_detail_dropdown_row;
        this.childLayoutRes = R.layout.layout_eclaim_detail_child_row;
        this.messageLayoutRes = R.layout.layout_eclaim_message_row;
        this.headerLayoutRes = R.layout.layout_eclaim_detail_header;
        this.footerLayoutRes = R.layout.layout_eclaim_detail_footer;
    }

    @Override
    public int getCount()
    {
        // One list row per detail map, so header, footer and message rows are ordinary positions
        // too.
        return details.size();
    }

    @Override
    public Object getItem(int pos) {
        return details.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids change whenever rows are inserted or removed in
        // details.
        return pos;
    }

    private void arrowClicked(int position, View v)
    {
        // Passes the tap straight to the listener; the view argument is not used.
        this.listener.onArrowClick(position);
    }

    public void setListener(ArrowClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        HashMap<String, String> data = (HashMap<String, String>)getItem(position);
        // Every map must carry "type"; if it is missing, type is null and the first equals call
        // below throws.
        String type = data.get("type");

        Log.d("EclaimDetailAdapter", "[getView][type]"+type);

        // Unknown row types fall back to the recycled view
        View view = convertView;

        // Each branch inflates a new view instead of reusing convertView, so a recycled row of
        // another type never shows stale content.
        if(type.equals("H"))
        {
            view = LayoutInflater.from(context).inflate(headerLayoutRes, null);

            TextView header = (TextView) view.findViewById(R.id.listView_eclaim_detail_headerText);
            String name = data.get("name");
            header.setText(name);

        }
        else if(type.equals("V"))
        {
            view = LayoutInflater.from(context).inflate(rowLayoutRes, null);

            TextView title = (TextView) view.findViewById(R.id.eclaim_detail_title_textView);
            String name = data.get("name");
            title.setText(name);

            TextView value = (TextView) view.findViewById(R.id.eclaim_detail_value_textView);
            String string = data.get("value");
            value.setText(string);

            // color is read with Integer.parseInt, so it must be decimal integer text such as
            // "-65536" (packed ARGB for opaque red); any other text throws NumberFormatException.
            if(data.containsKey("color"))
            {
                int color = Integer.parseInt(data.get("color"));
                value.setTextColor(color);
            }

        }
        else if(type.equals("F"))
        {

            view = LayoutInflater.from(context).inflate(footerLayoutRes, null);

            // Main attachment grid: three columns, with cells built by EclaimGridAdapter with
            // deletion turned off.
            gridView = (ExpandableHeightGridView) view.findViewById(R.id.eclaim_detail_gridView);
            BaseAdapter gridViewAdapter = new EclaimGridAdapter(photos, context, claim, false);
            gridView.setAdapter(gridViewAdapter);
            gridView.setNumColumns(3);
            gridViewAdapter.notifyDataSetChanged();
            gridView.setExpanded(true);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only clicks from the main grid are handled; the id check ties this listener
                    // to that view.
                    switch (parent.getId()) {
                        case R.id.eclaim_detail_gridView:
                            FlurryAgent.logEvent("EclaimDetailAdapter_AttachmentAction");
                            // The tapped Attachment comes from the grid's own adapter, so position
                            // counts within photos, not within details.
                            final Attachment item = (Attachment) parent.getItemAtPosition(position);

                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("title", item.originalFileName);
                            intent.putExtra("url", item.url);
                            intent.putExtra("allowRefresh", true);

                            // These extras steer WebViewActivity. Local image files get
                            // fitContent. PDFs get isPdf plus the stored fileName. Every non-PDF
                            // also gets fitContent and allowZoom.
                            if(FileTypeUtils.isImageFile(item.originalFileName) && item.url.startsWith("file://"))
                            {
                                intent.putExtra("fitContent", true);

                            }
                            if (FileTypeUtils.isPdfFile(item.originalFileName)) {
                                intent.putExtra("isPdf", true);
                                intent.putExtra("fileName", item.fileName);
                            } else {
                                intent.putExtra("fitContent", true);
                                intent.putExtra("allowZoom", true);

                            }
                            // Every attachment viewer launch carries a Basic authorization header
                            // built by AuthUtils.
                            intent.putExtra("auth", AuthUtils.basicAuthHeader("ATTACHMENT_USERNAME", "ATTACHMENT_PASSWORD"));
                            context.startActivity(intent);
                            break;

                        default:
                            break;
                    }

                }
            });

            TextView grid_title = (TextView)view.findViewById(R.id.eclaim_detail_gridView_title);
            // The label shows the full count; for example, three attachments give "Number of
            // photos: 3".
            grid_title.setText("Number of photos: "+photos.size());


            // The second grid is built only when otherPhotos is non-null and non-empty; otherwise
            // the container's visibility is left as the layout inflates it.
            if(otherPhotos != null && otherPhotos.size() > 0)
            {
                otherContainer = (LinearLayout)view.findViewById(R.id.ll_eclaimOther);
                otherContainer.setVisibility(View.VISIBLE);
                otherGridView = (ExpandableHeightGridView) view.findViewById(R.id.eclaim_detail_gridViewOther);
                BaseAdapter otherGridViewAdapter = new EclaimGridAdapter(otherPhotos, context, claim, false);
                otherGridView.setAdapter(otherGridViewAdapter);
                otherGridView.setNumColumns(3);
                otherGridViewAdapter.notifyDataSetChanged();
                otherGridView.setExpanded(true);

                otherGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (parent.getId()) {
                            case R.id.eclaim_detail_gridViewOther:
                                // Same viewer launch as the main grid, but logged under its own
                                // event name so taps in the two grids can be told apart.
                                FlurryAgent.logEvent("EclaimDetailAdapter_AttachmentOtherAction");
                                final Attachment item = (Attachment) parent.getItemAtPosition(position);

                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("title", item.originalFileName);
                                intent.putExtra("url", item.url);
                                intent.putExtra("allowRefresh", true);

                                if(FileTypeUtils.isImageFile(item.originalFileName) && item.url.startsWith("file://"))
                                {
                                    intent.putExtra("fitContent", true);
                                }
                                if (FileTypeUtils.isPdfFile(item.originalFileName)) {
                                    intent.putExtra("isPdf", true);
                                    intent.putExtra("fileName", item.fileName);
                                } else {
                                    intent.putExtra("fitContent", true);
                                    intent.putExtra("allowZoom", true);

                                }
                                intent.putExtra("auth", AuthUtils.basicAuthHeader("ATTACHMENT_USERNAME", "ATTACHMENT_PASSWORD"));
                                context.startActivity(intent);
                                break;

                            default:
                                break;
                        }

                    }
                });

                TextView grid_title2 = (TextView)view.findViewById(R.id.eclaim_detail_gridViewOther_title);
                grid_title2.setText("Number of photos: "+otherPhotos.size());
            }

        }
        else if(type.equals("D"))
        {
            // Like a "V" row, but uses the dropdown layout with an arrow whose tap reports this
            // row's position.
            view = LayoutInflater.from(context).inflate(dropdownLayoutRes, null);

            TextView title = (TextView) view.findViewById(R.id.eclaim_detail_title_textView);
            String name = data.get("name");
            title.setText(name);

            TextView value = (TextView) view.findViewById(R.id.eclaim_detail_value_textView);
            String string = data.get("value");
            value.setText(string);

            if(data.containsKey("color"))
            {
                int color = Integer.parseInt(data.get("color"));
                value.setTextColor(color);
            }

            ImageView arrow = (ImageView)view.findViewById(R.id.iv_arrow_down);
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final and captured here, so the click reports the row this view
                    // was built for.
                    arrowClicked(position, v);
                }
            });

        }
        else if(type.equals("DC"))
        {
            // Child row: same name, value and colour handling as a "V" row, using the child
            // layout.
            view = LayoutInflater.from(context).inflate(childLayoutRes, null);

            TextView title = (TextView) view.findViewById(R.id.eclaim_detail_title_textView);
            String name = data.get("name");
            title.setText(name);

            TextView value = (TextView) view.findViewById(R.id.eclaim_detail_value_textView);
            String string = data.get("value");
            value.setText(string);

            if(data.containsKey("color"))
            {
                int color = Integer.parseInt(data.get("color"));
                value.setTextColor(color);
            }
        }
        else if(type.equals("M"))
        {
            // A message row shows only the value, with no title.
            view = LayoutInflater.from(context).inflate(messageLayoutRes, null);

            TextView string = (TextView) view.findViewById(R.id.eclaim_detail_value_textView);

            String value = data.get("value");
            string.setText(value);

            if(data.containsKey("color"))
            {
                int color = Integer.parseInt(data.get("color"));
                string.setTextColor(color);
            }
        }

        return view;
    }

}
