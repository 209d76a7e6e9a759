package gr.belvitor.wavetask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service action on a product (or on a new product of a client), sent as the body of an ACTION
 * packet. toJSON names each key after its setter; unset text, date and lat/lon fields are left out.
 */
public class Action {

    private Date _date;
    private boolean _ServiceOnProduct = true;
    private String _customerid;
    private String _emplid;
    private String _clientid;
    private String _typeid;
    private String _prodid;
    private String _productcode;
    private String _productalias;
    private String _code;
    private String _comments;
    private String _series;
    private double _duration = 0;
    private Double _lat = null;
    private Double _lon = null;
    private ArrayList<Employee> _team = new ArrayList<>();
    private ArrayList<CustService> _services = new ArrayList<>();
    private ArrayList<String> _images = new ArrayList<>();

    public Action() {
    }

    public Date get_date() {
        return _date;
    }

    public void set_date(Date _date) {
        this._date = _date;
    }

    public void set_ServiceOnProduct(boolean serviceOnProduct) {
        this._ServiceOnProduct = serviceOnProduct;
    }

    public void set_customerid(String _customerid) {
        this._customerid = _customerid;
    }

    public void set_emplid(String _emplid) {
        this._emplid = _emplid;
    }

    public void set_clientid(String _clientid) {
        this._clientid = _clientid;
    }

    public void set_typeid(String _typeid) {
        this._typeid = _typeid;
    }

    public void set_prodid(String _prodid) {
        this._prodid = _prodid;
    }

    public String get_productcode() {
        return _productcode;
    }

    public void set_productcode(String _productcode) {
        this._productcode = _productcode;
    }

    public String get_productalias() {
        return _productalias;
    }

    public void set_productalias(String _productalias) {
        this._productalias = _productalias;
    }

    public void set_code(String _code) {
        this._code = _code;
    }

    public String get_comments() {
        return _comments;
    }

    public void set_comments(String _comments) {
        this._comments = _comments;
    }

    public void set_series(String _series) {
        this._series = _series;
    }

    public void set_duration(double _duration) {
        this._duration = _duration;
    }

    public void set_lat(double lat) {
        this._lat = lat;
    }

    public void set_lon(double lon) {
        this._lon = lon;
    }

    public void set_team(ArrayList<Employee> _team) {
        this._team = _team;
    }

    public ArrayList<CustService> get_services() {
        return _services;
    }

    public void set_services(ArrayList<CustService> _services) {
        this._services = _services;
    }

    public void set_images(ArrayList<String> _images) {
        this._images = _images;
    }

    /**
     * Each service is CustService.toJSON() plus a "consumables" array holding only the consumables
     * with a quantity above 0. The team lists every employee with "selected" "1" or "0".
     */
    public JSONObject toJSON() throws JSONException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject jobj = new JSONObject();
        // org.json drops a key whose value is null, so unset text fields are not sent.
        if (_date != null) jobj.put("date", dateFormat.format(_date));
        jobj.put("ServiceOnProduct", _ServiceOnProduct ? "1" : "0");
        jobj.put("customerid", _customerid);
        jobj.put("emplid", _emplid);
        jobj.put("clientid", _clientid);
        jobj.put("typeid", _typeid);
        jobj.put("prodid", _prodid);
        jobj.put("productcode", _productcode);
        jobj.put("productalias", _productalias);
        jobj.put("code", _code);
        jobj.put("comments", _comments);
        jobj.put("series", _series);
        jobj.put("duration", _duration);
        if (_lat != null && _lon != null) {
            jobj.put("lat", _lat.doubleValue());
            jobj.put("lon", _lon.doubleValue());
        }

        JSONArray team = new JSONArray();
        if (_team != null) {
            for (Employee empl : _team) {
                JSONObject jempl = new JSONObject();
                jempl.put("id", empl.get_id());
                jempl.put("name", empl.get_name());
                jempl.put("selected", empl.is_selected() ? "1" : "0");
                team.put(jempl);
            }
        }
        jobj.put("team", team);

        JSONArray services = new JSONArray();
        if (_services != null) {
            for (CustService service : _services) {
                JSONObject sobj = service.toJSON();
                if (sobj == null) continue;
                // A copy, so the service's own source JSON does not gain the consumables key.
                JSONObject jserv = new JSONObject(sobj.toString());
                JSONArray consumables = new JSONArray();
                if (service.get_consumables() != null) {
                    for (Consumable cons : service.get_consumables()) {
                        if (cons.get_quantity() > 0) {
                            JSONObject jcons = new JSONObject();
                            jcons.put("id", cons.get_id());
                            jcons.put("code", cons.get_code());
                            jcons.put("name", cons.get_name());
                            jcons.put("quantity", String.format(Locale.ROOT, "%.6f", cons.get_quantity()));
                            consumables.put(jcons);
                        }
                    }
                }
                jserv.put("consumables", consumables);
                services.put(jserv);
            }
        }
        jobj.put("services", services);

        JSONArray images = new JSONArray();
        if (_images != null) {
            for (String img : _images) {
                images.put(img);
            }
        }
        jobj.put("images", images);
        return jobj;
    }
}
