/*
 * Keeps the adapter's full list and narrows what it shows to the entries whose title, url or info
 * contain the query, ignoring case. Filtering builds a new list; publishing swaps it into the
 * adapter's items and refreshes the views.
 */
package app.ui;

import android.widget.Filter;

import java.util.ArrayList;

/**
 * Filters the adapter's full item list by case-insensitive substring match.
 */
public final class ListFilter extends Filter {
    public final CheckableListAdapter adapter;
    public ListFilter(CheckableListAdapter adapter) { this.adapter = adapter; }

    @Override
    public final FilterResults performFiltering(CharSequence constraint) {
        // The full list is never changed here; the results only ever replace adapter.items.
        final ArrayList<StreamEntry> all = adapter.allItems;
        final FilterResults fr = new FilterResults();
        // A null or empty query returns the full list object itself, not a copy.
        if (constraint == null || constraint.length() == 0) {
            fr.values = all;
            fr.count = all.size();
            return fr;
        }
        // Both sides are lowercased with the default locale.
        final String q = constraint.toString().toLowerCase();
        final int sz = all.size();
        final ArrayList<StreamEntry> out = new ArrayList<>(sz);
        for (int i = 0; i < sz; i++) {
            final StreamEntry o = all.get(i);
            // An entry matches when any of the three fields contains the query.
            if (o.title.toLowerCase().contains(q)
                    || o.url.toLowerCase().contains(q)
                    || o.info.toLowerCase().contains(q))
                out.add(o);
        }
        fr.values = out;
        fr.count = out.size();
        return fr;
    }

    @Override
    public final void publishResults(CharSequence c, FilterResults r) {
        // The list replaces the displayed items, which are then refreshed.
        adapter.items = (ArrayList<StreamEntry>) r.values;
        adapter.notifyDataSetChanged();
    }
}
