/*
 * Parses one trip from JSON into a name, duration, distance, passenger count, ordered steps and
 * attached files, and keeps a selection flag that toggle and set_selected change. Steps and files
 * stay null when their keys are absent, so callers must tell null apart from an empty list, as
 * TripActivity does before using either.
 */
package gr.belvitor.wavetask;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * _tripJSON is transient, so a serialized trip keeps only its parsed fields; serializing also
 * needs the step and file objects to be serializable.
 */
public class Trip implements Serializable {
    private int _id;
    private String _name = "";
    private ArrayList<TripStep> _steps = null;
    private ArrayList<WaveFile> _files = null;
    private double _duration = 0;
    private double _distance = 0;
    private int _passengers = 0;

    private transient JSONObject _tripJSON = null;
    private boolean _selected = false;

    public Trip() {

    }

    /**
     * Optional values keep their defaults when the key is missing or null. _id is not read from
     * the JSON and stays 0 until set_id.
     */
    public Trip(JSONObject j) throws JSONException {

        _tripJSON = j;
        if (_tripJSON.has("name") && !_tripJSON.isNull("name") )
            _name = _tripJSON.getString("name");

        if (_tripJSON.has("duration") && !_tripJSON.isNull("duration") )
            _duration = _tripJSON.getDouble("duration");

        if (_tripJSON.has("distance") && !_tripJSON.isNull("distance") )
            _distance = _tripJSON.getDouble("distance");

        if (_tripJSON.has("passengers") && !_tripJSON.isNull("passengers") )
            _passengers = _tripJSON.getInt("passengers");


        // A present steps key creates the list even when the array is empty, filled in array order
        // through the TripStep constructor.
        if (_tripJSON.has("steps")) {
            _steps = new ArrayList<TripStep>();

            JSONArray jsonStepsArray = _tripJSON.getJSONArray("steps");

            for (int jt = 0; jt < jsonStepsArray.length(); jt++) {
                JSONObject jsonItem = jsonStepsArray.getJSONObject(jt);

                TripStep ts = new TripStep(jsonItem);
                _steps.add(ts);
            }
        }

        if (_tripJSON.has("files")) {
            _files = new ArrayList<WaveFile>();

            JSONArray jsonFilesArray = _tripJSON.getJSONArray("files");

            for (int jt = 0; jt < jsonFilesArray.length(); jt++) {
                JSONObject jsonItem = jsonFilesArray.getJSONObject(jt);
                // File entries that lack a name or path are skipped instead of failing the whole
                // parse.
                if ( !jsonItem.has("name") || !jsonItem.has("path") )
                    continue;

                WaveFile wf = new WaveFile(jsonItem.getString("name"), jsonItem.getString("path"));
                _files.add(wf);
            }
        }
    }

    public int get_id() {
        return _id;
    }

    public String get_name() {
        return _name;
    }

    public ArrayList<TripStep> get_steps() {
        return _steps;
    }

    public ArrayList<WaveFile> get_files() {
        return _files;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public boolean isSelected() {
        return _selected;
    }

    public void set_selected(boolean selected) {
        this._selected = selected;
    }

    public void set_steps(ArrayList<TripStep> _steps) {
        this._steps = _steps;
    }
    public void set_files(ArrayList<WaveFile> files) {
        this._files = files;
    }

    public double get_duration() {
        return _duration;
    }

    public double get_distance() {
        return _distance;
    }

    public int get_passengers() {
        return _passengers;
    }

    /**
     * Flips the selection, so two calls restore the original state.
     */
    public void toggle(){
        _selected=!_selected;
    }
}
