/*
 * Shows each ProductType as a row with its name and an editable count field, both enabled only
 * when the adapter is built in editing mode. Tapping the name passes that item to the listener.
 * Typing in the count writes the parsed number into that ProductType and then reports the sum of
 * all counts. The adapter keeps the caller's list, so counts changed here are seen by whoever owns
 * that list.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ProductTypeListAdapter extends ArrayAdapter<ProductType> {
    /**
     * Set once in the constructor; there is no setter, so switching modes means building a new
     * adapter.
     */
    private boolean editing;
    private final Context context;
    private SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm"); //Παρουσίαση της ώρας
    private final ArrayList<ProductType> values;
    /**
     * Optional callback; when it is null, counts are still stored but no total is reported.
     */
    totalCountChanged listener;

    public interface totalCountChanged{
        void onItemClick(ProductType item);
        void onCountChanged(int total);
    }

    public ProductTypeListAdapter(Context context, ArrayList<ProductType> values, boolean editing, totalCountChanged listener) {

        super(context, R.layout.task_item, values);
        this.context = context;
        this.values = values;
        this.editing = editing;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.product_type_item, parent, false);
        final TextView txt_productType = (TextView) rowView.findViewById(R.id.list_productNametxt);
        final EditText txt_productCount = (EditText) rowView.findViewById(R.id.list_countTxt);

        final ProductType item=values.get(position);

        txt_productType.setText(item.get_name());
        txt_productType.setEnabled(editing);
        txt_productType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });

        txt_productCount.setEnabled(editing);
        // The text is set before the watcher is attached, so filling the field does not write a
        // count back or report a total.
        txt_productCount.setText(String.valueOf(item.get_count()));
        txt_productCount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is not a whole number, such as an empty field or "1a", throws and is
                // ignored: the stored count keeps its last value and no total is sent.
                try {
                    int value = Integer.parseInt(s.toString());
                    // The position is captured from this getView call, so the count goes to the
                    // type this row was built for.
                    values.get(position).set_count(value);
                    if (listener != null){
                        // Adds up every type's count: counts 2, 0 and 5 report 7.
                        int total=0;
                        for (ProductType x : values){
                            total+= x.get_count();
                        }
                        listener.onCountChanged(total);
                    }
                } catch (NumberFormatException nfe) {

                }
                return;
            }
        });
        return rowView;
    }

    @Override
    public ProductType getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
