/*
 * Screen for entering a payment against a client passed in the launching intent, queuing it as a
 * JSON packet in the local database and optionally printing receipts on a Bluetooth printer.
 * onCreate loads the issuer's details and the employee from the database, reads preferences and
 * client extras, and wires two text watchers that keep summaryPoints and summaryEuro and the print
 * button's state current. onStart starts a BluetoothService connection to the stored printer
 * address, and mHandler turns its messages into printerAvailable and button-label changes.
 * Pressing print either builds and queues the packet and closes the screen, or, when a printer is
 * expected but not connected, retries the connection.
 */
package gr.belvitor.wavetask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintPaymentActivity extends AppCompatActivity {
    /* Object Reference */
    private DBAdapter _db;
    private SharedPreferences appPrefs;

    private EditText clientText;
    private EditText clientAddress;
    private EditText clientPhone;
    private EditText clientExtra;

    private Button cancelBtn;
    private Button printBtn;

    private EditText paymenttxt;
    private EditText comments;
    private EditText pointsText;
    private EditText counttxt;

    /**
     * Client id from the intent; it is sent as "companyid" in the JSON and stored on the Payment.
     */
    private String clientid = "";
    private String apmntid = "";

    // Bluetooth printer
    Context _ctx = this;
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothService mService  = null;


    /**
     * Set true only by mHandler on STATE_CONNECTED and false on lost or failed connections;
     * printDocument uses it to choose between submitting and reconnecting.
     */
    private boolean printerAvailable = false;
    /**
     * With the empty default, checkBluetoothAddress fails, so no connection is ever attempted.
     */
    private String printerMAC;


    /**
     * Issuer details printed in the receipt header; its id is sent as "customerid".
     */
    private CustomerInfo customer = null;
    private Employee currentEmpl = null;

    /* Members */
    private ListView productlst;
    public ArrayList<ProductType> proTypes;
    private final static int REQUEST_GET_PRODUCTS = 0;
    private final static int REQUEST_GET_SERVICES = 1;
    /**
     * Base server address; the packet URL appends a fixed service path to it.
     */
    private String urlText = "";
    /**
     * Used only for the JSON "payment_time"; Print_Ex declares its own local format with the same
     * name for the receipt.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    private String docSeries = "";
    private String docComments = "";
    private int productCode = 0;

    private ProductTypeListAdapter productTypeListAdapter;
    /**
     * Last values parsed from the points and amount fields, kept by the text watchers and read by
     * mHandler to relabel the button when a connection completes.
     */
    public float summaryPoints = 0;
    public float summaryEuro = 0;

    private int countProds = 0;

    public boolean printerSupport = false;

    /**
     * Receives BluetoothService callbacks on the thread that created the activity, so the flag and
     * button updates below run on the UI thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECTED:
                            printerAvailable = true;
                            // Example: points 10 and amount 0 give the label
                            // "<print>\n10.0Pnts0.0E", because String.valueOf on a float always
                            // prints a decimal part.
                            if (summaryPoints > 0 || summaryEuro > 0) {
                                printBtn.setText(getString(R.string.print) + "\n" + String.valueOf(summaryPoints) + "Pnts" + String.valueOf(summaryEuro) + "E");
                            } else {
                                printBtn.setEnabled(false);
                                printBtn.setText(getString(R.string.add_payment));
                            }
                            break;
                    }
                    break;
                case BluetoothService.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("printer");
                    Toast.makeText(getApplicationContext(), "Connected to "+ mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                // Message code 5 carries a "toast" string in its data, which is shown as-is.
                case 5:
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                    // The button stays enabled, so the next press goes to the reconnect branch of
                    // printDocument.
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



    public PrintPaymentActivity() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // Null on devices without Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // database
        _db = new DBAdapter(this, false);
        _db.open();
        customer = _db.getCustomerInfo();
        // The employee is looked up by the "empPIN" extra and later printed on the receipt and
        // sent as "empid".
        currentEmpl = _db.getEmployee(this.getIntent().getStringExtra("empPIN"));
        _db.close();

        appPrefs = getSharedPreferences("appPreferences", MODE_PRIVATE);
        urlText = appPrefs.getString("ServerUrlPref", "https://jobdbg.example");
        printerSupport = appPrefs.getBoolean("PrinterSupportPref", false);
        // finish() only schedules closing, so the rest of onCreate still runs.
        if (printerSupport) {
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        printerMAC = appPrefs.getString("PrinterMACPref", "");


        clientText = (EditText) findViewById(R.id.clientName);
        clientAddress = (EditText) findViewById(R.id.clientAddress);
        clientPhone = (EditText) findViewById(R.id.clientPhone);
        clientExtra = (EditText) findViewById(R.id.clientExtra);

        clientText.setText(this.getIntent().getStringExtra("client_name"));
        clientAddress.setText(this.getIntent().getStringExtra("client_address"));
        clientPhone.setText(this.getIntent().getStringExtra("client_phone"));
        clientid = this.getIntent().getStringExtra("client_id");
        clientExtra.setText(this.getIntent().getStringExtra("client_extra"));
        apmntid = this.getIntent().getStringExtra("appointment_id");

        paymenttxt = (EditText) findViewById(R.id.payment);
        comments = (EditText) findViewById(R.id.comments);
        pointsText = (EditText) findViewById(R.id.points);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        printBtn = (Button) findViewById(R.id.printBtn);

        // Set the status disabled button
        printBtn.setEnabled(false);

        // Listen for text change
        pointsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A value that is not a valid float (for example ".") throws, and the catch leaves
                // summaryPoints and the button exactly as they were.
                try {
                    if (!s.toString().isEmpty()) {
                        summaryPoints = Float.parseFloat(s.toString());
                        // Either field above zero enables the button, and both at zero disable it.
                        // An empty field counts as zero and disables it whatever the other holds.
                        if (summaryPoints > 0 || summaryEuro > 0) {
                            printBtn.setEnabled(true);
                            // While a printer is expected but not yet connected, the button stays
                            // enabled with a connect label, so pressing it triggers a connection
                            // attempt instead of submitting.
                            if (!printerAvailable && printerSupport) {
                                printBtn.setText(getString(R.string.connect_printer));
                            } else {
                                printBtn.setText(getString(R.string.print) + "\n" + String.valueOf(summaryPoints) + "Pnts" + String.valueOf(summaryEuro) + "E");
                            }
                        } else {
                            printBtn.setEnabled(false);
                            printBtn.setText(getString(R.string.add_payment));
                        }
                    } else {
                        summaryPoints = 0;
                        printBtn.setEnabled(false);
                        printBtn.setText(getString(R.string.add_payment));
                    }
                } catch (NumberFormatException e) {
                }
            }
        });


        // Mirrors the points watcher for summaryEuro; the button state always depends on both
        // totals.
        paymenttxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (!s.toString().isEmpty()) {
                        summaryEuro = Float.parseFloat(s.toString());
                        if (summaryPoints > 0 || summaryEuro > 0) {
                            printBtn.setEnabled(true);
                            if (!printerAvailable && printerSupport) {
                                printBtn.setText(getString(R.string.connect_printer));
                            } else {
                                printBtn.setText(getString(R.string.print) + "\n" + String.valueOf(summaryPoints) + "Pnts" + String.valueOf(summaryEuro) + "E");
                            }
                        } else {
                            printBtn.setEnabled(false);
                            printBtn.setText(getString(R.string.add_payment));
                        }
                    } else {
                        summaryEuro = 0;
                        printBtn.setEnabled(false);
                        printBtn.setText(getString(R.string.add_payment));
                    }
                } catch (NumberFormatException e) {
                }
            }
        });


        // Listener of cancel button
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without queuing anything.
                finish();
            }
        });

        // Listener of print button
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printDocument();
            }
        });

    }




    @Override
    protected void onStart() {
        super.onStart();
        // The mService null check prevents a second service each time the activity restarts; the
        // connection result arrives later through mHandler.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mService == null) {
            mService = new BluetoothService(this, mHandler);
            // Try to connect the device given a MAC address
            if (BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printerMAC);
                mService.connect(device);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Bluetooth connection so it does not outlive the screen.
        if (mService != null) {
            mService.stop();
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }





    private void printDocument() {

        // Submits when connected, or when printing is off entirely; disabling the button first
        // blocks a second submission. On JSONException the button stays disabled and the screen
        // stays open.
        if (printerAvailable || !printerSupport) {
            try {
                printBtn.setEnabled(false);
                buildPaymentPacket();
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With Bluetooth switched off, the press does nothing.
            if (mBluetoothAdapter.isEnabled()) {
                if (mService == null) {
                    mService = new BluetoothService(this, mHandler);
                }
                if (mService != null) {
                    if (BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printerMAC);
                        mService.connect(device);
                    }
                }
            }
        }
    }




    /**
     * Builds the server JSON and the Payment from the same form values, queues the JSON, then
     * prints two copies if printing is enabled. Example: an empty amount field and points "5" give
     * "payment_value":"0" and "payment_points":"5", while the Payment keeps "" and "5" for the
     * receipt.
     */
    private void buildPaymentPacket () throws JSONException {
        _db.open();

        Payment payment = new Payment();
        JSONObject paymentJson = new JSONObject();

        paymentJson.put("id","-1");
        paymentJson.put("payment_method","ΜΕΤΡΗΤΑ");
        paymentJson.put("useCompanyDebt","0");
        paymentJson.put("useCompanyPoints","0");

        JSONArray array = new JSONArray();
        paymentJson.put("trans",array);

        paymentJson.put("companyid",clientid);
        paymentJson.put("customerid",customer.get_id());
        paymentJson.put("empid",currentEmpl.get_id());

        payment.set_clientid(clientid);
        payment.set_client_address(clientAddress.getText().toString());
        payment.set_clientname(clientText.getText().toString());
        payment.set_clientphones(clientPhone.getText().toString());
        payment.set_clientextra(clientExtra.getText().toString());

        // One Date feeds both the JSON and the receipt, so both show the same instant.
        Date cTime = new Date();
        paymentJson.put("payment_time",dateFormat.format(cTime));
        payment.set_paytime(cTime);

        paymentJson.put("comments",comments.getText().toString());
        payment.set_comments(comments.getText().toString());

        paymentJson.put("payment_value",paymenttxt.getText().toString().isEmpty() ? "0" : paymenttxt.getText().toString());
        paymentJson.put("payment_points",pointsText.getText().toString().isEmpty() ? "0"  : pointsText.getText().toString());

        payment.set_payment(paymenttxt.getText().toString());
        payment.set_points(pointsText.getText().toString());

        Packet pack = new Packet();
        // The type label "PAYMENT" and this URL accompany the body in the database queue.
        pack.set_url(urlText + "/services/?q=pmnt");
        pack.set_packet(paymentJson.toString());
        pack.set_type("PAYMENT");

        // Queued before any printing, so the payment is recorded even if the printer drops
        // mid-receipt.
        _db.insertHttpPacket(pack);

        // Each Print_Ex call checks the connection on its own; a copy that finds no connection is
        // skipped with a toast.
        if (printerSupport) {
            SendDataByte(Command.ESC_Init);
            SendDataByte(Command.LF);

            Print_Ex(payment);
            Print_Ex(payment);
        }


        _db.close();
    }


    // Printer Functions...

    private void SendDataByte(byte[] data) {
        // Check that we're actually connected before trying anything
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            // Any other state drops the bytes and only shows a toast.
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        mService.write(data);
    }


    /**
     * Sends one receipt copy: a centered issuer header, the left-aligned payment body, and a
     * centered closing rule. The third byte of the shared static Command.ESC_Align array is
     * rewritten before each send, so the last value written stays in Command for later callers.
     */
    private void Print_Ex(Payment payment) {
        // Check that we're actually connected before trying printing
        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm dd/MM/yyyy");

        try {
            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            SendDataString(customer.get_surname() + "\n");
            SendDataString(customer.get_name() +"\n");
            SendDataString(customer.get_address() +"\n");
            SendDataString(customer.get_address2() +"\n");
            SendDataString(customer.get_profession() +"\n");
            SendDataString(customer.get_vatno() + "-" + customer.get_vatoffice() +"\n");
            SendDataString(customer.get_phones() +"\n\n");
            SendDataString("--------------------------------\n");
            SendDataString(getString(R.string.doc_payment) + "\n");
            SendDataString("--------------------------------\n");
            Command.ESC_Align[2] = 0x00;
            SendDataByte(Command.ESC_Align);
            SendDataString(getString(R.string.date).toUpperCase() + ": " + dateFormat.format(payment.get_paytime()) +"\n");
            // The employee label must have at least four characters; a shorter one throws, which
            // the catch below handles by ending this copy at that point.
            SendDataString(getString(R.string.employee).toUpperCase().substring(0,4)+ ": " + currentEmpl.get_name() + "\n\n");
            SendDataString(getString(R.string.clientinfo).toUpperCase() + "\n");
            // These client strings come from EditText text, so they are never null here.
            SendDataString(payment.get_clientname().toUpperCase()+"\n");
            SendDataString(payment.get_client_address().toUpperCase() + "\n");
            SendDataString(payment.get_clientphones().toUpperCase() + "\n");
            SendDataString(payment.get_clientextra().toUpperCase() + "\n\n");
            SendDataString(getString(R.string.payment).toUpperCase() + ": " + payment.get_payment() +"\n");
            SendDataString(getString(R.string.points).toUpperCase() + ": " + payment.get_points() +"\n\n");
            SendDataString(getString(R.string.comments).toUpperCase() + "\n");
            SendDataString(payment.get_comments() + "\n\n");
            SendDataString(getString(R.string.signature).toUpperCase() + "\n\n\n\n\n");

            Command.ESC_Align[2] = 0x01;
            SendDataByte(Command.ESC_Align);
            SendDataString("\n\n------------------------\n\n");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Empty strings are skipped. Text is encoded with the charset named "737", and if that charset
     * is unavailable the line is dropped after printing the stack trace.
     */
    private void SendDataString(String data) {
        if (data.length() > 0) {
            try {
                byte[] send;
                send = data.getBytes("737"); // CP737 : Greek Code Page
                // No connection check here; it relies on the check at the start of Print_Ex.
                mService.write(send);
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
        }
    }

}
