/*
 * Supplies ProductType entries to a spinner and shows each type's name in black, both in the
 * closed spinner and in its drop-down list. ArrayAdapter builds each view from the given resource,
 * and then the text is overwritten with the name. For that to work, the resource must produce a
 * TextView.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ProductTypeSpinnerAdapter extends ArrayAdapter<ProductType> {
    private ArrayList<ProductType> values;
    private Context context;

    public ProductTypeSpinnerAdapter(final Context context, final int textViewResourceId, final ArrayList<ProductType> objects) {
        super(context, textViewResourceId, objects);
        this.context=context;
        this.values=objects;
    }

    /**
     * Counts from the list kept here, which is the same list passed to the superclass.
     */
    public int getCount(){
        return values.size();
    }

    public ProductType getItem(int position){
        return values.get(position);
    }

    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast only works if the view that ArrayAdapter returns is a TextView; if not, it
        // throws ClassCastException.
        TextView txt = (TextView) super.getView(position, convertView, parent);
        txt.setTextColor(Color.BLACK);
        txt.setText(values.get(position).get_name());
        return txt;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView txt = (TextView) super.getDropDownView(position, convertView, parent);
        txt.setTextColor(Color.BLACK);
        txt.setText(values.get(position).get_name());
        return txt;
    }
}
