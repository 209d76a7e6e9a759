/*
 * Describes one payment method whose extra settings live as JSON text in _details. Callers can
 * parse those settings whole, or ask whether an employee id is listed in the "employees" array.
 * With the constructor's empty default, both parse attempts fail: get_JSON_details throws, and
 * isEmployeeMethod reports false.
 */
package gr.belvitor.wavetask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod {

    private int _id;
    private String _name;
    private String _details;
    private String _method;

    public PaymentMethod() {
        // initialization
        _details = "";
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public void set_details(String _details) {
        this._details = _details;
    }

    public void set_method(String _method) {
        this._method = _method;
    }

    public int get_id() {
        return _id;
    }

    public String get_details() { return _details; }

    public String get_name() {
        return _name;
    }

    public String get_method() {
        return _method;
    }

    /**
     * Parses on every call rather than caching, so a later set_details is seen at once; text that
     * is not a JSON object throws JSONException.
     */
    public JSONObject get_JSON_details() throws JSONException {
        return new JSONObject(_details);
    }

    /**
     * Returns true only when _details parses, has an "employees" array, and one element equals
     * empId exactly (case-sensitive). A missing key, or any JSON parse or read error, yields
     * false. For example, details {"employees":["7","9"]} with empId "9" returns true, while empId
     * "09" returns false.
     */
    public boolean isEmployeeMethod(String empId) {
        boolean result = false;
        try {
            JSONObject pmMethod = new JSONObject(_details);
            if (pmMethod.has("employees")) {
                JSONArray array = pmMethod.getJSONArray("employees");
                for (int i = 0; i < array.length(); i++) {
                    if (empId.equals(array.getString(i))) {
                        return true;
                    }
                }
                return result;
            }
        } catch (JSONException e) {
        }
        return result;
    }
}
