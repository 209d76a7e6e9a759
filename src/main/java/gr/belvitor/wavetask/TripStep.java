/*
 * Holds one stop of a trip, built empty or from a JSON object whose optional keys replace the
 * defaults, and turns its stop time and ETA into display strings. The list adapter reads the name,
 * comments, coordinates and these strings for each row and its dialog. The raw JSON sits in a
 * transient field, so serialization drops it.
 */
package gr.belvitor.wavetask;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TripStep implements Serializable {

    private int _id;
    private String _name;
    private String _comments;
    private int _stopTime;
    private double _duration;
    /**
     * Defaults to "-", which getDepartureTime cannot parse, so a step without an ETA shows "--".
     */
    private String _eta;
    private double _lat;
    private double _lon;

    private ArrayList<TripStep> _steps;
    private boolean _selected;

    /**
     * Transient, so it is skipped by serialization and comes back null in a deserialized copy.
     */
    private transient JSONObject _stepJSON;

    public TripStep() {
        _id = -1;
        _name = "";
        _comments = "";
        _stopTime = 0;
        _duration = 0.0;
        _eta = "-";
        _lat = 0.0;
        _lon = 0.0;
        _steps = new ArrayList<>();
        _stepJSON = null;
        _selected = false;
    }

    /**
     * A field is overwritten only when its key exists and is not JSON null, so a partial object
     * yields a partly default step. The name comes from "title". A value of the wrong type makes
     * the getter throw JSONException to the caller.
     */
    public TripStep(JSONObject stepJson) throws JSONException {
        _id = -1;
        _name = "";
        _comments = "";
        _stopTime = 0;
        _duration = 0.0;
        _eta = "-";
        _lat = 0.0;
        _lon = 0.0;
        _steps = new ArrayList<>();
        _selected = false;
        this._stepJSON = stepJson;
        if (stepJson.has("id") && !stepJson.isNull("id"))
            _id = stepJson.getInt("id");
        if (stepJson.has("title") && !stepJson.isNull("title"))
            _name = stepJson.getString("title");
        if (stepJson.has("lat") && !stepJson.isNull("lat"))
            _lat = stepJson.getDouble("lat");
        if (stepJson.has("lon") && !stepJson.isNull("lon"))
            _lon = stepJson.getDouble("lon");
        if (stepJson.has("stopTime") && !stepJson.isNull("stopTime"))
            _stopTime = stepJson.getInt("stopTime");
        if (stepJson.has("comments") && !stepJson.isNull("comments"))
            _comments = stepJson.getString("comments");
        if (stepJson.has("duration") && !stepJson.isNull("duration"))
            _duration = stepJson.getDouble("duration");
        if (stepJson.has("ETA") && !stepJson.isNull("ETA"))
            _eta = stepJson.getString("ETA");
    }

    public int get_id() {
        return _id;
    }

    public String get_name() {
        return _name;
    }

    public String get_comments() {
        return _comments;
    }

    public int get_stopTime() {
        return _stopTime;
    }

    /**
     * Reads _stopTime as minutes: 135 gives "02h 15m", 60 gives "01h 00m", 45 gives "45m", and
     * zero or negative gives "-".
     */
    public String get_formattedStopTime() {
        String sTime = "-";
        if (_stopTime > 0) {
            if (_stopTime >= 60)
                sTime = String.format(Locale.US, "%02d", _stopTime / 60) + "h " + String.format(Locale.US, "%02d", _stopTime % 60) + "m";
            else
                sTime = String.format(Locale.US, "%02d", _stopTime % 60) + "m";
        }
        return sTime;
    }

    public double get_lat() {
        return _lat;
    }

    public double get_lon() {
        return _lon;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public void set_comments(String _comments) {
        this._comments = _comments;
    }

    public void set_stopTime(int _stopTime) {
        this._stopTime = _stopTime;
    }

    public void set_lat(double _lat) {
        this._lat = _lat;
    }

    public void set_lon(double _lon) {
        this._lon = _lon;
    }

    public boolean isSelected() {
        return _selected;
    }

    public void set_selected(boolean _selected) {
        this._selected = _selected;
    }

    public void set_steps(ArrayList<TripStep> _steps) {
        this._steps = _steps;
    }

    public void toggle() {
        this._selected = !this._selected;
    }

    /**
     * Parses _eta as a UTC timestamp with milliseconds, then reformats it in the default time zone
     * with the caller's pattern. A null, empty or unparsable value yields "--".
     */
    public String getDepartureTime(String format) {
        if (_eta == null || _eta.isEmpty()) return "--";
        SimpleDateFormat outF = new SimpleDateFormat(format);
        DateFormat inF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The pattern reads Z as a literal character, so without this the time would be taken as
        // local.
        inF.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {
            date = inF.parse(_eta);
        } catch (ParseException e) {
            return "--";
        }

        return outF.format(date);
    }
}
