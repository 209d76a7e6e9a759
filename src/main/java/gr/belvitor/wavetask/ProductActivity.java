/*
 * Shows a checkable list of products passed in as a JSON string and returns the codes the user
 * keeps. The products extra holds an array of objects with code, title and services keys, the
 * shape Product.toShortJSON produces, and each becomes a ProductTitle that starts selected. OK
 * returns the selected codes under CODES together with the incoming type under TYPE. Cancel
 * returns RESULT_CANCELED with no data.
 */
package gr.belvitor.wavetask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends AppCompatActivity {
    private LinearLayout selectlayout;
    private CheckBox selectChk;
    private String typeid;
    private ProductListViewAdapter adapter;
    private ListView productList;
    private ArrayList<ProductTitle> products = new ArrayList<>();
    private Button okBtn, cancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        productList = (ListView) findViewById(R.id.listview);
        selectlayout=(LinearLayout) findViewById(R.id.select_layout);
        selectlayout.setVisibility(View.VISIBLE);
        selectChk=(CheckBox) findViewById(R.id.selectallchk);
        // Checked before the listener is attached, so this initial state does not run the handler
        // while adapter is still null.
        selectChk.setChecked(true);
        // Toggling the box sets every item to the same state and redraws the list, overwriting any
        // individual choices.
        selectChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    for (ProductTitle p:products) {
                        p.setSelected(true);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    for (ProductTitle p:products) {
                        p.setSelected(false);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        okBtn=(Button) findViewById(R.id.okBtn);
        cancelBtn=(Button) findViewById(R.id.cancelBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                ArrayList<String> codes = new ArrayList<String>();
                // Keeps list order and leaves out unselected items, so the returned list can be
                // empty.
                for (ProductTitle p:products
                         ) {
                    if (p.isSelected()){
                        codes.add(p.get_code());
                    }
                }
                returnIntent.putStringArrayListExtra("CODES",codes);
                returnIntent.putExtra("TYPE",typeid);
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        });
        String prods = getIntent().getStringExtra("products");
        typeid=getIntent().getStringExtra("type");
        // An empty string or unparsable JSON closes the screen. finish only requests closing, so
        // the rest of onCreate still runs and builds the adapter. A parse error partway through
        // keeps the items already read.
        if (!prods.equals("")) {

            try {
                JSONArray productsarray;
                productsarray=new JSONArray(prods);
                int N=productsarray.length();
                for (int i = 0; i < N; i++) {
                    JSONObject product = productsarray.getJSONObject(i);
                    ProductTitle p= new ProductTitle(product.getString("code"),product.getString("title"),product.getString("services"));
                    p.setSelected(true);
                    products.add(p);
                }
            } catch (JSONException e){
                finish();
            }

        } else
            finish();

        // Both item callbacks are empty, so a tap or a count change triggers nothing in this
        // activity.
        adapter = new ProductListViewAdapter(this, products, new ProductListViewAdapter.itemEvent() {
            @Override
            public void onCountChanged(int count) {

            }

            @Override
            public void onItemClick(ProductTitle item) {

            }
        });

        productList.setAdapter(adapter);
    }


}
