/*
 * Shows a list of ProductTitle rows, each with a title, a services text and a read-only checkbox,
 * and lets a tap on a row flip that item's selection. The adapter keeps the list it was given, so
 * a tap changes the caller's objects directly. After each tap it counts the selected items,
 * reports the count and then the tapped item through itemEvent, and repaints the row highlight to
 * match the new state.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ProductListViewAdapter extends ArrayAdapter<ProductTitle> {
    private final Context context;
    private SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm"); //Παρουσίαση της ώρας
    private final ArrayList<ProductTitle> values;
    /**
     * Optional callback; when it is null, taps still toggle and repaint the row but nothing is
     * reported.
     */
    itemEvent listener;

    // Evemt για τον χειρισμό του checkbox για κάθε επιλεγμένο ως εργασία πελάτη
    public interface itemEvent{
        /**
         * Called after onCountChanged for the same tap, with the item already in its new selection
         * state.
         */
        void onItemClick(ProductTitle item);
        /**
         * Receives the number of selected items in the whole list, not only in the rows on screen.
         */
        void onCountChanged(int taskcount);
    }

    public ProductListViewAdapter(Context context, ArrayList<ProductTitle> values, itemEvent listener) {

        super(context, R.layout.product_item, values);
        this.context = context;
        this.values = values;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so the click listener set below always belongs to
        // this row and this position.
        final View rowView = inflater.inflate(R.layout.product_item, parent, false);
        final TextView txtTitle = (TextView) rowView.findViewById(R.id.productTitle);
        final TextView txtServices = (TextView) rowView.findViewById(R.id.productServices);
        final CheckBox chk = (CheckBox) rowView.findViewById(R.id.checkBox);
        // The checkbox only shows the state; changes come from the row click, which keeps the
        // item, the box and the background in step.
        chk.setEnabled(false);
        final ProductTitle item = values.get(position);
        txtTitle.setText(item.get_title());
        txtServices.setText(item.get_services());

        // Group rows hide the checkbox but a tap still toggles them.
        if (item.is_group()) {
            chk.setVisibility(View.GONE);
        }

        chk.setChecked(item.isSelected());
        if(item.isSelected())
            rowView.setBackgroundColor(context.getResources().getColor(R.color.background_highlight));
        else
            rowView.setBackgroundColor(Color.TRANSPARENT);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle(position);
                chk.setChecked(values.get(position).isSelected());

                if (listener != null) {
                    // Counts again over all values: three items with the first and third selected
                    // report 2.
                    int total=0;
                    for (ProductTitle x: values){
                        if (x.isSelected()) total++;
                    }
                    listener.onCountChanged(total);
                    listener.onItemClick(values.get(position));
                }
                if (values.get(position).isSelected())
                    rowView.setBackgroundColor(context.getResources().getColor(R.color.background_highlight));
                else rowView.setBackgroundColor(Color.TRANSPARENT);

            }
        });

        return rowView;
    }

    @Override
    public ProductTitle getItem(int position) {
        return values.get(position);
    }

    private void toggle(int position){
        values.get(position).toggle();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
