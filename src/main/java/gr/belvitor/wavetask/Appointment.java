package gr.belvitor.wavetask;

import java.util.Date;

/**
 * One stop of a task, as received from gettasks and stored in the appointments table. Debt and
 * points arrive as text and are kept as numbers; text that is not a number (including "null" or
 * a null) counts as 0.
 */
public class Appointment {

    private String _id;
    private String _emplid;
    private Date _appoint_time;
    private String _taskid;
    private String _clientid;
    private String _clientname;
    private String _clientaddress;
    private String _clientcontacts;
    private String _clientextra;
    private double _clientdebt = 0;
    private double _clientpoints = 0;
    private double _lat = 0;
    private double _lon = 0;
    private String _comments;
    private String _emplcomments;
    private String _transid;
    private String _status;
    private int _order;
    private Date _tasktime;
    private String _type = "";
    private String _name;
    private String _address;
    private String _services;

    public Appointment() {
    }

    public String get_id() { return _id; }

    public void set_id(String _id) { this._id = _id; }

    public String get_emplid() { return _emplid; }

    public void set_emplid(String _emplid) { this._emplid = _emplid; }

    public Date get_appoint_time() { return _appoint_time; }

    public void set_appoint_time(Date _appoint_time) { this._appoint_time = _appoint_time; }

    public String get_taskid() { return _taskid; }

    public void set_taskid(String _taskid) { this._taskid = _taskid; }

    public String get_clientid() { return _clientid; }

    public void set_clientid(String _clientid) { this._clientid = _clientid; }

    public String get_clientname() { return _clientname; }

    public void set_clientname(String _clientname) { this._clientname = _clientname; }

    public String get_clientaddress() { return _clientaddress; }

    public void set_clientaddress(String _clientaddress) { this._clientaddress = _clientaddress; }

    public String get_clientcontacts() { return _clientcontacts; }

    public void set_clientcontacts(String _clientcontacts) { this._clientcontacts = _clientcontacts; }

    public String get_clientextra() { return _clientextra; }

    public void set_clientextra(String _clientextra) { this._clientextra = _clientextra; }

    public double get_clientdebt() { return _clientdebt; }

    public void set_clientdebt(String debt) { this._clientdebt = toNumber(debt); }

    public double get_clientpoints() { return _clientpoints; }

    public void set_clientpoints(String points) { this._clientpoints = toNumber(points); }

    public double get_lat() { return _lat; }

    public void set_lat(double _lat) { this._lat = _lat; }

    public double get_lon() { return _lon; }

    public void set_lon(double _lon) { this._lon = _lon; }

    public String get_comments() { return _comments; }

    public void set_comments(String _comments) { this._comments = _comments; }

    public String get_emplcomments() { return _emplcomments; }

    public void set_emplcomments(String _emplcomments) { this._emplcomments = _emplcomments; }

    public String get_transid() { return _transid; }

    public void set_transid(String _transid) { this._transid = _transid; }

    public String get_status() { return _status; }

    public void set_status(String _status) { this._status = _status; }

    public int get_order() { return _order; }

    public void set_order(int _order) { this._order = _order; }

    public Date get_tasktime() { return _tasktime; }

    public void set_tasktime(Date _tasktime) { this._tasktime = _tasktime; }

    public String get_type() { return _type; }

    public void set_type(String _type) { this._type = _type; }

    public String get_name() { return _name; }

    public void set_name(String _name) { this._name = _name; }

    public String get_address() { return _address; }

    public void set_address(String _address) { this._address = _address; }

    public String get_services() { return _services; }

    public void set_services(String _services) { this._services = _services; }

    // "12.5" and "12,5" both give 12.5; null, "null", "" and other text give 0.
    private static double toNumber(String value) {
        if (value == null) return 0;
        try {
            return Double.parseDouble(value.trim().replace(",", "."));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
