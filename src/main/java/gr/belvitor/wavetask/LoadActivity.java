/*
 * Runs the screen for finishing one appointment: it lists the appointment's expected codes from
 * the launching intent and lets the user confirm each one by typing or by camera scan. It then
 * returns the confirmed codes, the unmatched codes, the payment, the comments, the repeat flag,
 * the id and the status to the caller. A scan flows like this: the camera analyzer writes the raw
 * barcode into productText and moves focus to hiddenText. productText losing focus checks the
 * value against apmnt_codes and either marks the list item or records an error. hiddenText gaining
 * focus clears productText and refocuses it for the next code. The camera, the list and code entry
 * are active only when the status is DONE and the intent carried codes.
 */
package gr.belvitor.wavetask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Image;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadActivity extends AppCompatActivity {

    /**
     * Holds the activity itself. It is the Context for the camera provider, the dialogs and the
     * adapter, and it is cast to LifecycleOwner when the camera is bound.
     */
    Context _ctx = this;

    /**
     * Expected codes from the intent's JSON, used for membership checks on each entered value.
     */
    ArrayList<String> apmnt_codes = new ArrayList<String>();
    /**
     * Entered values that are not in apmnt_codes, kept in entry order with repeats, and returned
     * as SCAN_CODES.
     */
    ArrayList<String> error_codes = new ArrayList<String>();
    ArrayList<String> scanned_codes = new ArrayList<String>();
    /**
     * One ListItem per expected code, in the same order as apmnt_codes; an item's selected flag
     * records that its code was confirmed.
     */
    ArrayList<ListItem>  list_codes = new ArrayList<ListItem>();

    private TextView infoText;
    private ListView codesList;
    private EditText productText, hiddenText, pointsText, commentsText;
    private CheckBox repeatChk;
    private Button okBtn, cancelBtn;

    private static final int REQUEST_TASKS = 0;

    protected DBAdapter db;

    private GeneralListViewAdapter adapter;

    private PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Time in milliseconds when the last scanner run finished; frames arriving sooner than
     * scannerDelay after it are dropped.
     */
    private long lastFrameProcessing = 0;

    private boolean supportCamera = true;

    private String urlText = "";
    private String customerCode = "";
    private String customerID = "";

    private String apmntid="";
    private String apmntstatus="";

    private SharedPreferences appPrefs;
    /**
     * Minimum gap in milliseconds between barcode decodes; onCreate overwrites it from the
     * preference, and it stays 500 if the preference is not a number.
     */
    private int scannerDelay = 500;

    private int scanStep = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        db = new DBAdapter(this, false);

        infoText = (TextView) findViewById(R.id.infoTxt);
        productText = (EditText) findViewById(R.id.productCode);
        hiddenText = (EditText) findViewById(R.id.hiddenTxt);
        pointsText = (EditText) findViewById(R.id.euroTxt);
        commentsText = (EditText) findViewById(R.id.comments);
        repeatChk = (CheckBox) findViewById(R.id.repeatchk);

        appPrefs = getSharedPreferences("appPreferences", MODE_PRIVATE);
        urlText = appPrefs.getString("ServerUrlPref", "https://carpets.server.example");
        customerCode = appPrefs.getString("CustomerPref","");
        customerID = appPrefs.getString("CustomerIDPref","");
        supportCamera = appPrefs.getBoolean("SupportCameraPref", true);

        String pref_delay = appPrefs.getString("CameraDelayPref", "5"); //x 100msec
        //------------------------appospmnt data---------------------------------------------------

        apmntid = getIntent().getStringExtra("id");
        apmntstatus = getIntent().getStringExtra("status");
        String task = getIntent().getStringExtra("type");

        String title = "";
        // Maps the task type to a localized title; any other type leaves the title empty, and the
        // type extra must be present for the switch.
        switch (task) {
            case "DELIVER":
                title = getString(R.string.deliver);
                break;
            case "RECEIVE":
                title = getString(R.string.receive);
                break;
            case "CHECK":
                title = getString(R.string.check);
                break;
            case "SERVICE":
                title = getString(R.string.service);
                break;
        }

        // Expects an object shaped like {"codes":["A1","B2"]}; if parsing fails, jsonobject stays
        // null, no codes load, and the screen falls back to the layout without list or camera.
        JSONObject jsonobject = null;
        try {
            jsonobject = new JSONObject(getIntent().getStringExtra("codes"));
        } catch(JSONException e) {
        }
        if (jsonobject!=null) {
            if (jsonobject.has("codes")) {
                try {
                    JSONArray codes = jsonobject.getJSONArray("codes");
                    if (codes.length() > 0) {
                        for (int i = 0; i < codes.length(); i++) {
                            apmnt_codes.add(codes.getString(i));
                            // Each item uses the code as both id and label and starts unselected,
                            // so "A1" becomes an unconfirmed row shown as A1.
                            ListItem item = new ListItem(codes.getString(i), codes.getString(i),"","");
                            item.set_selected(false);
                            list_codes.add(item);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }

        String name = getIntent().getStringExtra("name");
        String statusText = "";
        // Any status other than DONE is shown with the cancel text.
        if (apmntstatus.equals("DONE")) statusText = getString(R.string.done);
        else statusText = getString(R.string.cancel);

        // With three codes this reads "<name> - <status>", a line break, then "<title> - 3"; the
        // count suffix is dropped when there are no codes.
        String m = name + " - " + statusText + "\r\n" + title + (apmnt_codes.size()>0?(" - " + String.valueOf(apmnt_codes.size())):"");
        infoText.setText(m);

        String points = "0.00";
        // Only a DONE appointment takes its points from the intent; every other status starts the
        // payment field at 0.00.
        if (apmntstatus.equals("DONE")) points = getIntent().getStringExtra("points");
        pointsText.setText(points);

        try {
            // A preference of "5" gives 500 ms; a non-numeric value keeps the previous 500.
            scannerDelay = Integer.parseInt(pref_delay) * 100;
        } catch (NumberFormatException e) {}

        previewView = findViewById(R.id.previewView);

        //------------------------local data-------------------------------------------------------
        if (supportCamera && apmntstatus.equals("DONE") && apmnt_codes.size()>0) {
            cameraProviderFuture = ProcessCameraProvider.getInstance(_ctx);
            cameraProviderFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                        bindImageAnalysis(cameraProvider);
                    } catch (ExecutionException | InterruptedException e) {e.printStackTrace();}
                }
            }, ContextCompat.getMainExecutor(_ctx));
        } else {
            previewView.setVisibility(View.GONE);
        }

        productText.setInputType(InputType.TYPE_CLASS_TEXT);
        hiddenText.setInputType(InputType.TYPE_CLASS_TEXT);

        productText.requestFocus();
        productText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Strips leading zeros but keeps a lone zero, so "000123" becomes "123" and
                    // "000" becomes "0"; the check runs when focus leaves, which a scan causes by
                    // focusing hiddenText.
                    String value = productText.getText().toString().replaceFirst("^0+(?!$)", "");
                    if (!value.isEmpty()) {
                        if (apmnt_codes.contains(value)) {
                            //item found in list
                            for (ListItem item:list_codes) {
                                // Only the first item with a matching id is marked.
                                if (item.get_id().equals(value)) {
                                    item.set_selected(true);
                                    break;
                                }
                            }
                            // The adapter is created only in the branch that keeps productText
                            // visible, under the same DONE-with-codes condition.
                            adapter.notifyDataSetChanged();
                        } else {
                            //item not found in list
                            alertSound(value, getString(R.string.wrong_code));
                            // Unknown values are appended on every entry, so scanning the same
                            // wrong code twice records it twice.
                            error_codes.add(value);
                        }
                    }
                }
            }
        });

        hiddenText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    //scan compleated for value
                    String value = productText.getText().toString();
                    if (!value.isEmpty()) {
                        productText.setText("");
                        productText.requestFocus();
                    }
                }
            }
        });

        codesList = (ListView) findViewById(R.id.listview);
        if (apmnt_codes.size()!=0 && apmntstatus.equals("DONE")) {
            // The adapter displays list_codes directly, so changes to item selection appear after
            // notifyDataSetChanged; both callbacks are left empty.
            adapter = new GeneralListViewAdapter(_ctx, list_codes, true, new GeneralListViewAdapter.itemEvent() {
                @Override
                public void onItemClick(ListItem item) {

                }
                @Override
                public void onCountChanged(int count) {
                }
            });
            codesList.setAdapter(adapter);
        } else {
            // Without a code list, the camera area gets weight 0, and the list and both entry
            // fields are hidden, leaving only the payment, comments and buttons.
            ConstraintLayout visualLayout = (ConstraintLayout) findViewById(R.id.cameraView);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0.0f);
            visualLayout.setLayoutParams(params);
            codesList.setVisibility(View.GONE);
            productText.setVisibility(View.GONE);
            hiddenText.setVisibility(View.GONE);
        }

        okBtn = (Button) findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CODES holds the ids of the selected items in list order; PAYMENT and COMMENTS
                // are sent as typed, without checks.
                ArrayList<String> selected_codes = new ArrayList<String>();
                for (ListItem item:list_codes) {
                    if (item.isSelected()) {
                        selected_codes.add(item.get_id());
                    }
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra("CODES", selected_codes);
                returnIntent.putExtra("SCAN_CODES", error_codes);
                returnIntent.putExtra("PAYMENT", pointsText.getText().toString());
                returnIntent.putExtra("NEW_APPOINTMENT",repeatChk.isChecked());
                returnIntent.putExtra("ID",apmntid);
                returnIntent.putExtra("COMMENTS",commentsText.getText().toString());
                returnIntent.putExtra("STATUS",apmntstatus);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel returns no data, so the caller sees only RESULT_CANCELED.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

    }

    /**
     * Copies the list and, when it is not empty, puts a Product with an empty name first; for
     * example, [a, b] becomes ["", a, b], and an empty list stays empty.
     */
    private ArrayList<Product> groupList(ArrayList<Product> p_list) {
        ArrayList<Product> list = new ArrayList<Product>();
        Product item = null;
        for (int i=0;i<p_list.size();i++) {
            item = p_list.get(i);
            list.add(item);
        }
        if (item!=null) {
            Product allproduct = new Product("");
            list.add(0, allproduct);
        }
        return list;
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Plays the default notification sound and only logs a playback failure, so the dialog is
     * always shown; the title is the rejected value.
     */
    private void alertSound(String title, String msg) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(_ctx);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dialog.create().show();
    }

    @OptIn(markerClass = ExperimentalGetImage.class) private void bindImageAnalysis(@NonNull ProcessCameraProvider cameraProvider) {
        // KEEP_ONLY_LATEST drops frames that queue while a decode is still running; 800x600 is
        // only a target that CameraX may adjust.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(new Size(800,600))
                .build();

        // Runs on the main executor so the success callback can touch productText and hiddenText
        // directly.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(_ctx), new ImageAnalysis.Analyzer() {

            @Override
            public void analyze(@NonNull ImageProxy imageProxy) {

                Image mediaImage = imageProxy.getImage();

                if (mediaImage != null) {

                    // Throttle: a frame inside the delay window is closed at once, because CameraX
                    // sends no further frames until the proxy is closed.
                    if ((System.currentTimeMillis() - lastFrameProcessing) < scannerDelay) {mediaImage.close();imageProxy.close();return;}

                    InputImage inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

                    BarcodeScannerOptions options = new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_128 | Barcode.FORMAT_CODE_93, Barcode.FORMAT_EAN_13).build();

                    // A scanner client is created for every decoded frame and closed in
                    // onComplete.
                    BarcodeScanner scanner = BarcodeScanning.getClient(options);
                    Task<List<Barcode>> result = scanner.process(inputImage)
                            .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                                @Override
                                public void onSuccess(@NonNull List<Barcode> barcodes) {
                                    if (barcodes.size()>0) {
                                        // Only the first barcode found is used, and only while
                                        // productText has focus; moving focus to hiddenText then
                                        // starts the validate-and-clear sequence.
                                        Barcode barcode = barcodes.get(0);
                                        try {
                                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                            r.play();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (productText.hasFocus()) {
                                            productText.setText(barcode.getRawValue());
                                            hiddenText.requestFocus();
                                        }
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.i("CameraXApp3", "scanner task failed. Error:" + e);
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                                @Override
                                public void onComplete(@NonNull Task<List<Barcode>> task) {
                                    // onComplete runs after both success and failure, so the
                                    // timestamp is set and the image, proxy and scanner are
                                    // released on every path; without this, analysis would stop.
                                    lastFrameProcessing = System.currentTimeMillis();
                                    mediaImage.close();
                                    imageProxy.close();
                                    scanner.close();
                                }
                            });
                }
            }
        });

        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Clears earlier bindings before attaching the back camera to this activity's lifecycle,
        // so the camera stops with the activity.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle((LifecycleOwner)_ctx, cameraSelector, imageAnalysis, preview);

    }

}
