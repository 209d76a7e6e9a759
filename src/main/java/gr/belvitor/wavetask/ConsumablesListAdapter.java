package gr.belvitor.wavetask;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Read-only list of consumables, one row each with the name and the quantity. Every
 * notifyDataSetChanged reports the summed quantity through onCountChanged.
 */
public class ConsumablesListAdapter extends ArrayAdapter<Consumable> {

    private final Context context;
    private final ArrayList<Consumable> values;
    private final totalCountChanged listener;
    private final DecimalFormat quantityFormat = new DecimalFormat("0.##");

    public ConsumablesListAdapter(Context context, ArrayList<Consumable> values, totalCountChanged listener) {
        super(context, R.layout.search_item, values);
        this.context = context;
        this.values = values;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.search_item, parent, false);
        TextView titleView = (TextView) rowView.findViewById(R.id.title);
        TextView detailsView = (TextView) rowView.findViewById(R.id.details);
        CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkBox);
        checkbox.setVisibility(View.GONE);

        final Consumable row = values.get(position);
        titleView.setText(row.get_name());
        // e.g. "Quantity: 2.5"
        detailsView.setText(context.getString(R.string.quantity) + ": " + quantityFormat.format(row.get_quantity()));

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(row);
            }
        });
        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        float total = 0;
        for (Consumable cons : values) {
            total += cons.get_quantity();
        }
        listener.onCountChanged(total);
    }

    public interface totalCountChanged {
        void onCountChanged(float total);

        void onItemClick(Consumable consumable);
    }
}
