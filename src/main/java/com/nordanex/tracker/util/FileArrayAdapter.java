/*
 * Shows a list of Option entries in a ListView, filling each row's two text views with the entry's
 * name and its data string. A row is inflated from the given layout only when the list passes no
 * recycled view; a reused view just has its text replaced.
 */
package com.nordanex.tracker.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordanex.tracker.R;

import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<Option> {

    private Context context;
    private int layoutResourceId;
    private List<Option> items;

    public FileArrayAdapter(Context context, int layoutResourceId, List<Option> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public Option getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent the row is inflated without taking the layout parameters of a
            // parent view group.
            view = vi.inflate(layoutResourceId, null);
        }

        Option o = items.get(position);
        // A null entry leaves whatever text a recycled row already showed.
        if (o != null) {
            TextView t1 = view.findViewById(R.id.TextView01);
            TextView t2 = view.findViewById(R.id.TextView02);

            // Either text view may be absent from the layout, so each is filled only when it is
            // found.
            if(t1!=null) t1.setText(o.getName());
            if(t2!=null) t2.setText(o.getData());
        }

        return view;
    }
}
