/*
 * Lets a user search the server for transactions, pick one and print it on a Bluetooth printer
 * whose MAC address comes from the shared preferences, under a header built from the customer
 * record in the local database. Typed text goes to getTransactions, whose background task refills
 * listItems, and a tap on a row stores its id in selectedTrans. The OK button either starts a
 * printer connection or, once mHandler has set printerAvailable, fetches the selected transaction
 * with getTransactionInfo. That callback spreads the transaction's products over the static
 * proTypes list before calling Print_Ex, which prints from proTypes or hands DELIVER transactions
 * to Print_Deliver. Every receipt is a fixed sequence of SendDataByte and SendDataString writes to
 * the BluetoothService, interleaved with changes to the shared Command.ESC_Align array.
 */
package gr.belvitor.wavetask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDocActivity extends AppCompatActivity
{

    Context _ctx;
    private Employee currentEmpl;

    private GeneralListViewAdapter adapter;
    /**
     * The search callback clears and refills this same list object and then notifies the adapter
     * that was built with it.
     */
    private ArrayList<ListItem> listItems = new ArrayList<ListItem>();
    private ArrayList<Transaction> transactions = new ArrayList<Transaction>();

    private EditText searchTxt;
    private Button searchBtn;
    private Button cancelBtn;
    private Button okBtn;
    private ListView searchList;
    /**
     * Id of the tapped row. An empty value means nothing is selected, and both the OK button and
     * the connect handler check for that before printing is offered.
     */
    private String selectedTrans = "";

    private String urlText;
    private DBAdapter _db;
    private SharedPreferences appPrefs;
    /**
     * Static, so it is shared by every instance of this activity. onCreate reloads it from the
     * database, and getTransactionInfo replaces each type's product list and count before each
     * receipt.
     */
    public static ArrayList<ProductType> proTypes;
    /**
     * Prefix printed before the document number on receipts from Print_Ex. Print_Deliver uses the
     * transaction's own series instead.
     */
    private String docSeries = "";
    /**
     * Footer text printed after the transaction comments on every receipt path.
     */
    private String docComments = "";
    private String customerid;
    /**
     * Empty by default. BluetoothAdapter.checkBluetoothAddress rejects an empty or malformed
     * value, so no connection is tried until a valid address is saved.
     */
    private String printerMAC = "";
    /**
     * Set only in mHandler: true on a connected state change, and false on a lost or failed
     * connection. It decides whether OK prints or connects.
     */
    private boolean printerAvailable = false;

    /**
     * Message codes matched in mHandler. The connection-lost and unable-to-connect codes come from
     * BluetoothService instead.
     */
    private static final int MESSAGE_TOAST = 5;
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_DEVICE_NAME = 4;
    /**
     * Bundle key read for the connected device's name when MESSAGE_DEVICE_NAME arrives.
     */
    private static final String DEVICE_NAME = "printer";
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothService mService = null;

    private CustomerInfo customer=null;
    private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the customer, the product types and the employee for the empPIN extra in a single
        // database open/close pair. It then reads the preferences and wires up the buttons and the
        // list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // finish() only schedules the activity to close, so the rest of onCreate still runs
            // after this toast.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }
        _ctx=this;

        _db = new DBAdapter(_ctx,false);
        _db.open();
        customer = _db.getCustomerInfo();
        proTypes=_db.getProductTypes();
        String empPIN = getIntent().getStringExtra("empPIN");
        currentEmpl=_db.getEmployee(empPIN);
        _db.close();

        appPrefs = getSharedPreferences("appPreferences",
                MODE_PRIVATE);

        // Server base URL passed to every DataSynchronizedAsyncTask. The literal is used only when
        // the preference is unset.
        urlText = appPrefs.getString("ServerUrlPref", "https://server.example");
        docSeries = appPrefs.getString("DocumentSeriesPref", "");
        docComments= appPrefs.getString("DocumentCommentsPref", "");
        appPrefs.getString("ProductPref", "1");
        printerMAC = appPrefs.getString("PrinterMACPref", "");

        searchList=(ListView) findViewById(R.id.listview);
        okBtn=(Button) findViewById(R.id.okBtn);
        cancelBtn=(Button) findViewById(R.id.cancelBtn);
        searchBtn=(Button) findViewById(R.id.searchBtn);
        searchTxt=(EditText) findViewById(R.id.searchtxt);

        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Printing needs a selected transaction; with none, the tap does nothing.
                if(!selectedTrans.isEmpty()) {
                    printDocument();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns RESULT_CANCELED with no data to the caller.
                setResult(RESULT_CANCELED,null);
                finish();
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String searchStr=searchTxt.getText().toString();
                // An empty query is ignored, and the current list stays on screen.
                if(!searchStr.isEmpty())
                {
                    // Clears the visible rows at once, so old results don't stay shown while the
                    // new request runs.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    getTransactions(searchStr);
                }
            }
        });

        customerid=getIntent().getStringExtra("CUSTOMERID");

        adapter=new GeneralListViewAdapter(_ctx,listItems,false, new GeneralListViewAdapter.itemEvent() {
            @Override
            public void onCountChanged(int count) {
            }
            @Override
            public void onItemClick(ListItem item) {
                // A tap only records the row id. If no printer is connected, the button label
                // changes, and the next OK tap starts a connection through printDocument.
                selectedTrans = item.get_id();
                if(printerAvailable) {
                    okBtn.setText(getString(R.string.print));
                    okBtn.setEnabled(true);
                }
                else{
                    okBtn.setText(getString(R.string.connect_printer));
                }
            }
        });
        searchList.setAdapter(adapter);
    }

    private void printDocument()
    {
        // OK takes one of two steps. With a connected printer it fetches and prints the selection.
        // Otherwise it starts a connection, and the user must tap again after mHandler reports
        // STATE_CONNECTED.
        if(printerAvailable) {
            okBtn.setEnabled(false);
            getTransactionInfo(selectedTrans);
            okBtn.setEnabled(true);
        }
        else{
            if(mBluetoothAdapter.isEnabled()) {
                // The service may already exist from onStart. It is created here only when onStart
                // skipped it because Bluetooth was off.
                if (mService == null)
                    mService = new BluetoothService(this, mHandler);
                // An empty or malformed MAC from the preferences skips the connect, so the tap has
                // no visible effect.
                if (mService != null && BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printerMAC);
                    mService.connect(device);
                }
            }
        }
    }

    private void SendDataByte(byte[] data)
    {
        // Checks the connection before every raw command and shows a toast instead of writing when
        // disconnected. SendDataString has no such check.
        if (mService.getState() != BluetoothService.STATE_CONNECTED)
        {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        mService.write(data);
    }

    private void _Print_Ex(Transaction transaction)
    {
        if (mService.getState() != BluetoothService.STATE_CONNECTED)
        {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        try {
            Command.ESC_Align[2] = 1;
            SendDataByte(Command.ESC_Align);
            SendDataString(customer.get_surname() + "\n");
            SendDataString(customer.get_name() + "\n");
            SendDataString(customer.get_address() + "\n");
            SendDataString(customer.get_address2() + "\n");
            SendDataString(customer.get_profession() + "\n");
            SendDataString(customer.get_vatno() + "-" + customer.get_vatoffice() + "\n");
            SendDataString(customer.get_phones() + "\n\n");
            SendDataString("--------------------------------\n");
            SendDataString(getString(R.string.doc_receive) + "\n");
            SendDataString("--------------------------------\n");
            Command.ESC_Align[2] = 0;
            SendDataByte(Command.ESC_Align);
            SendDataString(getString(R.string.date).toUpperCase() + ": " + dateformat.format(transaction.get_transtime()) + "\n");
            SendDataString("AA: " + docSeries + transaction.getDoc_no() + "\n");
            SendDataString(getString(R.string.employee).toUpperCase().substring(0, 4) + ": " + currentEmpl.get_name() + "\n\n");
            SendDataString(getString(R.string.clientinfo).toUpperCase() + "\n");
            SendDataString(transaction.get_clientname().toUpperCase() + "\n");
            SendDataString(transaction.get_client_address().toUpperCase() + "\n");
            SendDataString(transaction.get_clientextra().toUpperCase() + "\n\n");
            _db.open();
            ArrayList<ProductType> proTypes=_db.getProductTypes();
            _db.close();
            int totalCount = 0;
            try {
                JSONArray extras = new JSONArray(transaction.get_extra());
                totalCount = extras.length();
                for(int i=0;i<extras.length();i++){
                    JSONObject json = extras.getJSONObject(i);
                    int index = -1;
                    for(int j=0;j<proTypes.size();j++)
                        if(proTypes.get(j).get_id() == json.getInt("typeid"))
                            index = j;
                    Product prod = new Product(json.getString("code"));
                    prod.set_type(proTypes.get(index));
                    ArrayList<CustService> tmpCustServices = new ArrayList<CustService>();
                    JSONArray jsonServices = json.getJSONArray("services");
                    for(int k=0;k<jsonServices.length();k++){
                        JSONObject jsonService=jsonServices.getJSONObject(k);
                        CustService service = new CustService();
                        service.set_name(jsonService.getString("name"));
                        service.set_typeid(proTypes.get(index).get_id());
                        tmpCustServices.add(service);
                    }
                    prod.set_services(tmpCustServices);
                    proTypes.get(index).addProduct(prod);
                }
            } catch (JSONException e) {

            }
            for (ProductType pt : proTypes) {
                if (pt.get_products().size() > 0) {
                    SendDataString(pt.get_name() + ":    " + String.valueOf(pt.get_products().size()) + "\n");
                    for (Product product : pt.get_products()) {
                        ProductTitle title = product.getProductTitle();
                        SendDataString("  " + title.get_code() + ". " + title.get_services() + "\n");
                    }
                    SendDataString("\n");
                }
            }
            SendDataString(getString(R.string.total).toUpperCase() + ": " + String.valueOf(totalCount) + "\n\n");
            SendDataString(getString(R.string.payment).toUpperCase() + ": " + transaction.get_payment() + "\n\n");
            SendDataString(getString(R.string.comments).toUpperCase() + "\n");
            SendDataString(transaction.get_comments() + "\n\n");
            SendDataString(docComments + "\n\n");
            SendDataString(getString(R.string.signature).toUpperCase() + "\n\n\n\n\n");
            Command.ESC_Align[2] = 1;
            SendDataByte(Command.ESC_Align);
            SendDataByte(PrinterCommand.getCodeBarCommand(transaction.get_clientid() + " " + String.valueOf(transaction.getDoc_no()), 73, 3, 168, 1, 2));
            SendDataString("\n" + "\n" + "------------------------" + "\n" + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void SendDataString(String data)
    {
        // Empty strings are skipped. Other text is encoded with the charset named "737" and
        // written as bytes. If that charset is unsupported, the stack trace is printed and the
        // text is not sent.
        if (data.length() > 0)
        {
            try
            {
                byte[] send = data.getBytes("737");
                mService.write(send);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void getTransactions(String searchStr)
    {
        // matches() needs the whole string to be digits. "1234" goes into the first task argument,
        // while "12A" and "Smith" go into the third.
        Pattern numberPattern = Pattern.compile("[0-9]+");
        DataSynchronizedAsyncTask task = new DataSynchronizedAsyncTask(_ctx, urlText, customer.get_id(), new String[]{"TRANSACTIONS"}, new DataSynchronizedAsyncTask.taskCompleted() {
            @Override
            public void status(String result) {
                // "FAILED", a result equal to the localized search string and an empty result all
                // leave the list unchanged.
                if (!result.equals("FAILED")) {
                    if (!result.equals(getString(R.string.search))) {
                        if (!result.isEmpty()) {
                            try {
                                JSONArray json = new JSONArray(result);
                                // Cleared only after the reply parses as a JSON array, so a
                                // malformed reply keeps the previous rows in listItems.
                                listItems.clear();
                                for (int i = 0; i < json.length(); i++){
                                    JSONObject jsonTrans = json.getJSONObject(i);
                                    // The title joins doc_nick, doc_seira and doc_no with spaces,
                                    // and the second text joins trans_time and companyname.
                                    // getString throws if any key is missing, which ends the loop
                                    // with only the rows added so far.
                                    ListItem item=new ListItem(jsonTrans.getString("id"),jsonTrans.getString("doc_nick") + " " + jsonTrans.getString("doc_seira") + " " + jsonTrans.getString("doc_no"), jsonTrans.getString("trans_time") + " " + jsonTrans.getString("companyname"),jsonTrans.getString("trans_time"));
                                    // Only rows whose status is exactly "SAVED" are left out; any
                                    // other status is listed.
                                    if (!jsonTrans.getString("status").equals("SAVED"))
                                        listItems.add(item);
                                }
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e)
                            {
                                // On a parse error the adapter is still notified, so it redraws
                                // whatever listItems holds.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });
        if(numberPattern.matcher(searchStr).matches())
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,searchStr,"","");
        else
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"","",searchStr);
    }

    public void getTransactionInfo(String id) {
        // Fetches one transaction by id, rebuilds each product type's list from it, and prints.
        // Printing happens in the task callback, after the request finishes.
        DataSynchronizedAsyncTask task = new DataSynchronizedAsyncTask( _ctx,urlText,customer.get_id(),new String[]{"TRANSACTIONINFO"},new DataSynchronizedAsyncTask.taskCompleted() {
            @Override
            public void status(String result) {
                if (!result.equals("FAILED")) {
                    if (!result.equals(getString(R.string.search))) {
                        try {
                            // The reply must be a JSON object. Anything else lands in the
                            // JSONException branch with an error toast, and nothing is printed.
                            JSONObject json = new JSONObject(result);
                            Transaction transaction=new Transaction(json);
                            for (ProductType pt : proTypes) {
                                pt.get_products().clear();
                                _db.open();
                                // proTypes is static and shared, so each fetched transaction
                                // overwrites every type's product list and count.
                                final String query = "WHERE product_services.product_typeid = "+String.valueOf(pt.get_id());
                                _db.getServices(query);
                                _db.close();
                                // Keeps the products whose typeid equals this type's id. For
                                // products of types 1, 1 and 2 and proTypes with ids 1, 2 and 3,
                                // the counts become 2, 1 and 0. A product whose typeid matches no
                                // type ends up in no list.
                                List<Product> products_allow = transaction.get_products().stream()
                                        .filter(p -> p.get_typeid() == pt.get_id())
                                        .collect(Collectors.toList());
                                for(Product prod: products_allow){
                                    prod.set_type(pt);
                                }
                                pt.set_products(new ArrayList<>(products_allow));
                                // The count is kept equal to the list size. Print_Ex relies on
                                // this when it skips empty types and sums the total.
                                pt.set_count(pt.get_products().size());
                            }

                            // Reset and line feed go out before the receipt body. Each one is
                            // dropped with a toast if the printer is not connected.
                            SendDataByte(Command.ESC_Init);
                            SendDataByte(Command.LF);
                            Print_Ex(transaction);
                        } catch (JSONException e) {
                            Toast.makeText(_ctx, R.string.update_data_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,id);
    }

    private void Print_Ex(Transaction transaction)
    {
        // Any transfer type other than DELIVER prints products grouped by proTypes, so
        // getTransactionInfo must fill proTypes first.
        if(transaction.get_transfer_type().equals("DELIVER"))
            Print_Deliver(transaction);
        else {
            // Without a connection nothing is printed, and the toast is the only feedback.
            if (mService.getState() != BluetoothService.STATE_CONNECTED) {
                Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
                return;
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
            try {
                // ESC_Align is a shared static array. Its third byte is overwritten before each
                // send, and the last value written stays in place for any later print.
                Command.ESC_Align[2] = 1;
                SendDataByte(Command.ESC_Align);
                SendDataString(customer.get_surname() + "\n");
                SendDataString(customer.get_name() + "\n");
                SendDataString(customer.get_address() + "\n");
                SendDataString(customer.get_address2() + "\n");
                SendDataString(customer.get_profession() + "\n");
                SendDataString(customer.get_vatno() + "-" + customer.get_vatoffice() + "\n");
                SendDataString(customer.get_phones() + "\n\n");
                SendDataString("--------------------------------\n");
                SendDataString(getString(R.string.doc_receive) + "\n");
                SendDataString("--------------------------------\n");
                Command.ESC_Align[2] = 0;
                SendDataByte(Command.ESC_Align);
                SendDataString(getString(R.string.date).toUpperCase() + ": " + dateFormat.format(transaction.get_transtime()) + "\n");
                // A document number of "-1" prints the temporary-document line instead of a
                // numbered one.
                if(!transaction.get_doc_no().equals("-1"))
                    SendDataString("AA: " + docSeries + transaction.get_doc_no() + "\n");
                else
                    SendDataString(getString(R.string.temporary_doc) + "\n");
                // Uses the first four characters of the upper-cased employee label. A label
                // shorter than four characters makes substring throw, and the outer catch ends the
                // receipt at that point.
                SendDataString(getString(R.string.employee).toUpperCase().substring(0, 4) + ": " + currentEmpl.get_name() + "\n\n");
                SendDataString(getString(R.string.clientinfo).toUpperCase() + "\n");
                SendDataString(transaction.get_clientname().toUpperCase() + "\n");
                SendDataString(transaction.get_client_address().toUpperCase() + "\n");
                SendDataString(transaction.get_clientphones().toUpperCase() + "\n");
                SendDataString(transaction.get_clientextra().toUpperCase() + "\n\n");

                int totalCount = 0;
                // Only types with a positive count print a section. With counts 2, 1 and 0, the
                // first two types print and the total line reads 3.
                for (ProductType pt : proTypes) {
                    if (pt.get_count() > 0) {
                        SendDataString(pt.get_name() + ":    " + String.valueOf(pt.get_count()) + "\n");
                        totalCount += pt.get_products().size();
                        for (Product product : pt.get_products()) {
                            ProductTitle title = product.getProductTitle();
                            SendDataString("  " + title.get_code() + ". " + title.get_services() + "\n");
                        }
                        SendDataString("\n");
                    }
                }
                SendDataString(getString(R.string.total).toUpperCase() + ": " + String.valueOf(totalCount) + "\n\n");
                SendDataString(getString(R.string.payment).toUpperCase() + ": " + transaction.get_payment() + "\n\n");
                SendDataString(getString(R.string.comments).toUpperCase() + "\n");
                SendDataString(transaction.get_comments() + "\n\n");
                SendDataString(docComments + "\n\n");
                SendDataString(getString(R.string.signature).toUpperCase() + "\n\n\n\n\n");
                Command.ESC_Align[2] = 1;
                SendDataByte(Command.ESC_Align);
                // The barcode content is the client id, a space and the document number; client
                // C12 and document 57 give "C12 57".
                SendDataByte(PrinterCommand.getCodeBarCommand(transaction.get_clientid() + " " + String.valueOf(transaction.getDoc_no()), 73, 3, 100, 1, 2));
                SendDataString("\n");
                Command.ESC_Align[2] = 1;
                SendDataByte(Command.ESC_Align);
                // The signature must hold a JSON array. Text that doesn't parse throws, and the
                // outer catch then skips the closing separator and EOF.
                if (!transaction.get_signature().equals("") && !transaction.get_signature().equals("null")) {
                    JSONArray viesData = new JSONArray(transaction.get_signature());
                    // Arrays shorter than 12 entries print nothing here. With 12 or more, entry 11
                    // feeds the barcode when it is non-empty, and entries 5, 6 and 7 print as
                    // text.
                    if (viesData.length() >= 12) {
                        if (!viesData.getString(11).equals("")) {
                            SendDataByte(PrinterCommand.getBarCommand(viesData.getString(11), 19, 0, 6));
                        }
                        SendDataString("\n" + viesData.getString(5) + " " + viesData.getString(6) + "\n" + "ΠΑΗΨΣ" + ":" + viesData.getString(7) + "\n");
                    }
                }
                SendDataString("\n" + "\n" + "------------------------" + "\n" + "\n");
                // EOF is sent last, after the closing separator.
                SendDataByte(Command.EOF);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void Print_Deliver(Transaction transaction)
    {
        // Prints a priced delivery note straight from the transaction's own product list, so
        // unlike Print_Ex it does not read proTypes.
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        try {
            Command.ESC_Align[2] = 1;
            SendDataByte(Command.ESC_Align);
            SendDataString(customer.get_surname() + "\n");
            SendDataString(customer.get_name() + "\n");
            SendDataString(customer.get_address() + "\n");
            SendDataString(customer.get_address2() + "\n");
            SendDataString(customer.get_profession() + "\n");
            SendDataString(customer.get_vatno() + "-" + customer.get_vatoffice() + "\n");
            SendDataString(customer.get_phones() + "\n\n");
            SendDataString("--------------------------------\n");
            // The header shows the transaction's document name where Print_Ex prints a fixed
            // receipt title.
            SendDataString(transaction.get_doc_name() + "\n");
            SendDataString("--------------------------------\n");
            Command.ESC_Align[2] = 0;
            SendDataByte(Command.ESC_Align);
            SendDataString(getString(R.string.date).toUpperCase() + ": " + dateFormat.format(transaction.get_transtime()) + "\n");
            // Uses the transaction's own series rather than the docSeries preference.
            SendDataString("AA: " + transaction.get_doc_seira() + transaction.getDoc_no() + "\n");
            SendDataString(getString(R.string.employee).toUpperCase().substring(0, 4) + ": " + currentEmpl.get_name() + "\n\n");
            SendDataString(getString(R.string.clientinfo).toUpperCase() + "\n");
            // A null client field prints an empty line here.
            SendDataString((transaction.get_clientname() != null ? transaction.get_clientname().toUpperCase() : "") + "\n");
            SendDataString((transaction.get_client_address() != null ? transaction.get_client_address().toUpperCase() : "") + "\n");
            SendDataString((transaction.get_clientphones() != null ? transaction.get_clientphones().toUpperCase() : "") + "\n");
            SendDataString((transaction.get_clientextra() != null ? transaction.get_clientextra().toUpperCase() : "" ) + "\n\n");

            for (Product product : transaction.get_products())
            {
                ProductTitle title = product.getProductTitle();
                // Each line ends with the product total to two decimals, formatted in the default
                // locale. A total of 12.5 prints as 12.50, or as 12,50 where the locale uses a
                // comma.
                SendDataString(title.get_code() + ". " + title.get_services() + ". " + String.format("%.2f",product.get_Total()) + "\n");
            }

            SendDataString("\n");
            // The count is the size of the whole product list, with no filtering by type.
            SendDataString(getString(R.string.count).toUpperCase() +": " + String.valueOf(transaction.get_products().size()) + "\n");
            // These totals come straight from the transaction; this method does no arithmetic on
            // them.
            SendDataString(getString(R.string.start_price).toUpperCase() +": " + String.format("%.2f",transaction.get_total_start()) + "\n");
            SendDataString(getString(R.string.discount_price).toUpperCase() +": " + String.format("%.2f",transaction.get_total_discount()) + "\n");
            SendDataString(getString(R.string.clear_price).toUpperCase() +": " + String.format("%.2f",transaction.get_total_clear()) + "\n");
            SendDataString(getString(R.string.vat_price).toUpperCase() +": " + String.format("%.2f",transaction.get_total_vat()) + "\n");
            SendDataString(getString(R.string.total_price).toUpperCase() +": " + String.format("%.2f",transaction.get_total_full()) + "\n\n");

            SendDataString(getString(R.string.comments).toUpperCase() + "\n");
            SendDataString(transaction.get_comments() + "\n\n");
            SendDataString(docComments + "\n\n");
            SendDataString(getString(R.string.signature).toUpperCase() + "\n\n\n\n\n");

            Command.ESC_Align[2] = 1;
            SendDataByte(Command.ESC_Align);
            SendDataByte(PrinterCommand.getCodeBarCommand(transaction.get_clientid() + " " + String.valueOf(transaction.getDoc_no()), 73, 3, 100, 1, 2));
            SendDataString("\n");

            Command.ESC_Align[2] = 1;
            SendDataByte(Command.ESC_Align);
            // Like the other receipt path, this also skips a signature that holds the literal
            // text "null".
            if (!transaction.get_signature().equals("") && !transaction.get_signature().equals("null")) {
                // A parse failure here also skips the closing separator and EOF through the outer
                // catch.
                JSONArray viesData = new JSONArray(transaction.get_signature());
                if (viesData.length() >= 12) {
                    if (!viesData.getString(11).equals("")) {
                        SendDataByte(PrinterCommand.getBarCommand(viesData.getString(11), 19, 0, 6));
                    }
                    SendDataString("\n" + viesData.getString(5) + " " + viesData.getString(6) + "\n" + "ΠΑΗΨΣ" + ":" + viesData.getString(7) + "\n");
                }
            }
            SendDataString("\n" + "\n" + "------------------------" + "\n" + "\n");
            SendDataByte(Command.EOF);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects early when Bluetooth is already on, so the printer can be ready before a row is
        // picked. The service is created even with an invalid MAC, and a later OK tap reuses it
        // and checks the address again.
        if (mBluetoothAdapter.isEnabled() && mService == null) {
            mService = new BluetoothService(this, mHandler);
            if (BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printerMAC);
                mService.connect(device);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Bluetooth service created in onStart or printDocument, if there is one.
        if (mService != null) {
            mService.stop();
        }
    }

    /**
     * Created during activity construction, so it handles BluetoothService's events on the main
     * thread. It keeps printerAvailable and the OK button in step with the connection.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    // Only the connected state is acted on; other state values leave the flag and
                    // the button as they are.
                    if (msg.arg1 == BluetoothService.STATE_CONNECTED)
                    {
                        printerAvailable = true;
                        if(!selectedTrans.isEmpty()) {
                            okBtn.setText(getString(R.string.print));
                            okBtn.setEnabled(true);
                        }
                        else {
                            // Connected with no selection: the button stays disabled until a row
                            // tap, whose handler enables it again.
                            okBtn.setEnabled(false);
                            okBtn.setText(getString(R.string.select_transaction));
                        }
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getApplicationContext(), "Connected to "
                            + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData()
                            .getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                    // Lost or failed connections relabel the button without disabling it, so the
                    // next OK tap runs the connect branch of printDocument.
                    printerAvailable = false;
                    okBtn.setText(getString(R.string.connect_printer));
                    Toast.makeText(getApplicationContext(), "Device connection was lost",
                            Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_UNABLE_CONNECT:
                    printerAvailable = false;
                    okBtn.setText(getString(R.string.connect_printer));
                    Toast.makeText(getApplicationContext(), "Unable to connect device",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
