/*
 * Shows the app's stored settings in editable fields and saves them back when OK is pressed. Each
 * field is filled from the private "appPreferences" file, with a default where the key is absent:
 * the server URL falls back to MainActivity.DEFAULT_URL, copies to "2", camera delay to "5" and
 * camera support to checked. OK writes all six values in one editor and finishes with RESULT_OK.
 * Cancel finishes with RESULT_CANCELED and writes nothing.
 */
package gr.belvitor.wavetask;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    private EditText serverUrlTxt;
    private EditText printerMacTxt;
    private EditText printerCopiesTxt;
    private EditText docSeriesTxt;
    private EditText cameraDelayTxt;
    private CheckBox supportCameraChk;
    private Button okBtn;
    private Button cancelBtn;
    private SharedPreferences appPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        serverUrlTxt = (EditText) findViewById(R.id.serverurltxt);
        printerMacTxt = (EditText) findViewById(R.id.printermactxt);
        printerCopiesTxt = (EditText) findViewById(R.id.printercopiestxt);
        docSeriesTxt = (EditText) findViewById(R.id.docseriestxt);
        cameraDelayTxt = (EditText) findViewById(R.id.cameradelaytxt);
        supportCameraChk = (CheckBox) findViewById(R.id.supportcamerachk);
        okBtn = (Button) findViewById(R.id.okBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);

        // This is the same file PermissionChecker keeps its "PermissionAskedPref_" flags in, so
        // new keys here must not start with that prefix.
        appPrefs = getSharedPreferences("appPreferences", MODE_PRIVATE);
        serverUrlTxt.setText(appPrefs.getString("ServerUrlPref", MainActivity.DEFAULT_URL));
        printerMacTxt.setText(appPrefs.getString("PrinterMACPref", ""));
        // Copies and camera delay are kept as strings, so the typed text is stored as is.
        printerCopiesTxt.setText(appPrefs.getString("PrinterCopiesPref", "2"));
        docSeriesTxt.setText(appPrefs.getString("DocumentSeriesPref", ""));
        cameraDelayTxt.setText(appPrefs.getString("CameraDelayPref", "5"));
        supportCameraChk.setChecked(appPrefs.getBoolean("SupportCameraPref", true));

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putString("ServerUrlPref", serverUrlTxt.getText().toString().trim());
                // Upper-casing stores a MAC the same way whether it was typed in small or capital
                // letters.
                editor.putString("PrinterMACPref", printerMacTxt.getText().toString().trim().toUpperCase());
                editor.putString("PrinterCopiesPref", printerCopiesTxt.getText().toString().trim());
                editor.putString("DocumentSeriesPref", docSeriesTxt.getText().toString().trim());
                editor.putString("CameraDelayPref", cameraDelayTxt.getText().toString().trim());
                editor.putBoolean("SupportCameraPref", supportCameraChk.isChecked());
                // commit writes synchronously, so the new values are saved before the caller gets
                // RESULT_OK.
                editor.commit();
                setResult(RESULT_OK);
                finish();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
