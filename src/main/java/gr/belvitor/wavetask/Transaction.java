/*
 * Holds one commercial document and converts it between a server JSON object and Java fields:
 * client details, document type and numbering, totals, points, payment and product lines. The JSON
 * constructor fills the fields and builds one Product per entry of the products array. Setters and
 * calcPrices then change those fields, and toJSON writes a JSON object back in a different shape:
 * a nested doc_type and payment_method, with the totals as two-decimal strings. The totals reflect
 * the products only after calcPrices runs, so it belongs after any change to products, discount or
 * factor and before toJSON.
 */
package gr.belvitor.wavetask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {
    /**
     * Stays -1 until the JSON constructor or set_id sets it, and toJSON writes it as is.
     */
    private int             _id = -1;
    private String          _clientid;
    private String          _clientname;
    private String          _client_address;
    /**
     * Starts empty so the constructor can append the professional details to it piece by piece
     * with +=.
     */
    private String          _clientextra = "";
    private String          _client_vat;
    private String          _client_vat_office;
    private String          _clientphones;
    private String          _payment;
    private String          _comments;
    private String          _codefrom;
    private String          _codeto;
    private Date            _transtime;
    private String          _status;
    private String          _count;
    private String          _uuid;
    private String          _extra;
    private double          _total_start = 0;
    private double          _total_discount = 0;
    private double          _total_clear = 0;
    private double          _total_vat=0;
    private double          _total_full = 0;
    private double          _payment_value = 0;
    private double          _points_value = 0;
    private double          _points = 0;
    private double          _discount = 0;
    /**
     * Both debt values are optional in the JSON: a missing or null key gives 0.
     */
    private double          _current_debt = 0;
    private double          _current_debt_points =0;
    private String          _payment_method;
    private String          _payment_methodid;
    /**
     * Only set_paymentMethod fills this, never the JSON constructor; toJSON serializes its id and
     * name only while it is non-null.
     */
    private PaymentMethod   _paymentMethod;
    private String          _origin = "";
    private String          _destination = "";
    private String          _transfer_reason = "";
    private String          _transfer_type = "";
    private String          _doc_seira;
    /**
     * Kept as text; getDoc_no parses it, so the default "-1" reads back as the int -1.
     */
    private String          _doc_no = "-1";
    private String          _doc_typeid;
    private String          _doc_nick;
    private String          _doc_name="";
    private String          _doc_template="";
    /**
     * A multiplier kept as text. calcPrices parses it and toJSON derives ispaid from it. It
     * defaults to "0", but the JSON constructor replaces it with "" when doc_factor is missing.
     */
    private String          _doc_factor="0";
    private int             doc_no;
    private String          _documentid;
    private String          _mydata_code = null;
    private String          _docpath;
    private String          _signature = "";
    private boolean         _need_signature;
    private boolean         _paid;
    /**
     * This list belongs to the transaction: the JSON constructor clears and refills it, and
     * get_products returns it live rather than as a copy.
     */
    private ArrayList<Product> _products = new ArrayList<Product>();
    /**
     * Separate from _transfer_type, which is the field the constructor fills from the trans_type
     * key and toJSON writes back; this one is reached only through its own getter and setter.
     */
    private String          trans_type;
    /**
     * The raw input object is kept after construction, but no method here reads it again.
     */
    private JSONObject      _transJSON;


    /**
     * One pattern serves both for parsing trans_time in the constructor and for formatting it in
     * toJSON, so a parsed value formats back to the same text.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Leaves _transtime null and _doc_factor at "0". toJSON therefore needs set_transtime first,
     * and calcPrices scales the clear, VAT and full totals to 0 unless set_doc_factor supplies
     * another factor.
     */
    public Transaction(){
    }

    /**
     * Keys read with plain getString, getDouble or getInt are required, since those calls throw
     * JSONException when the key is absent; only keys first tested with has (and isNull) are
     * optional.
     */
    public Transaction(JSONObject j) throws JSONException {
        _transJSON = j;
        _id = _transJSON.getInt("id");
        _clientid = _transJSON.getString("companyid");
        // Stored combined as "city, country".
        _client_address = _transJSON.getString("city") + ", " + _transJSON.getString("country");
        _clientname = _transJSON.getString("companyname");
        _clientphones = _transJSON.getString("phoneno");

        _current_debt = _transJSON.has("current_debt") && !_transJSON.isNull("current_debt") ? _transJSON.getDouble("current_debt"): 0.;
        _current_debt_points = _transJSON.has("current_debt_points") && !_transJSON.isNull("current_debt_points") ? _transJSON.getDouble("current_debt_points"): 0.;

        // The professional details are added only when the flag is exactly the text "1".
        if (_transJSON.getString("professional").equals("1"))  {
            String profession = _transJSON.getString("profession");
            String vatNo = _transJSON.getString("vat_no");
            String vatOffice = _transJSON.getString("vat_office");
            // Each part is skipped when it equals the text "null". For example, profession P, VAT
            // 123 and office O give "P\n123 - O", while an office of "null" leaves "P\n123 - ".
            if (!profession.equals("null"))
                _clientextra = profession + "\n";
            if (!vatNo.equals("null"))
                _clientextra += vatNo + " - ";
            if (!vatOffice.equals("null"))
                _clientextra += vatOffice;
        }

        _status = _transJSON.getString("status");

        // A SAVED document is stamped with the current time instead of its stored trans_time.
        if (_status.equals("SAVED") )
            _transtime = new Date();
        else
            try {
                // An unparsable trans_time falls back to the current time rather than failing
                // construction.
                _transtime = dateFormat.parse(_transJSON.getString("trans_time"));
            } catch (ParseException e) {
                _transtime = new Date();
            }

        _comments = _transJSON.getString("comments");
        _doc_seira = _transJSON.getString("doc_seira");
        _doc_no = _transJSON.getString("doc_no");
        _doc_typeid = _transJSON.getString("doc_typeid");
        _doc_nick = _transJSON.getString("doc_nick");

        // These document-type keys are optional: a missing key gives "", and a missing or null
        // mydata_code gives null.
        _doc_template = _transJSON.has("doc_template") ? _transJSON.getString("doc_template") : "";
        _mydata_code = (_transJSON.has("mydata_code") && !_transJSON.isNull("mydata_code"))?_transJSON.getString("mydata_code") : null;
        _doc_name = _transJSON.has("doc_name") ? _transJSON.getString("doc_name"): "";
        // When this gives "", calcPrices' Double.parseDouble throws NumberFormatException until
        // set_doc_factor stores a number.
        _doc_factor = _transJSON.has("doc_factor") ? _transJSON.getString("doc_factor"): "";

        _documentid = _transJSON.getString("documentid");

        // A missing key means no signature is needed; otherwise only the text "1" means one is.
        _need_signature = _transJSON.has("need_signature") ? _transJSON.getString("need_signature").equals("1"):false;

        // The trans_type key goes into _transfer_type. toJSON writes that field back under
        // trans_type and also uses it for direction and for the default origin and destination.
        _transfer_type = _transJSON.getString("trans_type");

        _signature = _transJSON.has("signature") && !_transJSON.isNull("signature") ? _transJSON.getString("signature") : "";

        _total_start = _transJSON.getDouble("total_start");
        _total_discount=_transJSON.getDouble("total_discount");
        _total_clear= _transJSON.getDouble("total_clear");
        _total_vat= _transJSON.getDouble("total_vat");
        _total_full = _transJSON.getDouble("total_full");
        _points = _transJSON.getDouble("points");
        _payment_value = _transJSON.getDouble("payment_value");
        _points_value = _transJSON.getDouble("points_value");

        // A missing or null id becomes "". get_payment_methodid returns that "" as is, because its
        // "-1" default applies only to null.
        _payment_methodid =  _transJSON.has("payment_methodid") && !_transJSON.isNull("payment_methodid") ? _transJSON.getString("payment_methodid"):"";

        _origin = _transJSON.getString("origin");
        _destination = _transJSON.getString("destination");
        _transfer_reason = _transJSON.getString("transferreason");
        JSONArray jsonProductArray = _transJSON.getJSONArray("products");
        // Cleared first so the list holds exactly the products array's entries, in array order.
        _products.clear();

        for (int jp=0;jp<jsonProductArray.length();jp++){
            JSONObject jsonProduct =  jsonProductArray.getJSONObject(jp);
            _products.add(new Product(jsonProduct));
        }

    }

    /**
     * Returns the live list, so changes to it affect the next calcPrices and toJSON.
     */
    public ArrayList<Product> get_products() {
        return _products;
    }

    public int get_id() {
        return _id;
    }

    public Date get_transtime() {
        return _transtime;
    }

    /**
     * Parses the stored text and throws NumberFormatException when it is not an integer, e.g. when
     * it is empty.
     */
    public int getDoc_no() {
        return Integer.parseInt(_doc_no);
    }

    public String get_doc_no() {
        return _doc_no;
    }

    public double get_current_debt() {
        return _current_debt;
    }

    public double get_current_debt_points() {
        return _current_debt_points;
    }

    public void set_current_debt(double _current_debt) {
        this._current_debt = _current_debt;
    }

    public void set_current_debt_points(double _current_debt_points) {
        this._current_debt_points = _current_debt_points;
    }


    public String get_clientid() {
        return _clientid;
    }

    public String get_clientname() {
        return _clientname;
    }

    public String get_client_address() {
        return _client_address;
    }

    public String get_clientextra() {
        return _clientextra;
    }

    public String get_codefrom() {
        return _codefrom;
    }

    public String get_codeto() {
        return _codeto;
    }

    public String get_comments() {
        return _comments;
    }

    public String get_count() {
        return _count;
    }

    public String get_payment() {
        return _payment;
    }

    public String get_extra() {
        return _extra;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void set_transtime(Date _transtime) {
        this._transtime = _transtime;
    }

    public void set_clientid(String _clientid) {
        this._clientid = _clientid;
    }

    public void set_clientname(String _clientname) {
        this._clientname = _clientname;
    }

    public void set_client_address(String _client_address) {
        this._client_address = _client_address;
    }

    public void set_clientextra(String _clientextra) {
        this._clientextra = _clientextra;
    }

    public void set_codefrom(String _codefrom) {
        this._codefrom = _codefrom;
    }

    public void set_codeto(String _codeto) {
        this._codeto = _codeto;
    }

    public void set_count(String _count) {
        this._count = _count;
    }

    /**
     * Stores the int as text; set_docno stores text directly without any check.
     */
    public void setDoc_no(int doc_no) {
        this._doc_no = String.valueOf(doc_no);
    }

    public void set_comments(String _comments) {
        this._comments = _comments;
    }

    public void set_extra(String _extra) {
        this._extra = _extra;
    }

    /**
     * Keeps the text and also sets _payment_value, accepting a comma as the decimal separator:
     * "12,50" becomes 12.5. Null or non-numeric text throws, and by then _payment has already been
     * overwritten.
     */
    public void set_payment(String _payment) {
        this._payment = _payment;
        this._payment_value = Double.valueOf(_payment.replaceAll(",","."));
    }

    public String get_clientphones() {
        return _clientphones;
    }

    public void set_clientphones(String _clientphones) {
        this._clientphones = _clientphones;
    }

    public boolean is_need_signature() {
        return _need_signature;
    }

    public boolean is_paid() {
        return _paid;
    }

    public double get_points() {
        return _points;
    }

    public double get_points_value() {
        return _points_value;
    }

    public double get_total_clear() {
        return _total_clear;
    }

    public double get_total_discount() {
        return _total_discount;
    }

    public double get_total_full() {
        return _total_full;
    }

    public double get_total_start() {
        return _total_start;
    }

    public double get_total_vat() {
        return _total_vat;
    }

    public double getPayment_value() {
        return _payment_value;
    }

    public String get_client_vat() {
        return _client_vat;
    }

    public String get_client_vat_office() {
        return _client_vat_office;
    }

    public String get_destination() {
        return _destination;
    }

    public String get_doc_nick() {
        return _doc_nick;
    }

    public String get_doc_seira() {
        return _doc_seira;
    }

    public String get_doc_typeid() {
        return _doc_typeid;
    }

    public String get_docpath() {
        return _docpath;
    }

    public String get_documentid() {
        return _documentid;
    }

    public String get_origin() {
        return _origin;
    }

    public String get_payment_method() {
        return _payment_method;
    }

    public String get_payment_methodid() {
        // Null is reported as "-1"; an empty string is returned unchanged.
        return _payment_methodid!=null?_payment_methodid:"-1";
    }

    public String get_status() {
        return _status;
    }

    public String get_transfer_reason() {
        return _transfer_reason;
    }

    public String get_transfer_type() {
        return _transfer_type;
    }

    public String get_uuid() {
        return _uuid;
    }

    public String getTrans_type() {
        return trans_type;
    }

    public void set_client_vat(String _client_vat) {
        this._client_vat = _client_vat;
    }

    public void set_client_vat_office(String _client_vat_office) {
        this._client_vat_office = _client_vat_office;
    }

    public void set_destination(String _destination) {
        this._destination = _destination;
    }

    public void set_doc_nick(String _doc_nick) {
        this._doc_nick = _doc_nick;
    }

    public void set_doc_seira(String _doc_seira) {
        this._doc_seira = _doc_seira;
    }

    public void set_doc_typeid(String _doc_typeid) {
        this._doc_typeid = _doc_typeid;
    }

    public void set_docpath(String _docpath) {
        this._docpath = _docpath;
    }

    public void set_documentid(String _documentid) {
        this._documentid = _documentid;
    }

    public void set_need_signature(boolean _need_signature) {
        this._need_signature = _need_signature;
    }

    public void set_origin(String _origin) {
        this._origin = _origin;
    }

    public void set_paid(boolean _paid) {
        this._paid = _paid;
    }

    public void set_payment_method(String _payment_method) {
        this._payment_method = _payment_method;
    }

    public void set_payment_methodid(String _payment_methodid) {
        this._payment_methodid = _payment_methodid;
    }

    public void set_points(double _points) {
        this._points = _points;
    }

    public void set_points_value(double _points_value) {
        this._points_value = _points_value;
    }

    public void set_status(String _status) {
        this._status = _status;
    }

    public void set_total_clear(double _total_clear) {
        this._total_clear = _total_clear;
    }

    public void set_total_discount(double _total_discount) {
        this._total_discount = _total_discount;
    }

    public void set_total_full(double _total_full) {
        this._total_full = _total_full;
    }

    public void set_total_start(double _total_start) {
        this._total_start = _total_start;
    }

    public void set_total_vat(double _total_vat) {
        this._total_vat = _total_vat;
    }

    public void set_transfer_reason(String _transfer_reason) {
        this._transfer_reason = _transfer_reason;
    }

    public void set_transfer_type(String _transfer_type) {
        this._transfer_type = _transfer_type;
    }

    public void set_uuid(String _uuid) {
        this._uuid = _uuid;
    }

    public void setPayment_value(double _payment_value) {
        this._payment_value = _payment_value;
    }

    public void setTrans_type(String trans_type) {
        this.trans_type = trans_type;
    }

    public void set_docno(String doc_no) {
        this._doc_no = doc_no;
    }

    public String get_signature() {
        return _signature;
    }

    public void set_signature(String _signature) {
        this._signature = _signature;
    }

    /**
     * Builds a new object on each call. Amounts use Locale.ROOT with two decimals, so the
     * separator is always a dot: 3.456 becomes "3.46".
     */
    public JSONObject toJSON() throws JSONException  {
        JSONObject jo = new JSONObject();

        jo.put("id", _id);
        jo.put("trans_type", _transfer_type);
        jo.put("companyid", _clientid);
        jo.put("trans_time", dateFormat.format(_transtime));
        jo.put("status", _status);
        jo.put("transfertype", "");
        jo.put("transferreason", _transfer_reason);

        // An empty origin is replaced by one of two fixed labels, picked by whether the direction
        // is RECEIVE. The destination below uses the same two labels in swapped order, so the two
        // defaults never show the same label.
        jo.put("origin", _origin.equals("")?(_transfer_type.equals("RECEIVE")?"ΕΔΡΑ ΤΟΥΣ":"ΕΔΡΑ ΜΑΣ"):_origin);
        jo.put("destination",_destination.equals("")?(_transfer_type.equals("RECEIVE")?"ΕΔΡΑ ΜΑΣ":"ΕΔΡΑ ΤΟΥΣ"):_destination);
        jo.put("comments", _comments);

        jo.put("total_clear", String.format(Locale.ROOT, "%.2f", _total_clear) );
        jo.put("total_start", String.format(Locale.ROOT, "%.2f", _total_start) );
        jo.put("total_discount", String.format(Locale.ROOT, "%.2f", _total_discount) );
        jo.put("total_vat", String.format(Locale.ROOT, "%.2f", _total_vat) );
        jo.put("total_full", String.format(Locale.ROOT, "%.2f", _total_full) );
        jo.put("payment_value", String.format(Locale.ROOT, "%.2f", _payment_value) );
        jo.put("points_value", String.format(Locale.ROOT, "%.2f", _points_value) );
        jo.put("points", String.format(Locale.ROOT, "%.2f", _points) );

        // Without a PaymentMethod object, id "-1" and name UNKNOWN are sent, even when
        // _payment_methodid or _payment_method hold values.
        if (_paymentMethod != null) {
            JSONObject pm = new JSONObject();
            pm.put("id", _paymentMethod.get_id());
            pm.put("name", _paymentMethod.get_name());

            jo.put("payment_method", pm);
        }
        else {
            JSONObject pm = new JSONObject();
            pm.put("id", "-1");
            pm.put("name", "UNKNOWN");
            jo.put("payment_method", pm);
        }

        // ispaid is "1" only when the factor text is exactly "0"; texts such as "0.0" or "" give
        // "0".
        jo.put("ispaid", _doc_factor.equals("0") ? "1" : "0");

        jo.put("doc_seira", _doc_seira);
        jo.put("document_no", _doc_no );

        jo.put("saveonly", "0");
        jo.put("printed", "0" );

        // In the nested document-type object, direction repeats _transfer_type, while professional
        // and comments are always sent empty.
        JSONObject jt = new JSONObject();

        jt.put("document_typeid", _doc_typeid);
        jt.put("name", _doc_name);
        jt.put("nickname", _doc_nick);
        jt.put("direction",_transfer_type);
        jt.put("professional","");
        jt.put("template", _doc_template );
        jt.put("comments", "");
        jt.put("seira", _doc_seira);
        jt.put("factor", _doc_factor);
        jt.put("mydata_code",_mydata_code);

        jo.put("doc_type", jt);

        JSONArray jsonProducts = new JSONArray();
            // Each product serializes itself, in list order.
            for (Product p : _products)   {
                jsonProducts.put(p.toJSON());
            }

            jo.put("products", jsonProducts);
        return jo;
    }

    public void set_doc_name(String _doc_name) {
        this._doc_name = _doc_name;
    }

    public void set_doc_template(String _doc_template) {
        this._doc_template = _doc_template;
    }

    public void set_doc_factor(String _doc_factor) {
        this._doc_factor = _doc_factor;
    }

    public String get_doc_name() {
        return _doc_name;
    }

    /**
     * A null argument clears the object but leaves the earlier name and id text untouched.
     */
    public void set_paymentMethod(PaymentMethod paymentMethod ) {
        this._paymentMethod = paymentMethod;
        if ( this._paymentMethod!=null ) {
            _payment_method = _paymentMethod.get_name();
            _payment_methodid = String.valueOf(_paymentMethod.get_id());
        }
    }

    /**
     * Only stored here; it reaches the products the next time calcPrices runs.
     */
    public void set_discount(double _discount) {

        this._discount = _discount;
    }

    /**
     * Recomputes all totals from scratch. It zeroes them, copies the transaction discount into
     * every product, lets each product compute its own totals and adds them up. With setPoints
     * false, _points and _points_value keep their earlier values.
     */
    public void calcPrices(boolean setPoints){
        _total_start=0;
        _total_discount=0;
        _total_clear=0;
        _total_vat=0;
        _total_full=0;

        if ( setPoints  )
            _points = 0.0;

        // With no products every total stays 0, and so does the payment value.
        for (int i=0;i<_products.size();i++){
            _products.get(i).set_discount(_discount);
            _products.get(i).calcPrices();

            _total_start += _products.get(i).get_total_start();
            _total_discount += _products.get(i).get_total_discount();
            _total_clear += _products.get(i).get_total_clear();
            _total_vat += _products.get(i).get_total_vat();
            _total_full += _products.get(i).get_total_full();
        }
        // Only the clear, VAT and full totals are scaled; start and discount stay as summed. For
        // example, product full totals 4 and 6 with factor "-1" give _total_full -10, so the
        // payment (and, with setPoints, both point values) become -10; factor "0" gives 0.
        _total_clear *= Double.parseDouble(_doc_factor);
        _total_vat *= Double.parseDouble(_doc_factor);
        _total_full *= Double.parseDouble(_doc_factor);

        // Resets the payment to the full total, overwriting any amount given earlier through
        // set_payment.
        _payment_value = _total_full ;

        if ( setPoints  ) {
            _points = _total_full;
            _points_value = _total_full;
        }

   }

}
