/*
 * Models one priced service line of a customer job, built either blank with defaults or from a
 * JSON object, and written back out with toJSON. Callers change quantity, unit price, discount,
 * VAT or selection through the setters and must then call calcPrices, because the five totals are
 * only recomputed there and otherwise keep their last stored values. toJSON writes the current
 * fields, with numbers as dot-decimal strings, into the JSON the object was built from when there
 * is one.
 */
package gr.belvitor.wavetask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row for one service on a customer job, holding the price breakdown. clone() is the inherited
 * shallow copy, so a clone shares the consumables list and the source JSONObject with the
 * original. The source JSONObject is not serialized; a deserialized copy builds a new one in
 * toJSON.
 */
public class CustService implements Serializable,  Cloneable {
    private int _id;
    private String _serviceid;
    private int _typeid;
    private String _name;
    private String _status;
    private String _calctype;
    private double _quantity;
    private double _total_start;
    private double _total_discount;
    private double _total_clear;
    private double _total_vat;
    private double _total_full;
    /**
     * _discount and _vat are percentages (24 means 24%), applied by calcPrices.
     */
    private double _discount;
    private double _vat;
    /**
     * Boxed, and left null by the no-argument constructor until set_unitprice is called.
     */
    private Double _unitprice;
    private String _unitid;
    private String _unitname;
    private String _jobid;
    private String _typename;
    private String _group;
    private String _isdefault;
    /**
     * toJSON writes into this object itself rather than a copy, so whoever holds it sees the
     * changes.
     */
    private transient JSONObject _servJSON;
    /**
     * When false, calcPrices zeroes every total and toJSON writes enabled as "0".
     */
    private boolean _selected;
    private ArrayList<Consumable> _consumables;

    /**
     * Defaults are quantity 1, status PENDING, 24% VAT, no discount and zero totals; ids, name,
     * unit and price stay unset.
     */
    public CustService() {
        _group="UNGROUPED";
        _isdefault = "0";
        _quantity = 1;
        _status = "PENDING";
        _consumables = new ArrayList<Consumable>();
        _discount = 0;
        _vat = 24;
        _total_start = 0;
        _total_discount = 0;
        _total_clear = 0;
        _total_vat = 0;
        _total_full = 0;
        _servJSON = null;
        _selected = false;
    }

