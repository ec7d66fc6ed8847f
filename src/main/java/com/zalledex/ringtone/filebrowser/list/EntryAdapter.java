/*
 * Fills a list with FileEntry rows, replacing all rows when given a new list. Each row is the
 * stock single-line item, with the entry's label as text and its icon drawn to the left.
 */
package com.zalledex.ringtone.filebrowser.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each FileEntry's icon beside its label.
 */
public class EntryAdapter extends ArrayAdapter<FileEntry> {

    public EntryAdapter(Context context) {
        // The stock simple_list_item_1 layout's root is a TextView, which the cast in getView
        // relies on.
        super(context, android.R.layout.simple_list_item_1);
    }

    public void setEntries(List<FileEntry> entries) {
        // Clear before addAll, so the adapter holds exactly the new list and not the old entries
        // as well.
        clear();
        addAll(entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass reuses convertView when given one, so text and icon are set again on
        // every call.
        TextView view = (TextView) super.getView(position, convertView, parent);
        FileEntry entry = getItem(position);
        view.setText(entry.getLabel());
        view.setCompoundDrawablesWithIntrinsicBounds(entry.getIcon(), null, null, null);
        // The padding is in raw pixels, not density-independent units.
        view.setCompoundDrawablePadding(16);
        return view;
    }
}
