/*
 * Signs an employee in by PIN, plus a customer code when the launching intent did not supply one.
 * It posts the details to the server's emplogin service, stores the returned employee locally, and
 * falls back to a local database lookup when offline or when the reply is not JSON. On success it
 * returns the customer code, the PIN, the device id and the versions to the caller. Alongside
 * this, Bluetooth discovery starts in onStart and restarts until it finds a device whose name has
 * the expected prefix. Part of that name becomes the device id sent with the login.
 */
package gr.belvitor.wavetask;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private TextView versionTxt, deviceTxt;
    private EditText customerTxt;
    private EditText pinTxt;
    private Button loginBtn;
    private ProgressBar progressBar;

    /**
     * When this is non-empty, the customer field is hidden and the request uses this code with
     * deviceapp "0".
     */
    private String customerCode = ""; //from intent
    private String urltxt = "";
    /**
     * Set from the server reply or from the local lookup; validatedSuccess reads it to build the
     * result.
     */
    private Employee _empl = null;

    /**
     * Starts with the intent's value and is replaced when discovery finds a matching device.
     */
    private String deviceid = "";
    private static final int REQUEST_ENABLE_BT = 0;
    private BluetoothAdapter mBtAdapter;
    /**
     * Set once a matching device is found, which stops the discovery-restart loop in mReceiver.
     */
    private boolean deviceFound = false;

    protected DBAdapter db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        customerTxt = (EditText) findViewById(R.id.login_customercode);
        pinTxt = (EditText) findViewById(R.id.login_pintxt);
        versionTxt = (TextView) findViewById(R.id.versionTxt);
        deviceTxt = (TextView) findViewById(R.id.devicetxt);
        loginBtn = (Button) findViewById(R.id.loginbtn);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        loginBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Disables the button against repeated taps; validatedError or a PIN edit enables
                // it again. Discovery is stopped before the request goes out.
                v.setEnabled(false);
                if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
                checkLogin();
            }
        });

        pinTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the login button enabled only while the PIN field has text.
                if (!s.toString().equals("")) {
                    loginBtn.setEnabled(true);
                } else {
                    loginBtn.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        versionTxt.setText(MainActivity.VERSION + " - " + MainActivity.APPID);

        customerCode = getIntent().getStringExtra("customerCode");
        urltxt = getIntent().getStringExtra("urltxt");
        if (urltxt.isEmpty()) urltxt = MainActivity.DEFAULT_URL;

        deviceid = getIntent().getStringExtra("deviceid");

        db = new DBAdapter(this, true);

        if (!customerCode.equals("")) {
            customerTxt.setText(customerCode);
            customerTxt.setVisibility(View.GONE);
        }

        // Restoring a backup is offered only when no customer code was passed in.
        if (db.existsBackup() && customerCode.equals("")) restoreDatabase();
    }

    protected void onStart() {
        super.onStart();

        // Registers for device-found and discovery-finished broadcasts. If Bluetooth is off, the
        // user is asked to enable it, and discovery then starts from onActivityResult.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(mReceiver, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, filter);
            if (!mBtAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                doDiscovery();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Checks the adapter's state rather than resultCode to decide whether discovery
                // can start.
                if (mBtAdapter.isEnabled()) {
                    doDiscovery();
                } else {
                    deviceTxt.setText(R.string.bluetooth_disabled);
                }
                break;
        }
    }

    private void checkLogin() {
        String PIN = pinTxt.getText().toString();
        // An empty PIN makes the method return without sending anything.
        if (PIN.isEmpty()) return;

        progressBar.setVisibility(View.VISIBLE);

        HttpAsyncRequest.AsyncResponse response = new HttpAsyncRequest.AsyncResponse() {
            @Override
            public void processFinish(String output) {
                Log.d("WaveTask", "login response received");
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject json = new JSONObject(output);
                    // For a successful reply, the display name is "surname name", plus "
                    // (vehiclecode)" when present; for example, A, B and V1 give "A B (V1)". The
                    // employee is cached so a later offline login can find it by PIN.
                    if (json.getString("status").contains("success")) {
                        JSONObject result = json.getJSONObject("result");
                        JSONObject user = result.getJSONObject("info");
                        _empl = new Employee(user.getString("id"),
                                (user.getString("surname")+" "+user.getString("name"))+(user.has("vehiclecode")?(" ("+user.getString("vehiclecode")+")"):""),
                                user.getString("pin"), user.getString("role"));
                        insertUserDB(_empl.get_id(), _empl.get_name(), _empl.get_PIN(), _empl.get_role());
                        // Missing or null version and serial fields default to "0".
                        String appversion = json.has("appversion") && !json.isNull("appversion") ? json.getString("appversion") : "0";
                        String dbversion = json.has("dbversion") && !json.isNull("dbversion") ? json.getString("dbversion") : "0";
                        String appid = json.has("sn") && !json.isNull("sn") ? json.getString("sn") : "0";
                        validatedSuccess(appversion, dbversion, appid);
                    } else {
                        _empl = null;
                        validatedError();
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON falls back to the local database; a local
                    // match succeeds with empty versions and app id "0".
                    _empl = localValidateUser();
                    if (_empl!=null) {
                        validatedSuccess("","","0");
                    }
                     else validatedError();
                }
            }
        };

        // customercode comes from the intent with deviceapp "0", or from the text field with
        // deviceapp "1"; deviceid is sent only once it is known.
        JSONObject obj = new JSONObject();
        try {
            obj.put("pin", pinTxt.getText().toString());
            obj.put("version", MainActivity.VERSION);
            obj.put("apptype", "10");
            obj.put("sn", MainActivity.APPID);
            if (!deviceid.equals("")) {
                obj.put("deviceid", deviceid);
            }
            if (!customerCode.equals("")) {
                obj.put("customercode", customerCode);
                obj.put("deviceapp", "0");
            } else {
                obj.put("customercode", customerTxt.getText().toString());
                obj.put("deviceapp", "1");
            }
        } catch (JSONException e) {}

        HttpAsyncRequest task;
        boolean isconn = Utils.isConnected(this);
        // With a connection the request runs on the thread pool and the result arrives in
        // processFinish; without one the local lookup decides at once.
        if (isconn) {
            task = new HttpAsyncRequest(this, response, obj);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urltxt + "/services/?q=emplogin"});
        } else {
            if (_empl == null) _empl = localValidateUser();
            if (_empl != null) validatedSuccess("","","0");
            else {
                progressBar.setVisibility(View.GONE);
                validatedError();
            }
        }

    }

    /**
     * Opens the database only for this PIN lookup and closes it again.
     */
    private Employee localValidateUser() {
        String PIN = pinTxt.getText().toString();
        db.open();
        Employee user = db.getEmployee(PIN);
        db.close();
        return user;
    }

    private void validatedSuccess(String app_version, String db_version, String app_id) {
        Intent returnIntent = new Intent();
        // Uses the intent's customer code if there was one, otherwise the typed code;
        // LOGIN_EMPLOYEE carries the employee's PIN.
        returnIntent.putExtra("CUSTOMER_CODE", (!customerCode.equals("")?customerCode:customerTxt.getText().toString()));
        returnIntent.putExtra("LOGIN_EMPLOYEE", _empl.get_PIN());
        returnIntent.putExtra("DEVICE_ID", deviceid);
        returnIntent.putExtra("APP_ID", app_id);
        returnIntent.putExtra("APPVERSION", app_version);
        returnIntent.putExtra("DBVERSION", db_version);
        if (_empl != null) setResult(RESULT_OK, returnIntent);
        else setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    private void validatedError() {
        Toast.makeText(this, R.string.login_error, Toast.LENGTH_LONG).show();
        // Clearing the PIN fires the text watcher, which disables the button, so the next lines
        // must enable it again afterwards.
        pinTxt.setText("");
        pinTxt.requestFocus();
        loginBtn.setEnabled(true);
    }

    private void insertUserDB(String emplId, String name, String pin, String role) {
        db.open();
        db.insertEmployee(emplId, name, pin, role);
        db.close();
    }

    /**
     * Yes restores the backup and shows a toast if that fails; No leaves the database as it is.
     */
    private void restoreDatabase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.restore_db_backup);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    db.restoreBackup();
                } catch (IOException e) {
                    Toast.makeText(LoginActivity.this, R.string.restore_db_error, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (action != null) {
                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null && device.getName() != null) {
                            //set txt
                            if (device.getName().startsWith("FMB_") && device.getName().length() > 10) {
                                deviceid = device.getName().substring(4, 9);
                                deviceTxt.setText(deviceid);
                                deviceFound = true;
                                mBtAdapter.cancelDiscovery();
                            }
                        }
                        // When discovery is finished before the device was found, start it again
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && !deviceFound) {
                        mBtAdapter.startDiscovery();
                    }
                }
            } catch (NullPointerException e) {
                // A null pointer while handling a broadcast restarts discovery from scratch.
                doDiscovery();
            }
        }
    };

    /**
     * Cancels any running discovery first so each call starts a fresh scan.
     */
    private void doDiscovery() {
        if (mBtAdapter!=null) {
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
            mBtAdapter.startDiscovery();
        }
    }

}
