/*
 * Binds each Result to a list row that shows its question text and a true or false stamp image.
 * The adapter keeps its own reference to the list it is given, which ArrayAdapter also uses for
 * its data. setItems therefore edits that list in place instead of swapping it, so getView's
 * lookups and the inherited count stay on the same data.
 */
package com.selmeza.liedetector.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeza.liedetector.R;

import java.util.List;

public class ResultListAdapter extends ArrayAdapter<ResultActivity.Result> {

    private Context context;
    private List<ResultActivity.Result> items;
    private LayoutInflater layoutInflater;
    private Typeface typeface;

    public ResultListAdapter(Context context, List<ResultActivity.Result> items) {
        super(context, R.layout.result_list_item, items);
        this.context = context;
        this.items = items;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is passed in, and a new row is inflated only when none
        // is available.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.result_list_item, parent, false);
        }

        ResultActivity.Result r = items.get(position);

        TextView tv = (TextView) convertView.findViewById(R.id.question_text);
        tv.setText(r.question);

        ImageView v = (ImageView) convertView.findViewById(R.id.result_icon);
        if (r.lie) {
            v.setImageResource(R.drawable.false_stamp);
        } else {
            v.setImageResource(R.drawable.true_stamp);
        }

        return convertView;
    }

    public void setItems(List<ResultActivity.Result> newItems) {
        // Keep the list backing the adapter so its count stays in step with items
        if (newItems != items) {
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
        }
        notifyDataSetChanged();
    }
}
