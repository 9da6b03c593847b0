/*
 * Adapter for the page-size list. getView builds a row per entry, splits the entry at its bar into
 * name and dimensions, and checks the radio button of the row whose position equals
 * AppConstants.defaultPageSizeIndex. A click on a row passes its position to
 * AppConstants.changePageSizeIndex and then redraws the list, so the mark moves to that row.
 */
package com.ixletra.xyimaging.xyscan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the page-size list. Each entry reads "name|W inches x H inches"; the default one is
 * marked, and choosing a row makes it the default.
 */
public class CustomListPageSize extends ArrayAdapter<String> {

    private final Activity context;

    public CustomListPageSize(Activity context, List<String> pageSizes) {
        super(context, R.layout.list_page_size, pageSizes);
        this.context = context;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = context.getLayoutInflater().inflate(R.layout.list_page_size, parent, false);
        // split takes a regex, so the bar is escaped; "A4|8.27 inches x 11.69 inches" gives the
        // name "A4", and an entry without a bar shows empty dimensions.
        String[] entry = getItem(position).split("\\|");
        ((TextView) rowView.findViewById(R.id.page_size_name)).setText(entry[0]);
        ((TextView) rowView.findViewById(R.id.page_size_dimensions)).setText(entry.length > 1 ? entry[1].trim() : "");
        ((RadioButton) rowView.findViewById(R.id.page_size_default)).setChecked(position == AppConstants.defaultPageSizeIndex);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConstants.changePageSizeIndex(position);
                // Rebuilds every row, so each radio button is set again from the new default
                // index.
                notifyDataSetChanged();
            }
        });
        return rowView;
    }
}
