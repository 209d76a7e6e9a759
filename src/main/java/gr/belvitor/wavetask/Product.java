/*
 * Models one customer product with its services and money totals, built either empty from a code
 * or from a JSON object. calcPrices sets each service's quantity from the product's length and
 * width, pushes the product discount down, and sums the service totals into the product totals.
 * toJSON writes the state back as JSON with numbers as fixed-decimal strings. toShortJSON and
 * getProductTitle give a code, a title and a summary of selected services. The product type must
 * be attached with set_type before any method that reads its name or id.
 */
package gr.belvitor.wavetask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable, Comparable<Product> {
    private String _inSeries;
    private String _code;
    private ProductType _type;
    private int _typeid;
    /**
     * Source JSON when built from JSON, and toJSON writes into this same object. Being transient,
     * it is null after deserialization, so toJSON then starts from a fresh object.
     */
    private transient JSONObject _prodJSON;
    private double _total_start,_total_discount,_total_clear,_total_vat,_total_full;
    /**
     * _vat and _discount are never read from JSON: the constructors set VAT to 24.0 and discount
     * to 0. Only set_discount changes the discount, and calcPrices copies it to every service.
     */
    private double _vat, _discount,_width,_length,_area;
    private String _status;
    private ArrayList<CustService> _services;
    private int _id;
    /**
     * Sort key for compareTo, where higher values sort first; it stays 0 unless set_apmntpriority
     * is called.
     */
    private int _apmntpriority;
    private String _color;
    private boolean _isSelected;
    private String _name;

    public Product(String code) {
        _services=new ArrayList<>();
        _inSeries="A";
        _typeid=-1;
        _id=-1;
        _prodJSON=null;
        _total_start=0;
        _total_discount=0;
        _total_clear=0;
        _total_vat=0;
        _total_full=0;
        _vat=24.0;
        _discount=0.0;
        _width=0.0;
        _length=0.0;
        _area=0.0;
        _status="RECEIVED";
        _color="#000";
        _isSelected=false;
        _code=code;
        _name="";
    }
    /**
     * Starts from the same defaults as the code constructor, then overwrites them from the JSON.
     * Every key except name is required, and a missing or mistyped one throws JSONException. Only
     * the type id is read, not the type object, so set_type is still needed.
     */
    public Product(JSONObject jsonProduct) throws JSONException {
        _services=new ArrayList<>();
        _inSeries="A";
        _typeid=-1;
        _id=-1;
        _prodJSON=null;
        _total_start=0;
        _total_discount=0;
        _total_clear=0;
        _total_vat=0;
        _total_full=0;
        _vat=24.0;
        _discount=0;
        _width=0;
        _length=0;
        _area=0;
        _status="RECEIVED";
        _color="#000";
        _isSelected=false;
        _name="";

        _prodJSON=jsonProduct;
        this._code=_prodJSON.getString("code");
        this._typeid=_prodJSON.getInt("typeid");
        this._color=_prodJSON.getString("color");
        if (_prodJSON.has("name"))
            this._name=_prodJSON.getString("name");
        this._status=_prodJSON.getString("status");
        this._id=_prodJSON.getInt("id");
        this._total_start=_prodJSON.getDouble("total_start");
        this._total_discount=_prodJSON.getDouble("total_discount");
        this._total_clear=_prodJSON.getDouble("total_clear");
        this._total_vat=_prodJSON.getDouble("total_vat");
        this._total_full=_prodJSON.getDouble("total_full");
        this._width=_prodJSON.getDouble("width");
        this._length=_prodJSON.getDouble("length");
        this._area=_prodJSON.getDouble("area");
        // The list is rebuilt from the JSON array alone, one CustService per element.
        JSONArray services=_prodJSON.getJSONArray("services");
        this._services.clear();
        for(int i=0;i<services.length();i++){
            JSONObject jsonService=services.getJSONObject(i);
            CustService cservice=new CustService(jsonService);
            _services.add(cservice);
        }

    }

    /**
     * Products with an id above 0 keep their own name; any other id takes the type's name, so
     * _type must be set for those.
     */
    public String get_name() {
        return (_id>0)?_name:this._type.get_name();
    }

    public int get_typeid() {
        return _typeid;
    }

    public boolean is_Selected() {
        return _isSelected;
    }

    public void set_Selected(boolean isSelected) {
        this._isSelected=isSelected;

    }


    public String get_code() {
        return _code;
    }

    public String get_inSeries() {
        return _inSeries;
    }
    public Double get_Total() {
        return _total_full;
    }
    public void set_inSeries(String _inSeries) {
        this._inSeries = _inSeries;
    }

    public void set_code(String _code) {
        this._code = _code;
    }

    public ProductType get_type() {
        return _type;
    }

    public void set_type(ProductType _type) {
        this._type = _type;
    }

    public ArrayList<CustService> get_services() {
        return _services;
    }

    public void set_services(ArrayList<CustService> _services) {
        this._services = _services;
    }
    /**
     * Joins the selected service names with a bare comma and strips the trailing one, so Wash and
     * Dry selected gives Wash,Dry. With nothing selected the summary is an empty string.
     */
    public ProductTitle getProductTitle () {
        //Build Services
        StringBuilder services= new StringBuilder();
        if (_services!=null) {
            for (CustService s:_services) {
                if (s.isSelected()) {
                    services.append(s.get_name()).append( ",");
                }
            }
        }
        String par = services.toString().replaceAll(",$","").replaceAll(" $","");

        return new ProductTitle(_code,_code+" - "+_type.get_name(),par) ;
    }
    /**
     * Numbers are written as strings, dimensions to six decimals and totals to two. Locale.ROOT
     * keeps the decimal mark a dot. Returns null if any put fails.
     */
    public JSONObject toJSON()  {
        JSONObject prod=_prodJSON;
        if (prod == null)
            prod=new JSONObject();
        try {



            prod.put("id",String.valueOf(_id));
            // Only id -1 sends get_name(), which then resolves to the type's name, since _name
            // stays empty unless loaded from JSON.
            if (_id != -1) {
                prod.put("name",_name);
            } else {
                prod.put("name",get_name());
            }
            prod.put("code",_code);
            prod.put("status",_status);
            prod.put("width",String.format(Locale.ROOT,"%.6f", _width));
            prod.put("length",String.format(Locale.ROOT,"%.6f", _length));
            prod.put("area",String.format(Locale.ROOT,"%.6f", _area));
            prod.put("color",_color);
            prod.put("typeid",String.valueOf(_type.get_id()));
            prod.put("total_clear",String.format(Locale.ROOT,"%.2f", _total_clear));
            prod.put("total_start",String.format(Locale.ROOT,"%.2f", _total_start));
            prod.put("total_discount",String.format(Locale.ROOT,"%.2f", _total_discount));
            prod.put("total_vat",String.format(Locale.ROOT,"%.2f", _total_vat));
            prod.put("total_full",String.format(Locale.ROOT,"%.2f", _total_full));
            //Services
            JSONArray prodServices = new JSONArray();

            // Only selected services are sent, each tagged with this product's id as
            // customer_productid.
            for (CustService s:_services
                 ) {

                if (s.isSelected()) {
                    JSONObject serv=s.toJSON();

                    serv.put("customer_productid",String.valueOf(_id));
                    prodServices.put(serv);}
            }

            prod.put("services",prodServices);
            return prod;
        } catch(JSONException e) {
                return  null;


        }



    }
    /**
     * Produces the code, title and services keys that ProductActivity reads back. Names are joined
     * with comma plus space; stripping the trailing space and then the trailing comma turns "Wash,
     * Dry, " into "Wash, Dry".
     */
    public JSONObject toShortJSON()  {
        //Build Services
        StringBuilder services;
        if (_services!=null) {
            services = new StringBuilder();
            for (CustService s:_services
                    ) {
                if (s.isSelected())
                    services.append(s.get_name()).append(", ");
            }
        } else services=new StringBuilder();
        String par = services.toString().replaceAll(" $","").replaceAll(",$","");
        JSONObject prod=new JSONObject();
        try {
            prod.put("code",_code);
            prod.put("title",_code+" - "+_type.get_name());
            prod.put("services",par);
            return prod;
        } catch(JSONException e) {
            return  null;


        }



    }

    /**
     * Orders by descending priority, then by code. The division reduces any difference to its
     * sign: this at 5 and other at 2 gives (2-5)/3 = -1, so this sorts first.
     */
    @Override
    public int compareTo(Product product) {
        int retval;
        if (_apmntpriority==product.get_apmntpriority())
            retval=0;
        else {
            retval=(product.get_apmntpriority()-_apmntpriority)/Math.abs(_apmntpriority-product.get_apmntpriority());
        }
        if (retval==0)
            return _code.compareTo(product.get_code());
        return retval;
    }

    public void set_apmntpriority(int _apmntpriority) {
        this._apmntpriority = _apmntpriority;
    }

    public int get_apmntpriority() {
        return _apmntpriority;
    }

    public int get_id() {
        return _id;
    }
/**
 * Recomputes all totals from zero on each call. AREA uses length times width (2 by 3 gives 6), FIX
 * uses 1, and LENGTH or WIDTH use that dimension. Any other calctype keeps the service's existing
 * quantity. Every service is summed, selected or not.
 */
public void calcPrices(){
        this._total_start=0;
        this._total_discount=0;
        this._total_clear=0;
        this._total_vat=0;
        this._total_full=0;

        for(int i=0;i<_services.size();i++) {
            //Calculate new Prices
            if (_services.get(i).get_calctype().equals("AREA"))
                _services.get(i).set_quantity(_length*_width);
            if (_services.get(i).get_calctype().equals("FIX"))
                _services.get(i).set_quantity(1.0);
            if (_services.get(i).get_calctype().equals("LENGTH"))
                _services.get(i).set_quantity(_length);
            if (_services.get(i).get_calctype().equals("WIDTH"))
                _services.get(i).set_quantity(_width);
            _services.get(i).set_discount(_discount);
            _services.get(i).calcPrices();
            this._total_start+= _services.get(i).get_total_start();
            this._total_discount+= _services.get(i).get_total_discount();
            this._total_clear+= _services.get(i).get_total_clear();
            this._total_vat+= _services.get(i).get_total_vat();
            this._total_full+= _services.get(i).get_total_full();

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

    public void set_discount(double discount) {
        this._discount=discount;
    }
}