    /**
     * Every key read with getInt, getString or getDouble is required: org.json throws
     * JSONException when it is missing or cannot be converted. Type id, type name and group are
     * never taken from the JSON.
     */
    public CustService(JSONObject JSONService) throws JSONException {
        _isdefault = "0";
        _group="UNGROUPED";
        _consumables = new ArrayList<Consumable>();
        _discount = 0;
       _vat = 24;
        _total_start = 0;
        _total_discount = 0;
        _total_clear = 0;
        _total_vat = 0;
        _total_full = 0;
        _servJSON = JSONService;
        _selected = false;

        _id = JSONService.getInt("id");
        _serviceid = JSONService.getString("serviceid");
        _status = JSONService.getString("status");
        _name = JSONService.getString("name");
        _calctype = JSONService.getString("calc_type");
        _quantity = JSONService.getDouble("quantity");
        _total_clear = JSONService.getDouble("clear_price");
        _discount = JSONService.getDouble("discount");
        _total_discount = JSONService.getDouble("discount_price");
        _total_vat = JSONService.getDouble("vat_price");
        _total_full = JSONService.getDouble("total_price");
        _total_start = JSONService.getDouble("start_price");
        _unitprice = JSONService.getDouble("unit_price");
        _unitid = JSONService.getString("unit");
        _vat = JSONService.getDouble("vat");
        // Only these three keys are optional, and they keep null, null and "0" when absent.
        if (JSONService.has("unitname"))
            _unitname = JSONService.getString("unitname");
        if (JSONService.has("customer_jobid"))
            _jobid = JSONService.getString("customer_jobid");
        if (JSONService.has("isdefault"))
            _isdefault = JSONService.getString("isdefault");

        // A cancelled service starts deselected, and any other status starts selected.
        _selected = !_status.equals("CANCEL");
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int get_id() {
        return _id;
    }

    public int get_typeid() {
        return _typeid;
    }

    public String get_name() {
        return _name;
    }

    public String get_status() {
        return _status;
    }

    public String get_isdefault() {
        return _isdefault;
    }

    public String get_jobid() {
        return _jobid;
    }

    public String get_unitid() {
        return _unitid;
    }

    public String get_unitname() {
        return _unitname;
    }

    /**
     * Formats with the default locale, so the decimal separator may be a comma; set_unitprice
     * accepts that form back.
     */
    public String get_unitprice() {
        return  String.format("%.2f", _unitprice);
    }

    public String get_calctype() {
        return _calctype;
    }

    public void set_group(String value) {
        // The literal text "null" leaves the group unchanged, while a null reference throws
        // NullPointerException.
        if (!value.equals("null"))
            _group = value;
    }

    public String get_group() {
        return _group;
    }

    public String get_typename() {
        return _typename;
    }

    public ArrayList<Consumable> get_consumables() {
        return _consumables;
    }


    public void set_id(int _id) {
        this._id = _id;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public void set_status(String _status) {
        this._status = _status;
    }

    public void set_isdefault(String _isdefault) {
        this._isdefault = _isdefault;
    }

    public void set_jobid(String _jobid) {
        this._jobid = _jobid;
    }

    public void set_typeid(int _typeid) {
        this._typeid = _typeid;
    }

    public void set_typename(String _typename) {
        this._typename = _typename;
    }

    public void set_unitid(String _unitid) {
        this._unitid = _unitid;
    }

    public void set_unitname(String _unitname) {
        this._unitname = _unitname;
    }

    public void set_unitprice(String _unitprice) {
        // Commas become dots, so "12,50" and "12.50" both parse to 12.5; other non-numeric text
        // throws NumberFormatException.
        this._unitprice = Double.valueOf(_unitprice.replaceAll(",","."));
    }

    public void set_calctype(String _calctype) {
        this._calctype = _calctype;
    }

    public boolean isSelected() {
        return _selected;
    }

    public void set_selected(boolean _selected) {
        this._selected = _selected;
    }

    /**
     * Keeps the given list itself, so later changes to it show here.
     */
    public void set_consumables(ArrayList<Consumable> _consumables) {
        this._consumables = _consumables;
    }

    public void toggle() {
        _selected = !_selected;
    }

    /**
     * Returns the source JSON updated in place, or a new object when there is none, and returns
     * null if any put fails.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject;
        if (_servJSON!=null)
            jsonObject = _servJSON;
        else
            jsonObject = new JSONObject();
        try {
            jsonObject.put("id", _id);
            jsonObject.put("product_typeid", _typeid);
            jsonObject.put("serviceid", _serviceid);
            jsonObject.put("name", _name);
            jsonObject.put("unit", get_unitid());
            jsonObject.put("isdefault", _isdefault);
            // Locale.ROOT keeps a dot as the decimal separator on every device locale; quantity
            // keeps six decimals and money keeps two.
            jsonObject.put("unit_price", String.format(Locale.ROOT, "%.2f", _unitprice));
            jsonObject.put("quantity", String.format(Locale.ROOT, "%.6f", _quantity));
            jsonObject.put("calc_type", _calctype);
            jsonObject.put("start_price", String.format(Locale.ROOT, "%.2f", _total_start));
            jsonObject.put("discount", String.format(Locale.ROOT, "%.2f", _discount));
            jsonObject.put("discount_price", String.format(Locale.ROOT, "%.2f", _total_discount));
            jsonObject.put("clear_price", String.format(Locale.ROOT, "%.2f", _total_clear));
            jsonObject.put("vat", String.format(Locale.ROOT, "%.2f", _vat));
            jsonObject.put("vat_price", String.format(Locale.ROOT, "%.2f", _total_vat));
            // The keys full_price and unit_name differ from total_price and unitname, which the
            // constructor reads, so a reused source object ends up holding both the old and the
            // new key.
            jsonObject.put("full_price", String.format(Locale.ROOT, "%.2f", _total_full));
            // In org.json, putting a null value removes the key, so an unset job id or unit name
            // leaves no entry.
            jsonObject.put("customer_jobid", _jobid);
            jsonObject.put("unit_name",_unitname);
            jsonObject.put("status", _status);
            jsonObject.put("enabled", _selected ? "1": "0");
        } catch (JSONException ex) {
            return null;
        }
        return jsonObject;
    }

    public void set_serviceid(String _serviceid) {
        this._serviceid = _serviceid;
    }

    public String get_serviceid() {
        return _serviceid;
    }

    public void set_quantity(double quantity) {
        this._quantity = quantity;
    }

    /**
     * Derives each total from the previous one in order: start, then discount, clear, VAT and
     * full.
     */
    public void calcPrices() {
        try {
            if (_selected) {
                // Rounded to cents, for example 2 × 12.345 = 24.69.
                _total_start = Math.round(_quantity * _unitprice * 100) / 100d;
                // Not rounded: 24.69 at a 10% discount gives 2.469, and the clear price becomes
                // 22.221.
                _total_discount = _total_start * _discount / 100;
                _total_clear = _total_start - _total_discount;
                // Rounding clear × VAT percentage and then dividing by 100 gives VAT in cents:
                // 22.221 × 24 = 533.304, which rounds to 533, so 5.33 and a full price of 27.551.
                _total_vat = Math.round(_total_clear * _vat) / 100d;
                _total_full = _total_clear + _total_vat;
            } else {
                _total_start = 0;
                _total_discount = 0;
                _total_clear = 0;
                _total_vat = 0;
                _total_full = 0;
            }
        } catch (NumberFormatException ex) {
        }
    }

    public double get_total_start() {
        return _total_start;
    }


    public double get_total_discount() {
        return _total_discount;
    }

    public double get_total_clear() {
        return _total_clear;
    }

    public double get_total_vat() {
        return _total_vat;
    }

    public double get_total_full() {
        return _total_full;
    }

    public void set_discount(double d) {
        this._discount = d;
    }

    public void set_vat(double vat) {
        _vat = vat;
    }
}
