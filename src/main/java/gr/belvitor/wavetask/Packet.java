/*
 * Plain holder for one outgoing request: a numeric id, a serialized body, a target URL, a type
 * label and an external id. The payment screen fills in the URL, body and type, then hands the
 * object to the local database for queuing.
 */
package gr.belvitor.wavetask;

public class Packet {

    private int _id;
    private String _packet;
    private String _url;
    private String _type;
    private String _extid;

    public Packet() {
    }

    public void set_id(int _id) { this._id = _id; }

    public void set_type(String _type) { this._type = _type; }

    public void set_extid(String _extid) { this._extid = _extid; }

    public void set_url(String _url) { this._url = _url; }

    public void set_packet(String _packet) { this._packet = _packet; }

    public int get_id() {
        return _id;
    }

    public String get_type() {
        return _type;
    }

    public String get_extid() {
        return _extid;
    }

    public String get_url() { return _url; }

    public String get_packet() {
        return _packet;
    }
}
