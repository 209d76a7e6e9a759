/*
 * Shows a read-only summary of a trip passed in as JSON through intent extras: header fields, a
 * list of steps, and tappable links to files built from the server URL extra. onCreate does all
 * the work: it binds the views, parses DETAILS into a Trip, may replace the trip's files with a
 * top-level files array, fills the fields and attaches the list adapter. A JSON error finishes the
 * activity, and the OK button closes it with RESULT_CANCELED.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripActivity extends AppCompatActivity {

    Context _ctx;

    private ListView stepsList;
    private Button okBtn;
    private TextView titletxt;
    private TextView details1txt;
    private TextView details2txt;

    private TextInputEditText departureEdit;
    private TextInputEditText durationEdit;
    private TextInputEditText distanceEdit;
    private TextInputEditText passengersEdit;

    private TripStepListViewAdapter adapter;

    private String urltxt = "";
    private String customercode = "";

    private Trip currentTrip;
    /**
     * Starts empty so the adapter always gets a list, even when the trip has no steps.
     */
    private ArrayList<TripStep> tripSteps = new ArrayList<>();
    private   String detailsJSONtxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);
        _ctx = this;

        stepsList = (ListView)  findViewById(R.id.listview);
        okBtn = (Button)  findViewById(R.id.okBtn);

        titletxt = (TextView)  findViewById(R.id.titletxt);
        details1txt = (TextView)  findViewById(R.id.details1txt);
        details2txt = (TextView)  findViewById(R.id.details2txt);

        departureEdit = findViewById(R.id.departureedt);
        durationEdit = findViewById(R.id.durationedt);
        distanceEdit = findViewById(R.id.distanceedt);
        passengersEdit = findViewById(R.id.personsedt);

        // The edit fields only display values; the user cannot change them.
        departureEdit.setEnabled(false);
        durationEdit.setEnabled(false);
        distanceEdit.setEnabled(false);
        passengersEdit.setEnabled(false);

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving through OK always returns RESULT_CANCELED with no data.
                TripActivity.this.setResult(RESULT_CANCELED, null);
                TripActivity.this.finish();
            }
        });

        urltxt = getIntent().getStringExtra("URLTXT");
        customercode = getIntent().getStringExtra("CUSTOMERCODE");
        detailsJSONtxt = getIntent().getStringExtra("DETAILS");
        details1txt.setText(getIntent().getStringExtra("COMMENTS"));

        try {
            JSONObject jo = new JSONObject(detailsJSONtxt);

            // finish() does not stop onCreate. Without a trip key, getJSONObject below throws
            // JSONException, and the catch calls finish again.
            if (!jo.has("trip"))
                finish();

            Trip t = new Trip(jo.getJSONObject("trip"));

            // parse files
            if (jo.has("files")) {
                // When a top-level files array is present, it replaces whatever files the trip
                // parsed, even if the array is empty; entries missing a name or path are skipped,
                // as in Trip.
                ArrayList<WaveFile> files = new ArrayList<WaveFile>();
                JSONArray jsonFilesArray = jo.getJSONArray("files");

                for (int jt = 0; jt < jsonFilesArray.length(); jt++) {
                    JSONObject jsonItem = jsonFilesArray.getJSONObject(jt);
                    if (!jsonItem.has("name") || !jsonItem.has("path"))
                        continue;

                    WaveFile wf = new WaveFile(jsonItem.getString("name"), jsonItem.getString("path"));
                    files.add(wf);
                }
                t.set_files(files);
            }

            // The header is filled only when the trip has at least one step. Departure comes from
            // the first step, and Locale.US with one decimal turns 12.34 into "12.3".
            if ( t.get_steps() != null && t.get_steps().size()>0 ) {
                titletxt.setText(t.get_name());
                departureEdit.setText( t.get_steps().get(0).getDepartureTime("HH:mm dd/MM"));
                durationEdit.setText(String.format(Locale.US, "%.1f", t.get_duration()));
                distanceEdit.setText(String.format(Locale.US, "%.1f", t.get_distance()));
                passengersEdit.setText(String.valueOf(t.get_passengers()));

                tripSteps = t.get_steps();
            }

            if ( t.get_files()!= null && t.get_files().size()>0 ) {
                String details = "";
                for (WaveFile wf : t.get_files()) {
                    // Each link targets urltxt + "/files/" + path. trim drops the trailing spaces,
                    // so the anchors are joined with no separator between them.
                    details += ("<a href='"+urltxt+"/files/"+wf.get_path()+"'> "+wf.get_name()+" </a>   ").trim();
                }

                details2txt.setClickable(true);
                // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps.
                details2txt.setMovementMethod(LinkMovementMethod.getInstance());
                details2txt.setText(Html.fromHtml(details));
            }

        } catch (JSONException e) {
            finish();
        }

        // The step action callback is empty, so actions chosen in the list have no effect on this
        // screen.
        adapter = new TripStepListViewAdapter(_ctx, tripSteps, new TripStepListViewAdapter.itemActionSelected() {
            @Override
            public void actionSelected(TripStep step, String option,String param) {
            }
        });

        stepsList.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
