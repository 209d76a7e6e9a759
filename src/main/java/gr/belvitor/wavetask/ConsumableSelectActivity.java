package gr.belvitor.wavetask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lets the user type a quantity for each consumable of one service. OK returns the same SERVICEID
 * and the CONSUMABLES list with the typed quantities (empty or unreadable text counts as 0);
 * cancel returns RESULT_CANCELED.
 */
public class ConsumableSelectActivity extends AppCompatActivity {
    private ListView consumableList;
    private Button okBtn;
    private Button cancelBtn;
    private String serviceid;
    private ArrayList<Consumable> consumables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumables);

        consumableList = (ListView) findViewById(R.id.listview);
        okBtn = findViewById(R.id.okBtn);
        cancelBtn = findViewById(R.id.cancelBtn);

        serviceid = getIntent().getStringExtra("SERVICEID");
        consumables = (ArrayList<Consumable>) getIntent().getSerializableExtra("CONSUMABLES");
        if (consumables == null) {
            consumables = new ArrayList<>();
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quantities are already stored in the consumables as they are typed.
                Intent intent = new Intent();
                intent.putExtra("SERVICEID", serviceid);
                intent.putExtra("CONSUMABLES", consumables);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        consumableList.setAdapter(new QuantityAdapter(this, consumables));
    }

    // "2,5" and "2.5" give 2.5; empty or unreadable text gives 0.
    static float parseQuantity(String text) {
        try {
            return Float.parseFloat(text.trim().replace(",", "."));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Rows are reused; the quantity field's tag names the consumable that its typing goes to, and
     * it is cleared while the field is refilled so refilling writes nothing back.
     */
    private static class QuantityAdapter extends ArrayAdapter<Consumable> {
        private final DecimalFormat quantityFormat = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.ROOT));

        QuantityAdapter(Context context, ArrayList<Consumable> values) {
            super(context, R.layout.consumable_item, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.consumable_item, parent, false);
                final EditText newQuantityTxt = (EditText) rowView.findViewById(R.id.consumableQuantitytxt);
                newQuantityTxt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Consumable cons = (Consumable) newQuantityTxt.getTag();
                        if (cons != null) {
                            cons.set_quantity(parseQuantity(s.toString()));
                        }
                    }
                });
            }
            TextView nameTxt = (TextView) rowView.findViewById(R.id.consumableNametxt);
            EditText quantityTxt = (EditText) rowView.findViewById(R.id.consumableQuantitytxt);

            Consumable row = getItem(position);
            nameTxt.setText(row.get_name());
            quantityTxt.setTag(null);
            // A zero quantity shows an empty field with the hint.
            quantityTxt.setText(row.get_quantity() > 0 ? quantityFormat.format(row.get_quantity()) : "");
            quantityTxt.setTag(row);
            return rowView;
        }
    }
}
