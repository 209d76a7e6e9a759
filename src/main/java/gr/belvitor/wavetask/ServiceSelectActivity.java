/*
 * Shows the services of one product type as a checklist and returns the user's picks to the
 * activity that started it. onCreate reads the CODES, CODESERIES, SELECTED_CODESERIES,
 * SELECTED_SERVICES and TYPE extras, loads the matching services through DBAdapter, and wraps each
 * one as a ProductTitle, pre-ticking those already chosen. OK returns the selected service ids
 * along with CODES, the chosen series and TYPE. Cancel returns RESULT_CANCELED with no data.
 */
package gr.belvitor.wavetask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ServiceSelectActivity extends AppCompatActivity {
    private ListView productList;
    private Button okBtn;
    private Button cancelBtn;
    private Spinner prodSeriesSpn;
    private ProductListViewAdapter adapter;
    ArrayList<String> codes = new ArrayList<>();
    ArrayList<String> codeSeries = new ArrayList<>();
    private ArrayList<ProductTitle> products = new ArrayList<>();
    private String typeid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);


        productList = (ListView) findViewById(R.id.listview);

        okBtn = findViewById(R.id.okBtn);
        cancelBtn = findViewById(R.id.cancelBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                ArrayList<String> selected = new ArrayList<String>();
                for (ProductTitle p : products) {
                    if (p.isSelected()) {
                        selected.add(p.get_code());
                    }
                }
                // The listener reads the field only at click time, so it gets the list assigned
                // from the intent further down, not the empty initial one.
                intent.putStringArrayListExtra("CODES", codes);
                intent.putStringArrayListExtra("SERVICES", selected);
                // The spinner is only set up when there are at least two series, so the same size
                // check guards getSelectedItem; with zero or one series an empty string is
                // returned instead.
                intent.putExtra("CODESERIES", codeSeries.size() > 1 ? (String) prodSeriesSpn.getSelectedItem() : "");
                intent.putExtra("TYPE", typeid);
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

        codes = getIntent().getStringArrayListExtra("CODES");
        // A missing CODESERIES extra becomes an empty list, so the size check below fails and the
        // series row stays hidden.
        codeSeries = getIntent().hasExtra("CODESERIES") ? getIntent().getStringArrayListExtra("CODESERIES") : new ArrayList<String>();
        if (codeSeries.size() > 1) {
            LinearLayout codeSeriesLayout = findViewById(R.id.codeSeriesLayout);
            prodSeriesSpn = findViewById(R.id.prodSeriesSpn);
            String selected = getIntent().getStringExtra("SELECTED_CODESERIES");
            if (codeSeriesLayout != null) {
                codeSeriesLayout.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, codeSeries);
                prodSeriesSpn.setAdapter(adapter);
                // Preselects the series the caller passed in by looking up its position in
                // codeSeries.
                prodSeriesSpn.setSelection(adapter.getPosition(selected));
            }
        }
        ArrayList<String> selectedServices = getIntent().getStringArrayListExtra("SELECTED_SERVICES");
        typeid = getIntent().getStringExtra("TYPE");

        ArrayList<String> arrayList = new ArrayList<>();
        DBAdapter db = new DBAdapter(ServiceSelectActivity.this, false);
        db.open();
        // Quotes are doubled so the type id cannot break out of the SQL literal
        ArrayList<CustService> services = db.getServices("WHERE product_typeid='" + String.valueOf(typeid).replace("'", "''") + "'");
        db.close();
        // Each service becomes a row whose subtitle is the raw unit price and the unit name joined
        // by a slash.
        for (CustService s : services) {
            ProductTitle p = new ProductTitle(s.get_serviceid(), s.get_name(), String.format("%s/%s", s.get_unitprice(), s.get_unitname()));
            // A row starts ticked only if its service id appears in SELECTED_SERVICES.
            p.setSelected(selectedServices.contains(s.get_serviceid()));
            products.add(p);
        }
        // The callbacks do nothing here; OK reads the selection straight from each ProductTitle's
        // isSelected flag.
        adapter = new ProductListViewAdapter(this, products, new ProductListViewAdapter.itemEvent() {
            @Override
            public void onItemClick(ProductTitle p) {
            }

            @Override
            public void onCountChanged(int count) {
            }
        });

        productList.setAdapter(adapter);
    }
}
