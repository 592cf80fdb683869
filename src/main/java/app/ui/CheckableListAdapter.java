/*
 * Feeds a ListView with stream entries, each row showing a title, the string from
 * CameraUtils.toPushUrl and an optional check box. getCount, getItem and getView all read the
 * items list, which starts as the same list as allItems. getFilter hands out the adapter's own
 * ListFilter. The check box appears only when a checked list was supplied.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.gallalio.android.usbcamerapro.R;

import java.util.ArrayList;

/**
 * 可过滤、可显示勾选状态的ListView适配器
 */
public final class CheckableListAdapter extends ArrayAdapter {
    public final ArrayList allItems;
    public ArrayList<StreamEntry> items; public ArrayList checkedItems;
    public final ListFilter listFilter = new ListFilter(this);

    @Override
    public Filter getFilter() {
        return listFilter;
    }

    public CheckableListAdapter(Context ctx, ArrayList itemsIn, ArrayList checkedItemsIn)
    {
        super(ctx, R.layout.layout_rtmp_item, itemsIn);
        // Both fields point to the same list object until something assigns items a different
        // list.
        allItems = items = itemsIn;
        checkedItems = checkedItemsIn;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current items list, so ids change whenever that list
        // changes.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return (StreamEntry) items.get(position);
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final StreamEntry item = (StreamEntry)items.get(position);
        // Rows are recycled: a given view is reused, and every field below is set again so nothing
        // from its previous row shows.
        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.layout_rtmp_item, parent, false);
        }
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBtn);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView desc = (TextView) view.findViewById(android.R.id.text2);
        // Check state is looked up by this described string through equals, so checkedItems must
        // hold strings equal to toPushUrl's output.
        final String url = CameraUtils.toPushUrl(item);

        // Without a checked list the check box is hidden
        if (checkedItems == null) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            boolean checked = checkedItems.contains(url);
            checkBox.setChecked(checked);
        }

        title.setText(item.title);
        desc.setText(url);

        return view;
    }
}
