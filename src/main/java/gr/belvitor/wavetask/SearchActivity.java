/*
 * Lets the user pick a client or a product from server results and returns it to the calling
 * activity. The intent supplies the kinds to offer, the server address and a customer id. On
 * start, nearby entries are loaded from the last known location; the search button either runs a
 * text search or, when the text is empty, reloads the nearby entries. Each entry's id starts with
 * C or P, or is -1 for adding a client. A tap only records that id; OK then fetches the full
 * details and finishes with them as result extras.
 */
package gr.belvitor.wavetask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    private Button okBtn;
    private Button cancelBtn;
    private Button searchBtn;
    /**
     * Starts empty and is handed to the adapter in onCreate.
     */
    private ArrayList<ListItem> listItems = new ArrayList<>();
    private GeneralListViewAdapter adapter = null;
    /**
     * Id of the last tapped entry: "C" plus a company id, "P" plus a product id, or "-1". It is
     * null until the first tap, and while it is null OK does nothing.
     */
    private String selectedClient;
    /**
     * The activity itself, kept so the anonymous listeners can pass it to tasks and read strings.
     */
    Context _ctx;
    private ListView searchList;
    private EditText searchTxt;
    /**
     * Kinds requested by the caller in the TYPE extra, CLIENT and/or PRODUCT. It must be present,
     * because every result handler calls contains on it.
     */
    private ArrayList<String> searchtype;
    private String urltxt,customerid;
    private double lat,lon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        _ctx=this;
        searchList=  (ListView) findViewById(R.id.listview);
        okBtn = (Button) findViewById(R.id.okBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        searchBtn = (Button) findViewById(R.id.searchBtn);
        searchTxt = (EditText) findViewById(R.id.searchtxt);

        // Ενέργεια αφού επιλέξει κάποιος έναν από τους πελάτες ή τα προιόντα που θέλει
        okBtn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // Nothing has been picked yet, so the tap is ignored and the activity
                        // stays open.
                        if (selectedClient == null) return;
                        // "-1" is the "add client" entry
                        if (selectedClient.startsWith("C") || selectedClient.equals("-1")){
                            // Real client ids need a CLIENT_INFO fetch; -1 needs none.
                            if (!selectedClient.equals("-1")) {
                                // substring(1) drops the C prefix, so a pick of "C42" asks for
                                // client 42.
                                new DataSynchronizedAsyncTask(_ctx, urltxt, customerid, new String[]{"CLIENT_INFO"}, new DataSynchronizedAsyncTask.taskCompleted() {
                                    @Override
                                    public void status(String status) {
                                        // A FAILED reply, or one equal to the search string
                                        // resource, leaves the activity open and sets no result.
                                        if (!status.equals("FAILED") && !status.equals(getResources().getString(R.string.search))) {
                                            Intent intent = new Intent();
                                            // TYPE tells the caller whether client extras or
                                            // product extras follow.
                                            intent.putExtra("TYPE", "CLIENT");

                                            try {
                                                // Each getString throws JSONException when its key
                                                // is missing, and that cancels the whole result.
                                                JSONObject jsonObj = new JSONObject(status);
                                                intent.putExtra("CLIENT_ID", jsonObj.getString("id"));
                                                intent.putExtra("CLIENT_CODE", jsonObj.getString("code"));
                                                // A JSON null reads as the text "null", which is
                                                // then removed: surname "S" with a null name gives
                                                // "S ".
                                                intent.putExtra("CLIENT_NAME", (jsonObj.getString("surname") + " " + jsonObj.getString("name")).replace("null", ""));
                                                // The address puts street, number and area on the
                                                // first line and postal code and city on the second,
                                                // with any null blanked in the same way.
                                                intent.putExtra("CLIENT_ADDRESS", (jsonObj.getString("address") + " " + jsonObj.getString("number") + ", " + jsonObj.getString("area") + "\n" + jsonObj.getString("postal_code") + ", " + jsonObj.getString("city")).replace("null", ""));
                                                intent.putExtra("CLIENT_ADDRESS2", "");
                                                // "null, " is removed first so that its separator
                                                // goes too, then a trailing separator. For example,
                                                // phones "p1", null, null give "p1, null, null",
                                                // then "p1, null", then "p1, ", then "p1".
                                                intent.putExtra("CLIENT_PHONES", (jsonObj.getString("phone1") + ", " + jsonObj.getString("phone2") + ", " + jsonObj.getString("phone3")).replace("null, ", "").replace("null", "").replaceAll(", $", ""));
                                                // With profession and both VAT fields null,
                                                // "null\nnull - null" becomes "null\n" and then "".
                                                // With one VAT field null, it goes with its " - ".
                                                intent.putExtra("CLIENT_EXTRA", (jsonObj.getString("profession") + "\n" + jsonObj.getString("vat_no") + " - " + jsonObj.getString("vat_office")).replace("null - null", "").replace(" - null", "").replace("null - ", "").replace("null\n",""));
                                            } catch (final JSONException e) {
                                                // One missing key cancels the result instead of
                                                // returning partial data.
                                                setResult(RESULT_CANCELED, null);
                                                finish();
                                                return;
                                            }
                                            setResult(Activity.RESULT_OK, intent);
                                            finish();
                                        }
                                    }
                                }
                                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,selectedClient.substring(1));
                            }
                            else{
                                // For -1 the activity finishes at once with only TYPE and
                                // CLIENT_ID set, without contacting the server.
                                Intent intent = new Intent();
                                intent.putExtra("TYPE", "CLIENT");
                                intent.putExtra("CLIENT_ID", "-1");
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }

                        // This is not an else: a C or -1 id never starts with P, so at most one
                        // branch runs per tap.
                        if (selectedClient.startsWith("P")){
                            // Asks for PRODUCT_INFO with the id after the P prefix; the reply is
                            // checked the same way as for clients.
                            new DataSynchronizedAsyncTask(_ctx, urltxt, customerid, new String[]{"PRODUCT_INFO"}, new DataSynchronizedAsyncTask.taskCompleted() {
                                @Override
                                public void status(String status) {
                                    if (!status.equals("FAILED") && !status.equals(getResources().getString(R.string.search))) {


                                        Intent intent = new Intent();
                                        intent.putExtra("TYPE", "PRODUCT");

                                        try {
                                            JSONObject jsonObj = new JSONObject(status);
                                            intent.putExtra("PRODUCT_ID", jsonObj.getString("id"));
                                            intent.putExtra("PRODUCT_ALIAS", jsonObj.getString("alias"));
                                            intent.putExtra("PRODUCT_CODE", jsonObj.getString("code"));
                                            intent.putExtra("PRODUCT_TYPEID", jsonObj.getString("typeid"));
                                            intent.putExtra("PRODUCT_SERVICES", jsonObj.getString("services"));
                                            // The product's companyid is returned under CLIENT_ID,
                                            // next to the product extras.
                                            intent.putExtra("CLIENT_ID", jsonObj.getString("companyid"));
                                        }
                                        catch (final JSONException e) {
                                            setResult(RESULT_CANCELED, null);
                                            finish();
                                            return;
                                        }
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }
                                }
                            }
                            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,selectedClient.substring(1));

                        }
                    }
                }


        );

        // Ενέργεια αφού επιλέξει ακύρωση
        cancelBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v){
                        setResult(RESULT_CANCELED, null);
                        finish();
                    }
                }
        );

        searchBtn.setOnClickListener(new View.OnClickListener()
             {
                 @Override
                 public void onClick(View v){
                     // The text is used as typed, without trimming, so a single space still runs a
                     // search.
                     String keystr=searchTxt.getText().toString();
                     if (!keystr.isEmpty()) {
                         // SEARCH gets the key text as its only parameter.
                         new DataSynchronizedAsyncTask(_ctx, urltxt, customerid, new String[]{"SEARCH"}, new DataSynchronizedAsyncTask.taskCompleted() {
                                     @Override
                                     public void status(String s) {
                                         if (!s.equals("FAILED")) {
                                             try {
                                                 // A reply that is not a JSON array, or an element
                                                 // that is not an object, throws and leaves the
                                                 // current list as it was.
                                                 JSONArray jsonArr = new JSONArray(s);
                                                 int len = jsonArr.length();
                                                 ArrayList<ListItem> itms = new ArrayList<>();
                                                 for (int i = 0; i < len; i++){
                                                     JSONObject jorec = jsonArr.getJSONObject(i);
                                                     // Records without a field key are skipped; the
                                                     // matched field decides which kind of entry a record
                                                     // becomes.
                                                     if (jorec.has("field")){
                                                        String fld=jorec.getString("field");
                                                        if (searchtype.contains("CLIENT")){
                                                            // A client match on phone, VAT number or name
                                                            // becomes a C entry keyed by companyid, with the
                                                            // matched text as the fourth value.
                                                            if (fld.equals("PHONE")||(fld.equals("VAT_NO"))||(fld.equals("NAME"))) {
                                                                    itms.add(
                                                                            new ListItem(
                                                                                "C" + jorec.getString("companyid"),
                                                                                jorec.getString("alias"),
                                                                                jorec.getString("location"),
                                                                                jorec.getString("field_value")
                                                                            )
                                                                    );
                                                            }
                                                        }
                                                        // This check runs apart from the client check; with
                                                        // both kinds requested, the field value still lets a
                                                        // record match only one of them.
                                                        if (searchtype.contains("PRODUCT")){
                                                            if (fld.equals("PRODUCT")) {
                                                                itms.add(
                                                                        new ListItem(
                                                                                "P" + jorec.getString("productid"),
                                                                                jorec.getString("alias"),
                                                                                jorec.getString("location"),
                                                                                jorec.getString("field_value")
                                                                        )
                                                                );
                                                            }

                                                        }

                                                     }

                                                 }

                                         // The add-client entry is added after the results, so it
                                         // shows last even when nothing matched.
                                         if (searchtype.contains("CLIENT"))
                                             itms.add(
                                                     new ListItem(
                                                             "-1",
                                                             _ctx.getString(R.string.add_client),
                                                             _ctx.getString(R.string.other),
                                                             ""
                                                     )
                                             );

                                         // The adapter's old contents are replaced. selectedClient
                                         // is not cleared, so an earlier pick still works for OK
                                         // even if it is no longer listed.
                                         adapter.clear();
                                         adapter.addAll(itms);
                                         adapter.notifyDataSetChanged();
                                     } catch (final JSONException e) {

                                         }

                                     }
                                     else{
                                             // A failed search gives a fallback only to client
                                             // pickers: their list shrinks to the add-client entry
                                             // marked as no result. A product-only picker keeps
                                             // its old list.
                                             if (searchtype.contains("CLIENT")){
                                                 ArrayList<ListItem> itms = new ArrayList<>();
                                                 itms.add(
                                                         new ListItem(
                                                                 "-1",
                                                                 _ctx.getString(R.string.add_client),
                                                                 _ctx.getString(R.string.no_result),
                                                                 ""
                                                         )
                                                 );
                                                 adapter.clear();
                                                 adapter.addAll(itms);
                                                 adapter.notifyDataSetChanged();
                                             }
                                         }
                                 }

                             }
                     ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,keystr);
                 }
                 else {
                     // Empty text reloads the nearby list instead of searching.
                     findNearests();
                 }
                 }
             }
        );

        // These extras are read after the listeners are set, but no listener can run before
        // onCreate returns, so the values are ready for every handler.
        this.searchtype=getIntent().getStringArrayListExtra("TYPE");
        this.urltxt=getIntent().getStringExtra("URLTXT");
        this.customerid=getIntent().getStringExtra("CUSTOMERID");
        //Περνάμε τα στοιχεία στον adapter
        adapter = new GeneralListViewAdapter(_ctx, listItems, false, new GeneralListViewAdapter.itemEvent(){

            @Override
            public void onItemClick(ListItem item){
                // A tap only records the id; nothing is fetched until OK is pressed.
                selectedClient=item.get_id();
            }

            @Override
            public void onCountChanged(int taskcount){
            }
        });

        // Σύνδεση της λίστας με τον adapter
        searchList.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        findNearests();

    }

    /**
     * Loads entries near MainActivity.LastLoc with NEAREST, sending longitude first and latitude
     * second. With no location nothing is requested and the list stays as it is.
     */
    public void findNearests(){

        if (MainActivity.LastLoc!=null) {
            new DataSynchronizedAsyncTask(_ctx, urltxt, customerid, new String[]{"NEAREST"}, new DataSynchronizedAsyncTask.taskCompleted() {
                @Override
                public void status(String s) {
                    if (!s.equals("FAILED")) {
                        try {
                            JSONArray jsonArr = new JSONArray(s);
                            int len = jsonArr.length();
                            ArrayList<ListItem> itms = new ArrayList<>();
                            for (int i = 0; i < len; i++) {
                                JSONObject jorec = jsonArr.getJSONObject(i);
                                // Only records with a group key are used: COMPANIES become C
                                // entries and PRODUCTS become P entries, both keyed by extid and
                                // filtered by the requested kinds.
                                if (jorec.has("group")) {
                                    String group = jorec.getString("group");
                                    if (searchtype.contains("CLIENT")) {
                                        if (group.equals("COMPANIES")) {
                                            // The distance text is parsed and shown with two
                                            // decimals and an m suffix in the default locale, so
                                            // "12.3456" becomes "12.35m".
                                            itms.add(
                                                    new ListItem(
                                                            "C" + jorec.getString("extid"),
                                                            jorec.getString("name"),
                                                            String.format("%.2f", Double.valueOf(jorec.getString("distance"))) + "m",
                                                            jorec.getString("group")
                                                    )
                                            );
                                        }
                                    }
                                    if (searchtype.contains("PRODUCT")) {
                                        if (group.equals("PRODUCTS")) {
                                            itms.add(
                                                    new ListItem(
                                                            "P" + jorec.getString("extid"),
                                                            jorec.getString("name"),
                                                            String.format("%.2f", Double.valueOf(jorec.getString("distance"))) + "m",
                                                            jorec.getString("group")
                                                    )
                                            );
                                        }


                                    }

                                }

                            }
                            // Unlike the text search, no add-client entry is added here, and an
                            // empty reply array empties the list.
                            adapter.clear();
                            adapter.addAll(itms);
                            adapter.notifyDataSetChanged();
                        }
                        catch (final JSONException e) {

                        }
                    }

                }
            }
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(MainActivity.LastLoc.getLongitude()), String.valueOf(MainActivity.LastLoc.getLatitude()));
        }

    }


}
