/*
 * Runs the screen where an employee either builds a new receive document from per-type product
 * counts or reopens a delivery transaction from the server, then stores, signs and prints it.
 * onCreate loads preferences and the database lists into the shared proTypes and paymentMethods
 * and wires the widgets. Count changes, the code field and the ProductActivity to
 * ServiceSelectActivity round trip in onActivityResult keep each type's numbered Product list and
 * its services up to date. The print button goes through printDocument and buildTransactionPacket,
 * which build currentTransaction once and then either queue it locally or hand it to
 * sendTransaction for server signing. Bluetooth printing goes through mService, whose connection
 * state reaches mHandler and is mirrored in printerAvailable; once currentTransaction is set, the
 * count and code watchers stop changing products.
 */
package gr.belvitor.wavetask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintDocumentActivity extends AppCompatActivity {


    /**
     * Request codes for the two-step selection: ProductActivity returns the chosen codes, then
     * ServiceSelectActivity returns the chosen services, and onActivityResult tells the two
     * replies apart by these values.
     */
    private static final int REQUEST_GET_PRODUCTS = 0 ;
    private static final int REQUEST_GET_SERVICES = 1;

    /**
     * Opened and closed around each use rather than held open: onCreate, the count callback,
     * onActivityResult, buildTransactionPacket and failedDialog each pair open with close.
     */
    private DBAdapter _db;
    private SharedPreferences appPrefs;
    Context _ctx = this;
    /**
     * Filled from the device-name message in mHandler and only used in the "Connected to" toast.
     */
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created lazily by onStart, the print button or printDocument, all with mHandler as the
     * receiver of state messages, and stopped in onDestroy. SendDataByte, SendDataString and the
     * print routines call it directly, so printing needs it to exist.
     */
    private BluetoothService mService = null;
    /**
     * Set while this activity's own printer connection is up; each new instance starts without one.
     */
    private boolean printerAvailable = false;
    /**
     * Read from PrinterSupportPref. When false, mBluetoothAdapter stays null, so no path ever
     * connects, and buildTransactionPacket skips every print loop.
     */
    private boolean printerSupport = false;
    /**
     * How many times each print loop sends init, line feed and the whole document. An empty
     * PrinterCopiesPref keeps the default of 2; any other value must parse as an integer.
     */
    private int printerCopies = 2;
    /**
     * Public and static, so it is reachable as PrintDocumentActivity.proTypes; each onCreate
     * replaces it with a fresh database load. Every ProductType in it carries its count, its
     * generated Product list and its special products, and the adapter, printing and
     * onActivityResult all work on these same objects.
     */
    public static ArrayList<ProductType> proTypes = null;
    /**
     * Loaded in onCreate, then narrowed to the current employee's methods. It stays null only if
     * the database returned null, and onStart then finishes the activity.
     */
    public static ArrayList<PaymentMethod> paymentMethods = null;
    /**
     * Business details loaded once from the database. They form the header of both print layouts
     * and are sent as customerid and customercode in the transaction JSON; their id is also passed
     * to each DataSynchronizedAsyncTask.
     */
    private CustomerInfo customer = null;
    /**
     * Looked up by the empPIN intent extra. Its id filters payment methods and goes into the JSON
     * as empid, and its name is printed on every document.
     */
    private Employee currentEmpl = null;
    /**
     * Server base address. Queued packets post to it with "/services/?q=transedit" appended, and
     * both async tasks receive it.
     */
    private String urlText="";
    /**
     * Document series from preferences. The receive layout prints it before the document number,
     * and it is set on reopened transactions that are still SAVED or unnumbered.
     */
    private String docSeries="";
    /**
     * Free text from preferences, printed after the transaction comments in both layouts.
     */
    private String docComments="";
    /**
     * Kept from the intent because the transaction loaded in getTransactionInfo gets this
     * caller-supplied extra text rather than whatever the server sent.
     */
    private String clientExtraStr ="";
    /**
     * Next start codes for series A and B, loaded from ProductAPref and ProductBPref. The code
     * field watcher overwrites the one for the selected series, and buildTransactionPacket
     * advances and saves them. productCodeB stays 0 when no B preference exists.
     */
    private int productCode=0;
    private int productCodeB=0;
    /**
     * Always holds "A", and holds "B" only when ProductBPref is set. It backs the spinner, and
     * ServiceSelectActivity receives it only when it has two entries.
     */
    private  ArrayList<String> productSeries = new ArrayList<>();


    /**
     * Total products across all types. onCountChanged recomputes it and getTransactionInfo sets it
     * to the loaded product count; the print button label shows it.
     */
    int summaryCount = 0;
    /**
     * Client id from the intent. It is set on new transactions and, through get_clientid, becomes
     * the first half of the printed barcode text.
     */
    private String clientid ="";
    private String apmntid ="";
    private int countProds=0;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Button cancelBtn;
    private Button printBtn;
    private Button paymentMethodBtn;
    private EditText clientText;
    private EditText clientAddress;
    private EditText clientPhone;
    private EditText clientExtra;
    private EditText paymenttxt;
    private EditText comments;
    private ListView productlst;

    private ImageButton pointsBtn;

    private ProductTypeListAdapter productTypeListAdapter;

    private EditText productText;
    private Spinner prodSeriesSpn;

    /**
     * Validated with checkBluetoothAddress before every connect, so a blank or malformed
     * preference means no connection attempt is made.
     */
    private String printerMAC = "";
    /**
     * When true, a new transaction gets no local document number and is sent for signing through
     * sendTransaction. When false, the next number comes from the database and the JSON is queued
     * as an HTTP packet.
     */
    private boolean needSignature=true;
    /**
     * Taken from EditDeliverDocumentsPref, but forced to true for new documents in onCreate. It
     * decides whether the payment field and the points dialog may change prices, and is passed to
     * the list adapter.
     */
    private boolean enableEditing = true;

    /**
     * Null while a new document is being assembled. Once set, whether built locally with id -1 or
     * loaded from the server, the count callback and the code watcher return early, so product
     * lists are no longer regenerated.
     */
    Transaction currentTransaction = null;
    /**
     * Defaults to the first method the employee may use. The payment dialog changes it, and
     * getTransactionInfo matches it to the loaded transaction's method id or clears it.
     */
    PaymentMethod currentPaymentMethod = null;

    /**
     * Setup runs in a fixed order: preferences first, then the database lists, then the widgets.
     * Widgets must be looked up before the intent extras fill them and before the delivery branch
     * hides parts of them, and the watchers are attached only after the initial texts are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);


        appPrefs =
                getSharedPreferences("appPreferences", MODE_PRIVATE);
        // All three flags default to false when the preference is missing.
        printerSupport = appPrefs.getBoolean("PrinterSupportPref", false);
        needSignature = appPrefs.getBoolean("NeedSignaturePref", false);
        enableEditing = appPrefs.getBoolean("EditDeliverDocumentsPref", false);

        // An empty string keeps the default copy count; a non-empty value goes straight to
        // parseInt.
        String p = appPrefs.getString("PrinterCopiesPref", "2");
        if(!p.isEmpty())
            printerCopies = Integer.parseInt(p);

        // The adapter is fetched only when printing is enabled. A device with no Bluetooth gets a
        // toast and the activity is finished.
        if (printerSupport) {
            // Get local Bluetooth adapter
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // If the adapter is null, then Bluetooth is not supported
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        // Reads everything the screen needs in one open/close pair. The employee lookup uses the
        // PIN passed by the caller.
        _db = new DBAdapter(this, false);
        _db.open();
        customer = _db.getCustomerInfo();
        currentEmpl = _db.getEmployee(getIntent().getStringExtra("empPIN"));
        proTypes = _db.getProductTypes();
        paymentMethods = _db.getPaymentMethods();
        _db.close();

        if(paymentMethods!=null){
            // Keeps only the methods for which isEmployeeMethod accepts the current employee's id,
            // so currentEmpl must have been found at this point. The first remaining method
            // becomes the default selection.
            paymentMethods = new ArrayList<>(paymentMethods.stream().filter(paymentMethod -> paymentMethod.isEmployeeMethod(currentEmpl.get_id())).collect(Collectors.toList()));

            if(paymentMethods.size()>0)
                currentPaymentMethod = paymentMethods.get(0);
        }

        // The fallback address is used only when ServerUrlPref has never been stored.
        urlText = appPrefs.getString("ServerUrlPref","https://jobs.example");
        docSeries = appPrefs.getString("DocumentSeriesPref","");
        docComments = appPrefs.getString("DocumentCommentsPref","");
        // A missing or non-numeric ProductAPref starts series A at 1.
        String code =  appPrefs.getString("ProductAPref","1");
        try{
            productCode = Integer.parseInt(code);
        }catch (java.lang.NumberFormatException exc){
            productCode = 1;
        }
        productSeries.add("A".trim());

        // Series B exists only when ProductBPref is non-empty; a non-numeric value starts it at 1.
        code =  appPrefs.getString("ProductBPref","");
        if(!code.equals("")) {
            productSeries.add("B".trim());

            try {
                productCodeB = Integer.parseInt(code);
            } catch (java.lang.NumberFormatException exc) {
                productCodeB = 1;
            }
        }
        printerMAC = appPrefs.getString("PrinterMACPref", "");

        clientText = findViewById(R.id.clientName);
        clientAddress = findViewById(R.id.clientAddress);
        clientPhone = findViewById(R.id.clientPhone);
        clientExtra = findViewById(R.id.clientExtra);
        paymenttxt = findViewById(R.id.payment);
        comments = findViewById(R.id.comments);
        productlst = findViewById(R.id.productlst);
        productText = findViewById(R.id.product_code);
        prodSeriesSpn = findViewById(R.id.prodSeriesSpn);
        cancelBtn = findViewById(R.id.cancelBtn);
        printBtn = findViewById(R.id.printBtn);
        paymentMethodBtn = findViewById(R.id.paymentMethodBtn);
        pointsBtn= findViewById(R.id.pointsBtn);


        // Client fields come from the caller's extras. clientExtraStr is also kept in a field so a
        // reloaded transaction can reuse it.
        clientText.setText(getIntent().getStringExtra("client_name"));
        clientAddress.setText(getIntent().getStringExtra("client_address"));
        clientPhone.setText(getIntent().getStringExtra("client_phone"));
        clientid = getIntent().getStringExtra("client_id");
        clientExtraStr = getIntent().getStringExtra("client_extra");
        clientExtra.setText(clientExtraStr);
        apmntid = getIntent().getStringExtra("appointment_id");
        String direction =  getIntent().getStringExtra("direction");
        // A transaction id of -1 (no extra) means a new document.
        int transactionid = getIntent().getIntExtra("transaction_id",-1);

        // Delivery mode needs a non-negative id and a non-null direction equal to "DELIVER". It
        // loads the transaction asynchronously, hides code entry and lets the payment field be
        // edited only when the preference allows. Any other case is a new receive document:
        // editing is forced on and the points button is hidden.
        if(transactionid>=0 && direction.equals("DELIVER")) {
            getTransactionInfo(transactionid);
            prodSeriesSpn.setVisibility(View.GONE);
            productText.setVisibility(View.GONE);
            paymenttxt.setEnabled(enableEditing);
            TextInputLayout til = findViewById(R.id.product_code_layout);
            if(til!=null)
                til.setVisibility(View.GONE);
        }
        else{
            enableEditing =true;
            pointsBtn.setVisibility(View.GONE);
        }


        // The spinner shows the series list built above; selecting an entry rewrites the code
        // field with that series' stored start.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(_ctx, android.R.layout.simple_spinner_dropdown_item, productSeries);
        prodSeriesSpn.setAdapter(adapter);
        prodSeriesSpn.setSelection(0);
        prodSeriesSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is series A and position 1 is series B. Setting the field fires the
                // watcher below, which renumbers that series.
                if(position==0) {
                    productText.setText(String.valueOf(productCode));
                }else {
                    productText.setText(String.valueOf(productCodeB));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // With series A only there is nothing to choose, so the spinner is hidden.
        if(productSeries.size()<2) {
            prodSeriesSpn.setVisibility(View.GONE);
        }
        // Printing stays off until products are counted and a start code is present.
        printBtn.setEnabled(false);

        // Set before the watcher is attached, so this initial value does not trigger renumbering.
        productText.setText(String.valueOf(productCode));

        productText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            // Keeps the print button label in step with the field, stores the typed start into
            // productCode or productCodeB for the selected series, then renumbers only the
            // products in that series consecutively across types. Example: start 200 with products
            // of series A, B, A gives the two A products 200 and 201, and the B product keeps its
            // code. Non-numeric text throws at the first parse, and the catch leaves products
            // unchanged. An empty field disables printing.
            @Override
            public void afterTextChanged(Editable editable) {

                // A built or loaded transaction has fixed product codes, so typing no longer
                // renumbers.
                if(currentTransaction!=null)
                    return;
                try {
                    if (!editable.toString().isEmpty()) {
                        // The button label depends on the connection: "connect printer" when a
                        // printer is required but not connected, otherwise "print" with the total
                        // count.
                        if(summaryCount > 0) {
                            printBtn.setEnabled(true);
                            if (!printerAvailable && printerSupport) {
                                printBtn.setText(getString(R.string.connect_printer));
                            } else {
                                printBtn.setText(getString(R.string.print) + "\n" + String.valueOf(summaryCount));
                            }
                        }

                        if(prodSeriesSpn.getSelectedItem().equals("A")) {
                            productCode = Integer.parseInt(editable.toString());
                        }
                        if(prodSeriesSpn.getSelectedItem().equals("B")) {
                            productCodeB = Integer.parseInt(editable.toString());
                        }

                        // A second counter, so the stored start code is not advanced while
                        // numbering.
                        int pcd = Integer.parseInt(editable.toString());
                        for (ProductType pt : proTypes) {
                            for (Product p : pt.get_products()) {
                                if(prodSeriesSpn.getSelectedItem().equals(p.get_inSeries())) {
                                    p.set_code(String.valueOf(pcd));
                                    p.set_inSeries((String) prodSeriesSpn.getSelectedItem());
                                    pcd++;
                                }
                            }
                        }

                    } else {
                        // With no start code, printing cannot proceed, because
                        // buildTransactionPacket parses this field.
                        printBtn.setEnabled(false);
                        printBtn.setText(getString(R.string.add_product_code));
                    }
                }catch (java.lang.NumberFormatException exc) {
                }

            }
        });

        // The adapter, with its count and click callbacks, is only created when the types loaded;
        // onStart finishes the activity when they did not.
        if (proTypes != null) {
            productTypeListAdapter =
                    new ProductTypeListAdapter(this, proTypes, enableEditing, new ProductTypeListAdapter.totalCountChanged() {

                        @Override
                        public void onCountChanged(final int count) {

                            if(currentTransaction!=null)
                                return;


                            // Rebuilds every type's product list from scratch on each count
                            // change, numbering consecutively across types from the code field.
                            // The field must hold an integer here. Example: start 100, first type
                            // count 2, second type count 3 gives 100, 101, then 102 to 104. Every
                            // rebuilt product takes the series currently selected in the spinner.
                            // While the field is empty they count from the stored start code, and
                            // the watcher renumbers them once a code is typed.
                            String typed = productText.getText().toString();
                            int pcd = typed.isEmpty() ? productCode : Integer.parseInt(typed);
                            // Opened for the default-service lookups inside the loop and closed
                            // after the toasts.
                            _db.open();
                            // Recomputed from zero on every call, so it always equals the sum of
                            // the current type counts.
                            summaryCount = 0;
                            boolean specialCodeChange = false;
                            boolean deleteSpecialCode = false;
                            // Every type's list is replaced, including types whose count did not
                            // change, so codes stay consecutive across types.
                            for (ProductType pt : proTypes) {
                                ArrayList<Product> products = new ArrayList<>();
                                int cnt = pt.get_count();
                                ArrayList<Product> specialProducts = pt.get_SpecialProducts();
                                summaryCount+=cnt;

                                for (int i = 0; i < cnt; i++) {
                                    Product prod = new Product(String.valueOf(pcd));
                                    prod.set_inSeries((String) prodSeriesSpn.getSelectedItem());
                                    prod.set_type(pt);
                                    ArrayList<CustService> services;
                                    // The first entries reuse the services of the type's special
                                    // products, the ones whose services were customised in
                                    // ServiceSelectActivity, by position. Products beyond them get
                                    // that type's default services from the database, all marked
                                    // selected.
                                    if(specialProducts.size()>0 && i<specialProducts.size()) {
                                        services = specialProducts.get(i).get_services();
                                        prod.set_services(services);
                                        // Set when a kept special product would now carry a
                                        // different code than before. This happens when an earlier
                                        // type's count changed and shifted the numbering, so the
                                        // user is warned.
                                        if(!specialCodeChange && !prod.get_code().equals(specialProducts.get(i).get_code()))
                                            specialCodeChange = true;
                                    }else {
                                        // Queries by type id for default services only; each new
                                        // product gets its own fetched list.
                                        services = _db.getServices("WHERE isdefault = '1' and product_typeid='" + String.valueOf(pt.get_id()) + "'");
                                        for (CustService cs : services) {
                                            cs.set_selected(true);
                                        }
                                        prod.set_services(services);
                                    }

                                    products.add(prod);
                                    pcd++;
                                }
                                // New Product objects replace the previous ones entirely, so
                                // per-product edits live on only through the special products.
                                pt.set_products(products);

                                // When a count drops below the number of special products, the
                                // customisations past the new count are no longer applied, and the
                                // user is warned.
                                if(!deleteSpecialCode && cnt<specialProducts.size())
                                    deleteSpecialCode = true;

                            }


                            // Printing is enabled only with at least one product and a typed start
                            // code. Otherwise the label asks for whichever is missing: a code when
                            // products exist, or products when the count is zero.
                            if(summaryCount > 0 && !typed.isEmpty()) {
                                printBtn.setEnabled(true);
                                if (!printerAvailable && printerSupport) {
                                    printBtn.setText(getString(R.string.connect_printer));
                                } else {
                                    printBtn.setText(getString(R.string.print) + "\n" + String.valueOf(summaryCount));
                                }
                            }else {
                                printBtn.setEnabled(false);
                                printBtn.setText(getString(summaryCount > 0 ? R.string.add_product_code : R.string.add_product));
                            }

                            if(specialCodeChange)
                                Toast.makeText(_ctx,getString(R.string.special_codes_change_error), Toast.LENGTH_LONG).show();
                            if(deleteSpecialCode)
                                Toast.makeText(_ctx,getString(R.string.special_codes_removed_error), Toast.LENGTH_LONG).show();

                            _db.close();
                        }

                        // Opening a type sends its current products as short JSON, together with
                        // the type id, to ProductActivity. Types with no generated products ignore
                        // the click.
                        @Override
                        public void onItemClick(final ProductType item) {
                            if(item.get_products().size()>0) {
                                Intent prIntent = new Intent(_ctx,
                                        ProductActivity.class);
                                JSONArray products = new JSONArray();
                                for (Product product : item.get_products()){
                                    products.put(product.toShortJSON());
                                }
                                prIntent.putExtra("products", products.toString());
                                prIntent.putExtra("type", String.valueOf(item.get_id()));
                                startActivityForResult(prIntent, REQUEST_GET_PRODUCTS);
                            }

                        }
                    });

            // Skipped when the types failed to load; onStart then closes the screen.
            productlst.setAdapter(productTypeListAdapter);

        }

        // Turns a typed amount into a percentage discount on a loaded transaction.
        paymenttxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Acts only on the user's own typing (field focused), in editable mode and with a
                // transaction present. Text set from code while another view has focus is ignored
                // here.
                if(!paymenttxt.hasFocus() || !enableEditing || currentTransaction==null)
                    return;

                try {
                    if (!editable.toString().isEmpty()) {
                        double val = Double.parseDouble(editable.toString());

                        // The discount is zeroed and prices recomputed before the total is read,
                        // so the percentage is taken against the total computed with no discount.
                        // Example: full total 50.00, typed 40 gives 100 - 40/50*100 = 20, which
                        // then goes to set_discount and calcPrices. Typing exactly the current
                        // total changes nothing, and non-numeric text is ignored by the catch.
                        if(val != currentTransaction.get_total_full()) {
                            currentTransaction.set_discount(0.0);
                            currentTransaction.calcPrices(false);

                            val = 100.0 - (val / currentTransaction.get_total_full() * 100.0);
                            currentTransaction.set_discount(val);
                            currentTransaction.calcPrices(false);
                        }
                    }

                }catch (java.lang.NumberFormatException exc) {

                }

            }
        });

        // Leaves without saving anything; nothing built so far is stored.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });

        // A locally built transaction (id -1) is only reprinted, or connected first if the printer
        // is down. Both a missing transaction and a loaded one with a server id go through
        // printDocument.
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentTransaction!=null && currentTransaction.get_id()<=-1){
                    if(printerAvailable) {
                        Print_Ex(currentTransaction);
                    }
                    else if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        // Initialize the BluetoothService to perform bluetooth connections
                        if (mService == null) mService = new BluetoothService(_ctx, mHandler);
                        // Connection results come back through mHandler, which flips
                        // printerAvailable and relabels the button; this click itself prints
                        // nothing.
                        if (mService != null) {
                            if (BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
                                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printerMAC);
                                mService.connect(device);
                            }
                        }
                    }

                }else {
                    printDocument();
                }
            }
        });

       // Shows a single-choice list of the allowed methods with the current one preselected by id.
       // A choice takes effect immediately on currentPaymentMethod, on any transaction and on the
       // button label, so OK only closes the dialog.
       paymentMethodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(paymentMethods!=null && paymentMethods.size()>0){
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(_ctx);
                    builder1.setTitle(_ctx.getString(R.string.payment_method));
                    // Names are copied in list order, so the "which" index of a choice maps
                    // straight back into paymentMethods.
                    String[] pm =new String[paymentMethods.size()];
                    int selected = 0;
                    for(int i =0; i<paymentMethods.size(); i++){
                        pm[i] = paymentMethods.get(i).get_name();
                        if(currentPaymentMethod!=null && paymentMethods.get(i).get_id()==currentPaymentMethod.get_id())
                            selected =i;
                    }

                    builder1.setSingleChoiceItems(pm, selected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(currentTransaction!=null)
                                currentTransaction.set_paymentMethod(paymentMethods.get(which));
                            currentPaymentMethod = paymentMethods.get(which);
                            paymentMethodBtn.setText(paymentMethods.get(which).get_name());
                        }
                    });


                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "OK",
                            (dialog, id) -> {

                            });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }
            }
        });
        // Shows the customer's debt and point debt and lets the points value of a loaded
        // transaction be changed. With no transaction the dialog shows zeros and OK changes
        // nothing.
        pointsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflater = LayoutInflater.from(_ctx);
                View promptView = layoutInflater.inflate(R.layout.dialog_prompt, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_ctx);
                alertDialogBuilder.setView(promptView);

                final EditText input = promptView.findViewById(R.id.emplInput);
                TextView textView = promptView.findViewById(R.id.textView);
                // Locale.ROOT keeps a dot as the decimal separator, so the prefilled value parses
                // back with Double.valueOf.
                String txt = getString(R.string.debt_customer) + ": " + (currentTransaction != null ? String.format(Locale.ROOT, "%.2f", currentTransaction.get_current_debt()) : "0.00");
                txt += "\n" + getString(R.string.debt_customer_points) + ": " + (currentTransaction != null ? String.format(Locale.ROOT, "%.2f", currentTransaction.get_current_debt_points()) : "0.00");
                txt += "\n" + getString(R.string.points);
                textView.setText(txt);
                // The input starts at the current points, so OK without editing leaves prices
                // untouched.
                input.setText(currentTransaction != null ? String.format(Locale.ROOT, "%.2f", currentTransaction.get_points()) : "0.00" );

                // setup a dialog window
                alertDialogBuilder.setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Requires editable mode. Empty or non-numeric input is ignored.
                                if(currentTransaction!=null) {
                                    if (!enableEditing || currentTransaction == null)
                                        return;

                                    try {
                                        if (!input.getText().toString().isEmpty()) {
                                            double val = Double.valueOf(input.getText().toString());

                                            // Same percentage rule as the payment field, but
                                            // against get_points and using calcPrices(true).
                                            // Example: points 10.00, entered 8 gives a discount of
                                            // 100 - 8/10*100 = 20.
                                            if(val != currentTransaction.get_points()) {
                                                currentTransaction.set_discount(0.0);
                                                currentTransaction.calcPrices(true);
                                                val = 100.0 - (val / currentTransaction.get_points() * 100.0);
                                                currentTransaction.set_discount(val);
                                                currentTransaction.calcPrices(true);
                                                // The new full total is written back to the payment
                                                // field. The payment watcher reacts to this only if
                                                // that field has focus.
                                                paymenttxt.setText(String.format(Locale.ROOT, "%.2f", currentTransaction.get_total_full()));
                                            }
                                        }

                                    } catch (java.lang.NumberFormatException exc) {

                                    }
                                }
                            }
                        })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                AlertDialog alertD = alertDialogBuilder.create();

                alertD.show();
            }
        });
    }


    /**
     * Connects once per service lifetime: a new service is created and connected only when none
     * exists and Bluetooth is on. Missing types or payment methods end the screen with an error
     * toast, because the adapter and the payment dialog depend on them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (mService == null) {
                mService = new BluetoothService(this, mHandler);
                if (mService != null) {
                    if (BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printerMAC);
                        mService.connect(device);
                    }
                }
            }
        }
        if(proTypes==null || paymentMethods==null){
            Toast.makeText(_ctx,getString(R.string.update_data_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Stopping the service closes any printer connection this instance opened.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth service
        if (mService != null) mService.stop();

    }

    /**
     * Handles the two-step selection. The product reply opens ServiceSelectActivity prefilled from
     * one chosen product; the service reply applies the chosen services to the products and to any
     * loaded transaction, then renumbers unsaved products. Cancelled results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_GET_PRODUCTS) {

                // CODES and TYPE must be present in the reply, since the list's size is read
                // without a null check.
                ArrayList<String> selectedProducts = data.getStringArrayListExtra("CODES");
                String selectedTypeId = data.getStringExtra("TYPE");
                Intent sIntent = new Intent(_ctx,
                        ServiceSelectActivity.class);
                // Defaults to series A when no chosen product is found in the type.
                String selectedSeries = "A";
                ArrayList<String> selectedServices = new ArrayList<>();
                // Only the first product of the type whose code was chosen supplies the
                // preselected services and series, so choosing several products preloads from one
                // of them.
                if (selectedProducts.size() > 0) {
                    for (ProductType pt : proTypes) {

                        if (String.valueOf(pt.get_id()).equals(selectedTypeId)) {
                            ArrayList<CustService> selectedTypeServices = new ArrayList<>();
                            for (Product product : pt.get_products()) {
                                if (selectedProducts.contains(product.get_code())) {
                                    selectedTypeServices = product.get_services();
                                    selectedSeries= product.get_inSeries();
                                    break;
                                }
                            }

                            // Only services already marked selected on that product are passed on
                            // as preselected ids.
                            for (CustService cService : selectedTypeServices) {
                                if(cService.isSelected())
                                    selectedServices.add(cService.get_serviceid());
                            }
                        }
                    }
                }
                sIntent.putStringArrayListExtra("SELECTED_SERVICES",
                        selectedServices);
                sIntent.putStringArrayListExtra("CODES",selectedProducts);
                // The series list and current series go along only when series B exists, so the
                // service screen can offer a series change.
                if(productSeries.size()>1) {
                    sIntent.putStringArrayListExtra("CODESERIES",productSeries);
                    sIntent.putExtra("SELECTED_CODESERIES",selectedSeries);
                }
                sIntent.putExtra("TYPE",selectedTypeId);
                startActivityForResult(sIntent, REQUEST_GET_SERVICES);


            }else if (requestCode == REQUEST_GET_SERVICES) {

                // SERVICES, CODES, TYPE and CODESERIES are all read from the reply. CODESERIES
                // must be non-null, since equals is called on it below, and an empty value means
                // the series is left unchanged.
                ArrayList<String> selectedServices = data.getStringArrayListExtra(
                        "SERVICES");
                ArrayList<String> selectedProducts = data.getStringArrayListExtra(
                        "CODES");

                String selectedTypeId = data.getStringExtra("TYPE");
                // This local string is the single series returned for the chosen products and
                // hides the productSeries field list inside this branch.
                String productSeries = data.getStringExtra("CODESERIES");

                // With no chosen products, only the renumbering step below can run.
                if(selectedProducts.size()>0) {
                    for (ProductType pt : proTypes) {
                        if (String.valueOf(pt.get_id()).equals(selectedTypeId)) {

                            ArrayList<CustService> selectedTypeServices = new ArrayList<>();
                            if (selectedServices.size() > 0) {
                                _db.open();
                                // Turns the id list into an SQL IN list. Example: [3, 7] becomes
                                // "('3, 7]", then "('3, 7')", then "('3',' 7')", and finally
                                // "('3','7')" once the spaces are removed.
                                String serviceSQL = "WHERE product_services.id in " + selectedServices.toString().replace("[", "('").replace("]", "')").replace(",","','").replace(" ","");
                                selectedTypeServices = _db.getServices(serviceSQL);
                                _db.close();
                            }
                            // Special products are rebuilt from scratch for this type so that
                            // onCountChanged later keeps exactly the customised products.
                            pt.get_SpecialProducts().clear();
                            for (Product product : pt.get_products()) {
                                if (selectedProducts.contains(product.get_code())) {
                                    // Existing services are selected by membership in the returned
                                    // ids. Chosen services the product lacks are then added as
                                    // clones, so products never share one CustService instance.
                                    for (CustService cService : product.get_services()) {
                                        cService.set_selected(selectedServices.contains(cService.get_serviceid()));
                                    }
                                    List<CustService> diff = selectedTypeServices.stream().filter(s1 -> !product.get_services().stream().anyMatch(s2 ->s2.get_serviceid().equals(s1.get_serviceid()))).collect(Collectors.toList());
                                    for (CustService cService : diff) {
                                        cService.set_selected(true);
                                        try {
                                            product.get_services().add((CustService) cService.clone());
                                        } catch (CloneNotSupportedException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }

                                    // A non-empty returned series moves each chosen product to
                                    // that series.
                                    if(!productSeries.equals(""))
                                        product.set_inSeries(productSeries);

                                }

                                // A product counts as special when any service departs from the
                                // defaults, that is, a selected service that is not a default or
                                // an unselected one that is. Example: selecting a non-default
                                // extra, or unticking a default wash, makes it special.
                                if(product.get_services().stream().anyMatch(cService -> cService.isSelected() ? cService.get_isdefault().equals("0") : cService.get_isdefault().equals("1")))
                                    pt.get_SpecialProducts().add(product);


                            }

                            // Applies the same selection to the loaded transaction's own product
                            // objects. Selected and newly added services get status DONE for a
                            // DELIVER transaction and PENDING otherwise. Prices are then
                            // recomputed with the discount reset to 0, and the payment field shows
                            // the new full total.
                            if(currentTransaction!=null){
                                for (Product product : currentTransaction.get_products()) {
                                    if (selectedProducts.contains(product.get_code())) {
                                        for (CustService cService : product.get_services()) {
                                            boolean sl = selectedServices.contains(cService.get_serviceid());
                                            cService.set_selected(sl);
                                            if(sl)
                                                cService.set_status(currentTransaction.get_transfer_type().equals("DELIVER") ? "DONE" : "PENDING");
                                        }
                                        List<CustService> diff = selectedTypeServices.stream().filter(s1 -> !product.get_services().stream().anyMatch(s2 ->s2.get_serviceid().equals(s1.get_serviceid()))).collect(Collectors.toList());
                                        for (CustService cService : diff) {
                                            cService.set_status(currentTransaction.get_transfer_type().equals("DELIVER") ? "DONE" : "PENDING");
                                            try {
                                                product.get_services().add((CustService) cService.clone());
                                            } catch (CloneNotSupportedException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }

                                    }
                                }
                                // Resetting the discount drops any reduction typed earlier through
                                // the payment field or the points dialog.
                                currentTransaction.set_discount(0.0);
                                currentTransaction.calcPrices(false);
                                paymenttxt.setText(String.format(Locale.ROOT, "%.2f", currentTransaction.get_total_full()));
                            }
                        }
                    }
                }

                // After a series change every unsaved product (id -1) is renumbered per series
                // from the stored starts. Example: productCode 100, productCodeB 5 and products in
                // series A, B, A give 100, 5, 101.
                if(!productSeries.equals("")) {
                    int pcd = this.productCode;
                    int pcdb = this.productCodeB;

                    for (ProductType pt : proTypes) {
                        for (Product p : pt.get_products()) {
                            if(p.get_id()==-1) {
                                if (p.get_inSeries().equals("A")) {
                                    p.set_code(String.valueOf(pcd));
                                    pcd++;
                                }
                                if (p.get_inSeries().equals("B")) {
                                    p.set_code(String.valueOf(pcdb));
                                    pcdb++;
                                }
                            }
                        }

                    }
                }
            }
        }

    }

    /**
     * If a printer is required but not connected, this only starts a connection and the user must
     * press again. Otherwise it builds, stores or sends, and prints, with the button disabled
     * while that runs. After success with a printer the button stays enabled as "print
     * transaction" for reprints. Without a printer the screen closes unless a signature reply is
     * still pending.
     */
    private void printDocument(){

        if (!printerAvailable && printerSupport) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                // Initialize the BluetoothService to perform bluetooth connections
                if (mService == null) mService = new BluetoothService(this, mHandler);
                if (mService != null) {
                    if (BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printerMAC);
                        mService.connect(device);
                    }
                }
            }

        } else {
            try {
                printBtn.setEnabled(false);
                // A false result means nothing was built, for example a positive payment with no
                // method, so the button is enabled again for another try.
                if (!buildTransactionPacket()) {
                    printBtn.setEnabled(true);
                    return;
                }

                if (printerSupport) {
                    printBtn.setEnabled(true);
                    printBtn.setText(R.string.print_transaction);
                } else {
                    // When signing is needed, sendTransaction is still running, so the screen
                    // stays open and the button stays disabled.
                    if(!currentTransaction.is_need_signature()) {
                        finish();
                    }
                    else{
                        printBtn.setEnabled(false);
                        printBtn.setText(R.string.print_transaction);
                    }
                }
            } catch (JSONException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds currentTransaction on the first call only, then finalises a SAVED transaction once:
     * it signs it through sendTransaction or queues and stores it locally, printing copies as
     * needed. Later calls on a closed transaction just reprint when a printer is enabled. Returns
     * false only for a positive payment without a payment method.
     */
    private boolean buildTransactionPacket() throws JSONException, InterruptedException {
        _db.open();
        // An empty paymenttxt is no payment; any other text must parse as a number. A positive
        // payment needs a payment method, otherwise false is returned and nothing is built.
        double payment = paymenttxt.getText().toString().isEmpty() ? 0 : Double.parseDouble(paymenttxt.getText().toString());
        if(payment>0 && currentPaymentMethod==null) {
            Toast.makeText(_ctx, getString(R.string.no_payment_method_select), Toast.LENGTH_LONG).show();
            _db.close();
            return false;
        }
        // Building happens once; later calls reuse currentTransaction, which also stops the count
        // and code watchers.
        if(currentTransaction==null) {
            Transaction transaction = new Transaction();
            transaction.set_id(-1);
            transaction.set_clientid(clientid);
            // The literal text "null" is stripped from the address, for example when a null extra
            // reached the field as text.
            transaction.set_client_address(clientAddress.getText().toString().replace("null",""));
            transaction.set_clientname(clientText.getText().toString());
            transaction.set_clientphones(clientPhone.getText().toString());
            transaction.set_clientextra(clientExtra.getText().toString());
            transaction.set_transtime(new Date());
            transaction.set_comments(comments.getText().toString());
            transaction.set_status("SAVED");
            // An empty payment field leaves payment and points value unset. Any other text must
            // parse as a number.
            if(!paymenttxt.getText().toString().isEmpty()) {
                transaction.set_payment(paymenttxt.getText().toString());
                transaction.set_points_value(Double.parseDouble(paymenttxt.getText().toString()));
            }
            transaction.set_paymentMethod(currentPaymentMethod);

            // Without signing the document number comes from the local database; with signing it
            // is left for the server reply in sendTransaction.
            if(!needSignature)
                transaction.set_docno(String.valueOf(_db.getNextDocumentNo()));
            transaction.set_doc_seira(docSeries);
            // New documents are always receive documents with fixed document type, name, nick and
            // template values; Print_Ex picks its layout from the transfer type.
            transaction.set_doc_typeid("40");
            transaction.set_doc_name("ΔΕΛΤΙΟ ΠΑΡΑΛΑΒΗΣ");
            transaction.set_doc_nick("ΔΠ");
            transaction.set_transfer_type("RECEIVE");
            transaction.set_doc_template("docSumProducs");
            transaction.set_doc_factor("0");
            // Cleared first, so the product list is exactly the generated products of types with a
            // non-zero count.
            transaction.get_products().clear();
            // The code field must hold an integer here.
            int codefrom=Integer.parseInt(productText.getText().toString());
            // These start at the stored next codes and are advanced once per product of each
            // series, so they end up as the next free code of each series.
            int pcd = this.productCode;
            int pcdb = this.productCodeB;

            transaction.set_codefrom(String.valueOf(codefrom));
            for(ProductType pt : proTypes){
                if(pt.get_count()>0){
                    for(Product pr : pt.get_products()){
                        pr.set_type(pt);
                        transaction.get_products().add(pr);
                        // Example: productCode 100 with three A products leaves pcd at 103, which
                        // becomes the new ProductAPref.
                        if(pr.get_inSeries().equals("A"))
                            pcd=pcd+1;

                        if(pr.get_inSeries().equals("B"))
                            pcdb=pcdb+1;
                    }

                }
            }
            transaction.set_need_signature(needSignature);
            int cnt = transaction.get_products().size();
            transaction.set_count(String.valueOf(cnt));
            // codeto is codefrom plus the product count. Example: start 100 with 3 products gives
            // codefrom 100 and codeto 103.
            transaction.set_codeto(String.valueOf(codefrom+cnt));

            // commit writes synchronously, so the next document starts from the advanced codes
            // even if the screen closes right after.
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putString("ProductAPref", String.valueOf(pcd));
            // With no series B, productCodeB is 0 and no B product exists, so ProductBPref is not
            // created.
            if(pcdb>0)
                editor.putString("ProductBPref", String.valueOf(pcdb));
            editor.commit();
            currentTransaction = transaction;
        }

        // Only a SAVED transaction is finalised: it becomes CLOSED and is serialised together with
        // the last known location, employee id and business ids.
        if (currentTransaction.get_status().equals("SAVED")) {
            currentTransaction.set_status("CLOSED");
            JSONObject jsonObj = currentTransaction.toJSON();
            // Location fields are added only when MainActivity has a last location.
            if (MainActivity.LastLoc != null) {
                jsonObj.put("lat", MainActivity.LastLoc.getLatitude());
                jsonObj.put("lon", MainActivity.LastLoc.getLongitude());
            }

            if (currentEmpl != null) {
                jsonObj.put("empid", currentEmpl.get_id());
            }
            jsonObj.put("customerid", customer.get_id());
            jsonObj.put("customercode", customer.get_code());

            // Signing is asynchronous; sendTransaction prints after a successful reply or offers
            // retry or a draft.
            if (currentTransaction.is_need_signature()) {
                sendTransaction(jsonObj);

            }
            else {
                // Without signing the JSON is queued as a TRANSACTION packet for the transedit
                // endpoint and the transaction is also stored locally before printing.
                Packet packet = new Packet();
                packet.set_url(urlText + "/services/?q=transedit");
                packet.set_packet(jsonObj.toString());
                packet.set_type("TRANSACTION");
                _db.insertHttpPacket(packet);
                _db.insertTransaction(currentTransaction);
                // Each copy sends printer init and a line feed before the full document.
                // printerAvailable is cleared during the loop and set again once all copies have
                // gone out.
                if (printerSupport) {
                    printerAvailable = false;
                    for(int i=0; i<printerCopies; i++) {
                        SendDataByte(Command.ESC_Init);
                        SendDataByte(Command.LF);
                        System.currentTimeMillis();
                        Print_Ex(currentTransaction);
                    }
                    printerAvailable = true;
                }
            }
        } else if (printerSupport) {
            // Reprint path for an already closed transaction, with the same loop as the first
            // print.
            printerAvailable = false;
            for(int i=0; i<printerCopies; i++) {
                SendDataByte(Command.ESC_Init);
                SendDataByte(Command.LF);
                Print_Ex(currentTransaction);
            }
            printerAvailable = true;
        }
        _db.close();
        return true;

    }
    /**
     * Asks the server for one transaction and, on a JSON reply, makes it currentTransaction. The
     * fields, the payment total, the per-type product lists and the print button are filled from
     * it, so the list shows only types that have products in it.
     */
    public void getTransactionInfo(int transactionid) {

        // The callback runs once for each status string the task reports, not only once for the
        // final reply.
        DataSynchronizedAsyncTask dataTask = new DataSynchronizedAsyncTask(_ctx, urlText,customer.get_id(),
                new String[]{"TRANSACTIONINFO"}, new DataSynchronizedAsyncTask.taskCompleted() {
            @Override
            public void status(String status) {
                // Progress text and "FAILED" are skipped; anything else is parsed as the
                // transaction JSON, and a JSONException is reported.
                if (!status.equals("FAILED") && !status.equals(getString(R.string.search))) {

                    JSONObject newJson = null;
                    try {
                        newJson = new JSONObject(status);
                        Transaction transaction = new Transaction(newJson);
                        transaction.set_clientextra(clientExtraStr);
                        // A transaction that is still SAVED or unnumbered takes the local document
                        // series and is matched to an allowed payment method by id; no match
                        // clears the method. Closed, numbered transactions keep the server's
                        // values. The stored method id must parse as an integer.
                        if (transaction.get_status().equals("SAVED") || transaction.get_doc_no().equals("-1")) {
                            transaction.set_doc_seira(docSeries);
                            if(paymentMethods!=null && paymentMethods.size()>0){
                                ArrayList<PaymentMethod> matchingMethods = new ArrayList<>(paymentMethods.stream().filter(paymentMethod -> paymentMethod.get_id()==Integer.parseInt(transaction.get_payment_methodid())).collect(Collectors.toList()));
                                if(matchingMethods.size()>0)
                                    currentPaymentMethod = matchingMethods.get(0);
                                else
                                    currentPaymentMethod = null;
                            }
                            if(currentPaymentMethod!=null){
                                transaction.set_paymentMethod(currentPaymentMethod);
                                transaction.set_payment_methodid(String.valueOf(currentPaymentMethod.get_id()));
                                paymentMethodBtn.setText(currentPaymentMethod.get_name());

                            }else{
                                transaction.set_paymentMethod(null);
                                transaction.set_payment_methodid("-1");
                                paymentMethodBtn.setText(getText(R.string.payment_method));
                            }
                        }

                        // Set before the fields are filled, so the payment watcher and count
                        // callback see a transaction and do not react to the updates below.
                        currentTransaction = transaction;
                        clientAddress.setText(currentTransaction.get_client_address());
                        clientText.setText(currentTransaction.get_clientname());
                        clientPhone.setText(currentTransaction.get_clientphones());
                        comments.setText(currentTransaction.get_comments());
                        paymenttxt.setText(String.format(Locale.ROOT,"%.2f", transaction.get_total_full()));

                        // Each shared ProductType is emptied and refilled with the transaction's
                        // products of that type id, and its count is set to match. Only non-empty
                        // types are shown.
                        ArrayList<ProductType> proTypes2 = new ArrayList<>();
                        for(ProductType pt : proTypes){
                            pt.get_products().clear();
                            ArrayList<CustService> services;
                            services =new ArrayList<>();
                            _db.open();
                            String serviceSQL = "WHERE product_services.product_typeid = "+ String.valueOf(pt.get_id());
                            services = _db.getServices(serviceSQL);
                            _db.close();

                            // Products are linked back to their ProductType so titles and totals
                            // can be built from them when printing.
                            List<Product> products = currentTransaction.get_products().stream().filter(product -> product.get_typeid()==pt.get_id()).collect(Collectors.toList());
                            for(Product p : products){
                                p.set_type(pt);
                            }
                            pt.set_products(new ArrayList<>(products));
                            if (pt.get_products().size() > 0) {
                                pt.set_count(pt.get_products().size());
                                proTypes2.add(pt);
                            }
                        }
                        // The adapter's items are replaced with the types present in the
                        // transaction.
                        productTypeListAdapter.clear();
                        productTypeListAdapter.addAll(proTypes2);
                        productTypeListAdapter.notifyDataSetChanged();

                        // With no products the print button keeps the state it had.
                        summaryCount = currentTransaction.get_products().size();
                        if(summaryCount > 0) {
                            printBtn.setEnabled(true);
                            if (!printerAvailable && printerSupport) {
                                printBtn.setText(getString(R.string.connect_printer));
                            } else {
                                // A SAVED transaction shows "print" with the count; any other
                                // status shows "print transaction" for a reprint.
                                printBtn.setText(transaction.get_status().equals("SAVED") ? getString(R.string.print) + "\n" + String.valueOf(summaryCount) : getString(R.string.print_transaction));
                            }
                        }

                    } catch (JSONException e) {
                        Toast.makeText(_ctx, R.string.update_data_error, Toast.LENGTH_LONG).show();
                    }


                }
            }
        });

        // The transaction id is the task's single argument.
        dataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(transactionid));

    }
    /**
     * Sends the closed transaction JSON for signing while a cancellable progress dialog is shown.
     * The reply carries the signature, document number and debts, after which the copies are
     * printed. Every failure, rejection or user cancel ends in failedDialog with the same JSON, so
     * it can be retried or saved as a draft.
     */
    public void sendTransaction(JSONObject json) {

        // progressDialog is assigned below before the task runs, so the callback can use it.
        DataSynchronizedAsyncTask dataTask = new DataSynchronizedAsyncTask(_ctx, urlText,customer.get_id(),
                new String[]{"TRANSACTION"}, new DataSynchronizedAsyncTask.taskCompleted() {
            @Override
            public void status(String status) {
                // The final reply is any non-empty status other than "FAILED" and the sending
                // text; every other status only updates the progress message.
                if (!status.equals("FAILED") && !status.equals(getString(R.string.sending_data)) && !status.isEmpty()) {
                    progressDialog.dismiss();
                    JSONObject newJson = null;
                    try {
                        newJson = new JSONObject(status);
                        // Success needs status SUCCESS and a non-null signature. A SUCCESS reply
                        // without a signature is treated like a rejection, using the server's
                        // message when it has one.
                        if(newJson.has("status") && newJson.getString("status").equals("SUCCESS")) {
                            if(newJson.has("signature") && !newJson.isNull("signature")) {
                                currentTransaction.set_signature(newJson.getString("signature"));

                                // docno and the debts are optional in the reply; absent values
                                // leave the transaction unchanged.
                                if(newJson.has("docno"))
                                    currentTransaction.set_docno(newJson.getString("docno"));

                                // The debt values feed the debt lines printed by Print_Ex and
                                // Print_Deliver.
                                if(newJson.has("debts")&& !newJson.isNull("debts")){
                                    JSONObject jsonObj = newJson.getJSONObject("debts");
                                    if(jsonObj.has("debt"))
                                        currentTransaction.set_current_debt(jsonObj.getDouble("debt"));

                                    if(jsonObj.has("debt_points"))
                                        currentTransaction.set_current_debt_points(jsonObj.getDouble("debt_points"));
                                }
                                // Copies are printed only after the signature is stored, so the
                                // printed signature block can use it.
                                if (printerSupport) {
                                    printerAvailable = false;
                                    for(int i=0; i<printerCopies; i++) {
                                        SendDataByte(Command.ESC_Init);
                                        SendDataByte(Command.LF);
                                        Print_Ex(currentTransaction);
                                    }
                                    printerAvailable = true;
                                }
                            }else{
                                // The server's message is shown when present, otherwise a generic
                                // signing error.
                                String message = newJson.has("message") ? newJson.getString("message") : getString(R.string.error_signing);
                                failedDialog(message,json);
                            }
                        }
                        else {
                            String message = newJson.has("message") ? newJson.getString("message"):getString(R.string.error_signing);
                            failedDialog(message,json);
                        }

                    } catch (JSONException e) {
                        // A reply that is not valid JSON is reported as a signing error.
                        failedDialog(getString(R.string.error_signing),json);
                    }
                }
                else {
                    // Progress texts from the task replace the dialog message. "FAILED" also
                    // closes the dialog and offers retry or draft.
                    progressDialog.setMessage(status);
                    if (status.equals("FAILED")) {
                        progressDialog.dismiss();
                        failedDialog(getString(R.string.sending_data_failed_msg),json);
                    }
                }
            }
        });

        // Cancelling the dialog asks for confirmation. Yes goes to failedDialog with a cancel
        // message; No shows the progress dialog again while the task keeps running.
        progressDialog =ProgressDialog.show(this, getString(R.string.sending_data), getString(R.string.connent_to_server), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(_ctx);
                        alert.setTitle(R.string.sending_data_cancel_msg);
                        alert.setCancelable(false);
                        alert.setPositiveButton(R.string.yes, (new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface yes_dialog, int which) {
                                failedDialog(getString(R.string.signing_canceled_msg), json);
                            }
                        }));
                        alert.setNegativeButton(R.string.no, (new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface no_dialog, int which) {
                                progressDialog.show();
                            }
                        }));
                        alert.create().show();
                    }
                });

        // The serialised JSON is the task's single argument.
        dataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json.toString());

    }
    /**
     * Offers three ways out after signing fails. Retry sends the same JSON again. Draft marks it
     * SAVED with the failure message, queues it for the transedit endpoint and prints copies. Back
     * re-enables the print button.
     */
    public void failedDialog(String message, JSONObject json) {
        AlertDialog.Builder alert = new AlertDialog.Builder(_ctx);
        alert.setCancelable(true);
        alert.setTitle(R.string.sending_data_failed);
        alert.setMessage(message);
        alert.setCancelable(false);
        // Retry calls sendTransaction again with the same object, so a new progress dialog and
        // task are started.
        alert.setPositiveButton(R.string.retry, (new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendTransaction(json);
            }
        }));
        alert.setNegativeButton(R.string.save_and_print_draft, (new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The JSON is changed in place, so the status sent with the queued packet is
                    // SAVED and carries the reason in message.
                    json.put("status", "SAVED");
                    json.put("message", message);
                } catch (JSONException e) {

                }

                // Only the HTTP packet is queued here; no local transaction record is inserted on
                // this path.
                _db.open();
                Packet packet = new Packet();
                packet.set_url(urlText + "/services/?q=transedit");
                packet.set_packet(json.toString());
                packet.set_type("TRANSACTION");
                _db.insertHttpPacket(packet);
                _db.close();

                // Copies are printed from currentTransaction, which has no signature, so no
                // signature block is printed.
                if (printerSupport) {
                    printerAvailable = false;
                    for(int i=0; i<printerCopies; i++) {
                        SendDataByte(Command.ESC_Init);
                        SendDataByte(Command.LF);
                        Print_Ex(currentTransaction);
                    }
                    printerAvailable = true;
                }

            }
        }));
        // Back returns to the screen with printing possible again and the count label restored.
        alert.setNeutralButton(R.string.back, (new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                printBtn.setEnabled(true);
                printBtn.setText(getString(R.string.print) + "\n" + String.valueOf(summaryCount));
                dialog.dismiss();
            }
        }));

        alert.create().show();

    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        // Keeps printerAvailable and the print button label in step with BluetoothService
        // messages; connection loss or failure turns the label back to "connect printer".
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    // On connect, a new document or a loaded SAVED one shows the count label, or
                    // disables printing when nothing is counted. Any other transaction (built
                    // locally, or loaded and closed) gets an enabled "print transaction" button.
                    if (msg.arg1 == BluetoothService.STATE_CONNECTED) {
                        printerAvailable = true;
                        if(currentTransaction==null || (currentTransaction.get_id()>-1 && currentTransaction.get_status().equals("SAVED"))) {
                            if(summaryCount > 0) {
                                printBtn.setText(getString(R.string.print) + "\n" + String.valueOf(summaryCount));
                            }else {
                                printBtn.setEnabled(false);
                                printBtn.setText(getString(R.string.add_product));
                            }
                        }
                        else {
                            printBtn.setEnabled(true);
                            printBtn.setText(getString(R.string.print_transaction));
                        }
                    }
                    break;
                // A message of kind 3 with arg1 -2 also marks the printer available.
                case 3:
                    if (msg.arg1 == -2) {
                        printerAvailable = true;
                    }
                    break;
                // The device name arrives under the "printer" key of the message data.
                case BluetoothService.MESSAGE_DEVICE_NAME:
                    mConnectedDeviceName = msg.getData().getString("printer");
                    Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                // Shows the text under the "toast" key of the message data.
                case 5: // toast
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
                // Both loss and failure clear printerAvailable, so the next print press tries to
                // connect again.
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                    printerAvailable = false;
                    printBtn.setText(getString(R.string.connect_printer));
                    Toast.makeText(getApplicationContext(), "Device connection was lost", Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_UNABLE_CONNECT:
                    printerAvailable = false;
                    printBtn.setText(getString(R.string.connect_printer));
                    Toast.makeText(getApplicationContext(), "Unable to connect device", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };



    /**
     * Raw bytes are written only while connected; otherwise a toast is shown and the bytes are
     * dropped. mService must exist.
     */
    private void SendDataByte(byte[] data) {

        // This check runs for every chunk, so a connection that drops mid-document stops the rest
        // of that document.
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        mService.write(data);

    }
    /**
     * Prints a receive document. A DELIVER transaction goes to Print_Deliver instead. The layout
     * has the business header, the document number or a temporary label, the employee and client,
     * products grouped by type from proTypes, the total count and payment, debts for numbered
     * documents, comments, a barcode and, when present, the signature block. Any exception stops
     * the document and is only logged.
     */
    private void Print_Ex(Transaction transaction) {

        // The layout is chosen by transfer type, so both printing entry points can call this
        // method.
        if(transaction.get_transfer_type().equals("DELIVER")){
            Print_Deliver(transaction);
            return;
        }
        // Checked once up front; SendDataString has no check of its own.
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        try {
            // ESC_Align is a shared array whose third byte is changed in place before each send,
            // so every alignment switch must set it explicitly.
            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            SendDataString(customer.get_surname() + "\n");
            SendDataString(customer.get_name() + "\n");
            SendDataString(customer.get_address() + "\n");
            SendDataString(customer.get_address2()+"\n");
            SendDataString(customer.get_profession() + "\n");
            SendDataString(customer.get_vatno() + "-"+customer.get_vatoffice()+"\n");
            SendDataString(customer.get_phones() + "\n\n");
            SendDataString("--------------------------------" + "\n");
            SendDataString(getString(R.string.doc_receive) + "\n");
            SendDataString("--------------------------------" + "\n");

            Command.ESC_Align[2] = 0x00;
            SendDataByte(Command.ESC_Align);
            SendDataString(getString(R.string.date).toUpperCase() + ": " + sdf.format(transaction.get_transtime() )+ "\n");
            // "-1" marks an unnumbered document, which prints a temporary label instead of the
            // series and number.
            if(!transaction.get_doc_no().equals("-1"))
                SendDataString("AA: " + docSeries+transaction.get_doc_no() + "\n");
            else
                SendDataString(getString(R.string.temporary_doc) + "\n");
            // substring(0,4) needs a label of at least four characters, otherwise it throws and
            // the catch ends the document.
            SendDataString(getString(R.string.employee).toUpperCase().substring(0,4) + ": " + currentEmpl.get_name() + "\n\n");
            SendDataString(getString(R.string.clientinfo).toUpperCase() + "\n");
            SendDataString(transaction.get_clientname().toUpperCase() + "\n");
            SendDataString(transaction.get_client_address().toUpperCase() + "\n");
            SendDataString(transaction.get_clientphones().toUpperCase() + "\n");
            SendDataString(transaction.get_clientextra().toUpperCase() + "\n\n");

            // Products come from the shared types rather than the transaction, and only types with
            // a positive count are printed.
            int count = 0;
            for (ProductType pt : proTypes) {
                if (pt.get_count() > 0) {
                    SendDataString(pt.get_name() + ":    " + String.valueOf(pt.get_count()) + "\n");
                    count = count + pt.get_products().size();
                    for (Product p : pt.get_products()) {
                        ProductTitle title = p.getProductTitle();
                        SendDataString("  "+title.get_code() + ". " + title.get_services() + "\n");
                    }
                    SendDataString("\n");
                }
            }
            SendDataString(getString(R.string.total).toUpperCase() + ": " + String.valueOf(count) + "\n\n");
            SendDataString(getString(R.string.payment).toUpperCase() + ": " + transaction.get_payment() + "\n\n");
            // Debt lines appear only on numbered documents.
            if(!transaction.get_doc_no().equals("-1")) {
                // Previous debt is the current debt less this document's total. Example: current
                // debt 120.00 and total 30.00 print 90.00. "%.2f" uses the default locale, so the
                // decimal separator follows the device.
                SendDataString(getString(R.string.previous_debt_customer).toUpperCase() + ": " + String.format("%.2f", transaction.get_current_debt() - transaction.get_total_full()) + "\n\n");
                SendDataString(getString(R.string.debt_customer).toUpperCase() + ": " + String.format("%.2f", transaction.get_current_debt()) + "\n\n");
            }
            SendDataString(getString(R.string.comments).toUpperCase() + "\n");
            SendDataString(transaction.get_comments() + "\n" + "\n");
            SendDataString(docComments + "\n" + "\n");
            SendDataString(getString(R.string.signature).toUpperCase() + "\n\n\n\n\n");


            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            // The barcode text is the client id, a space and the document number.
            SendDataByte(PrinterCommand.getCodeBarCommand(transaction.get_clientid() + " " + String.valueOf(transaction.getDoc_no()),
                    73, 3, 100, 1, 2));
            SendDataString("\n");

            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            // The signature is a JSON array and is used only when it has at least 12 entries.
            // Entry 11, when non-empty, goes to getBarCommand; entries 5, 6 and 7 are printed as
            // text.
            if(!transaction.get_signature().equals("")){
                JSONArray json = new JSONArray(transaction.get_signature());
                if(json.length()>=12) {
                    if(!json.getString(11).equals("")) {
                        SendDataByte(PrinterCommand.getBarCommand(json.getString(11), 19, 0, 6));
                    }
                    SendDataString("\n" + json.getString(5) + " " + json.getString(6) + "\n" + "ΠΑΗΨΣ:" + json.getString(7) + "\n");
                }
            }
            SendDataString("\n" + "\n" + "------------------------" + "\n" + "\n");
            SendDataByte(Command.EOF);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Prints a delivery document from the transaction's own products, each with its total,
     * followed by the start, discount, net, VAT and full totals and both debt lines. Client fields
     * may be null and then print empty. The signature is skipped when it is empty or the text
     * "null".
     */
    private void Print_Deliver(Transaction transaction) {
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        try {
            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            SendDataString(customer.get_surname() + "\n");
            SendDataString(customer.get_name() + "\n");
            SendDataString(customer.get_address() + "\n");
            SendDataString(customer.get_address2() +"\n");
            SendDataString(customer.get_profession() + "\n");
            SendDataString(customer.get_vatno() + "-"+customer.get_vatoffice() +"\n");
            SendDataString(customer.get_phones() + "\n\n");
            SendDataString("--------------------------------" + "\n");

            SendDataString(transaction.get_doc_name()+ "\n");

            SendDataString("--------------------------------" + "\n");

            Command.ESC_Align[2] = 0x00;
            SendDataByte(Command.ESC_Align);
            SendDataString(getString(R.string.date).toUpperCase() + ": " + sdf.format(transaction.get_transtime()) + "\n");
            // Unlike the receive layout, series and number always come from the transaction
            // itself, even when it is unnumbered.
            SendDataString("AA: " +   transaction.get_doc_seira()+transaction.getDoc_no() + "\n");
            SendDataString(getString(R.string.employee).toUpperCase().substring(0,4) + ": " + currentEmpl.get_name() + "\n\n");
            SendDataString(getString(R.string.clientinfo).toUpperCase() + "\n");
            SendDataString((transaction.get_clientname() != null ? transaction.get_clientname().toUpperCase() : "") + "\n");
            SendDataString((transaction.get_client_address() != null ? transaction.get_client_address().toUpperCase() : "") + "\n");
            SendDataString((transaction.get_clientphones() != null ? transaction.get_clientphones().toUpperCase() : "") + "\n");
            SendDataString((transaction.get_clientextra() != null ? transaction.get_clientextra().toUpperCase() : "") + "\n\n");

            // Each line has the product code, its services text and its total to two decimals.
            for (Product p : transaction.get_products()) {
                ProductTitle title = p.getProductTitle();
                SendDataString(title.get_code() + ". " + title.get_services() + ". " + String.format("%.2f",p.get_Total()) +"\n");
            }

            SendDataString("\n");
            SendDataString(getString(R.string.count).toUpperCase() + ": " + String.valueOf(transaction.get_products().size()) + "\n");
            SendDataString(getString(R.string.start_price).toUpperCase() + ": " + String.format("%.2f",transaction.get_total_start()) + "\n");
            SendDataString(getString(R.string.discount_price).toUpperCase() + ": " + String.format("%.2f",transaction.get_total_discount()) + "\n");
            SendDataString(getString(R.string.clear_price).toUpperCase() + ": " + String.format("%.2f",transaction.get_total_clear()) + "\n");
            SendDataString(getString(R.string.vat_price).toUpperCase() + ": " + String.format("%.2f",transaction.get_total_vat()) + "\n");
            SendDataString(getString(R.string.total_price).toUpperCase() + ": " + String.format("%.2f",transaction.get_total_full()) + "\n\n");
            // Same previous-debt arithmetic as the receive layout, but always printed.
            SendDataString(getString(R.string.previous_debt_customer).toUpperCase() + ": " + String.format("%.2f",transaction.get_current_debt() - transaction.get_total_full()) + "\n\n");
            SendDataString(getString(R.string.debt_customer).toUpperCase() + ": " + String.format("%.2f",transaction.get_current_debt()) + "\n\n");
            SendDataString(getString(R.string.comments).toUpperCase() + "\n");
            SendDataString(transaction.get_comments() + "\n" + "\n");

            SendDataString(docComments + "\n" + "\n");

            SendDataString(getString(R.string.signature).toUpperCase() + "\n\n\n\n\n");


            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            SendDataByte(PrinterCommand.getCodeBarCommand(transaction.get_clientid() + " " + String.valueOf(transaction.getDoc_no()),
                    73, 3, 100, 1, 2));
            SendDataString("\n");

            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            // A stored literal "null" is treated as no signature, so JSONArray never has to parse
            // it.
            if(!transaction.get_signature().equals("") && !transaction.get_signature().equals("null")){
                JSONArray json = new JSONArray(transaction.get_signature());
                if(json.length()>=12) {
                    if(!json.getString(11).equals("")) {
                        SendDataByte(PrinterCommand.getBarCommand(json.getString(11), 19, 0, 6));
                    }
                    SendDataString("\n" + json.getString(5) + " " + json.getString(6) + "\n" + "ΠΑΗΨΣ:" + json.getString(7) + "\n");
                }
            }
            SendDataString("\n" + "\n" + "------------------------" + "\n" + "\n");
            SendDataByte(Command.EOF);



        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes text straight to mService without the connection check SendDataByte makes; both print
     * routines check the state before calling it. Empty strings are skipped.
     */
    private void SendDataString(String data) {
        if (data.length() > 0) {
            try {
                // Text is encoded with the charset named "737"; if the platform does not support
                // it, the exception is logged and nothing is sent for this chunk.
                byte[] msgBuff = data.getBytes("737");
                mService.write(msgBuff);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created anew by each sendTransaction call and used by its callback and cancel listener, so
     * it always refers to the most recent send.
     */
    ProgressDialog progressDialog;
}
