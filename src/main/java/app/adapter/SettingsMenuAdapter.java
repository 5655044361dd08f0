/*
 * Builds the settings list from string maps whose "type" entry picks the row layout. "H" is a
 * header, "V" a name with a value, "D" a name with a disclosure, and "VD" a name, value and
 * disclosure. Each getView call inflates a fresh row for that type and fills it from the map's
 * "name" and "value" entries. For "D" and "VD" rows at certain positions, the login state and
 * program settings in the UserAccount singleton decide whether the row is greyed out. The order of
 * the items therefore has to stay in step with these position checks.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalratra.android.R;
import com.zalratra.android.model.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsMenuAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items;

    /**
     * One layout per row type, chosen in getView by the item's "type" value.
     */
    int headerLayoutResId, cellLayoutResId, disclosureLayoutResId, valueDisclosureLayoutResId;

    /**
     * The raw ArrayList is stored in a typed field without a check, so each element must be a
     * HashMap of strings with a "type" key.
     */
    public SettingsMenuAdapter(Context p_context, ArrayList p_items) {
        this.context = p_context;
        this.items = p_items;

        this.headerLayoutResId = R.layout.fragment_settings_list_cell_header;
        this.cellLayoutResId = R.layout.fragment_settings_list_cell;
        this.disclosureLayoutResId = R.layout.fragment_settings_list_cell_disclosure;
        this.valueDisclosureLayoutResId = R.layout.fragment_settings_list_cell_value_disclosure;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        HashMap<String, String> item = (HashMap<String, String>) this.getItem(position);
        // "type" must be present, since equals is called on it.
        String type = (String) item.get("type");

        if (type.equals("H")) {
            // A new row is inflated for every item and the passed view is discarded, so header
            // rows never reuse a cell layout.
            view = LayoutInflater.from(context).inflate(headerLayoutResId, null);

            TextView tv = (TextView) view.findViewById(R.id.listView_settings_headerText);
            tv.setText(item.get("name"));
            // A header with an empty name is set to 20 pixels high, giving a plain spacer row.
            if(item.get("name").isEmpty())
                tv.setHeight(20);
        } else if (type.equals("V")) {
            view = LayoutInflater.from(context).inflate(cellLayoutResId, null);

            ((TextView) view.findViewById(R.id.listView_settings_text)).setText(item.get("name"));
            ((TextView) view.findViewById(R.id.listView_settings_value)).setText(item.get("value"));
        } else if (type.equals("D")) {

            view = LayoutInflater.from(context).inflate(disclosureLayoutResId, null);

            TextView tv= ((TextView) view.findViewById(R.id.listView_settings_text));
            tv.setText(item.get("name"));
            // Only the row whose name equals the settings_setup_asst string is shown in bold.
            if(item.get("name").equals(context.getResources().getString(R.string.settings_setup_asst)))
                tv.setTypeface(null, Typeface.BOLD);

            // Grey out menu items that are unavailable in the current login state
            boolean logged = UserAccount.getInstance().loggedIn;
            // A row is greyed in three cases. First, logged out at position 8 or 9. Second, logged
            // in without the full menu at position 8, unless the program's login type is 1 and
            // allowLogin is "Y". Third, position 14 unless that same login-type and allowLogin
            // condition holds, whatever the login state. For example, a user logged in with the
            // full menu and login type 2 sees position 8 normal but position 14 greyed.
            if(
                    (!UserAccount.getInstance().loggedIn &&(position==8||position==9))||
                    (UserAccount.getInstance().loggedIn && !UserAccount.getInstance().program.fullMenuEnabled
                            && (position==8 &&
                            !(UserAccount.getInstance().program.loginType == 1 && UserAccount.getInstance().allowLogin.equals("Y"))))||
                    (position == 14 &&
                            !(UserAccount.getInstance().program.loginType == 1 && UserAccount.getInstance().allowLogin.equals("Y")))
            ){
                // A greyed row gets grey text and a plain white background on its disclosure
                // layout.
                tv.setTextColor(context.getResources().getColor(R.color.lightGrey3));
                RelativeLayout cellDisclosure = (RelativeLayout)view.findViewById(R.id.listView_settings_disclosure);

                cellDisclosure.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }

        // This is a separate if rather than an else-if, but "VD" cannot match the earlier types,
        // so at most one branch inflates a view.
        if (type.equals("VD")) {
            view = LayoutInflater.from(context).inflate(valueDisclosureLayoutResId, null);

            TextView tv= ((TextView) view.findViewById(R.id.listView_settings_text));
            tv.setText(item.get("name"));
            ((TextView) view.findViewById(R.id.listView_settings_value)).setText(item.get("value"));
            // Grey out menu items that are unavailable in the current login state
            if(
                    (!UserAccount.getInstance().loggedIn && (position==6||position==7))||
                    (UserAccount.getInstance().loggedIn && position==6 &&
                            !(UserAccount.getInstance().program.loginType == 1 && UserAccount.getInstance().allowLogin.equals("Y") && !UserAccount.getInstance().getEncodedPassword().isEmpty()))
            ){
                // Reached when logged out at position 6 or 7, or logged in at position 6 unless
                // the login type is 1, allowLogin is "Y" and the stored encoded password is
                // non-empty. For example, a logged-in user with an empty encoded password sees
                // position 6 greyed.
                tv.setTextColor(context.getResources().getColor(R.color.lightGrey3));

                RelativeLayout cellValueDisclosure = (RelativeLayout)view.findViewById(R.id.listView_settings_value_disclosure);
                cellValueDisclosure.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }

        // An unrecognised type inflates nothing, so the view passed in is returned as it came,
        // which may be null.
        return view;
    }
}
