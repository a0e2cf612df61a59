/*
 * Binds each Model of the list to a row inflated from list_item, writing its title and counter
 * into the row's two text views. ArrayAdapter holds the list and supplies the count and getItem.
 */
package com.brimeno.android.crewtab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapter extends ArrayAdapter<Model> {

    public MyAdapter(Context context, ArrayList<Model> models) {
        super(context, R.layout.list_item, models);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the ListView is reused and only gets new text. Inflation with
        // attachToRoot false happens only when there is nothing to reuse, because the ListView
        // adds the row itself.
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
        }
        Model model = getItem(position);
        ((TextView) rowView.findViewById(R.id.item_title)).setText(model.getTitle());
        ((TextView) rowView.findViewById(R.id.item_counter)).setText(model.getCounter());
        return rowView;
    }
}
