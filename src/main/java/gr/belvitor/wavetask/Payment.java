/*
 * Plain holder for one recorded payment, filled from the payment form and read back when the
 * receipt is printed. The time is kept as a Date. The amount and points are kept as the raw text
 * the user typed, so they may be empty. The JSON sent to the server writes "0" in that case
 * instead.
 */
package gr.belvitor.wavetask;

import java.util.Date;

public class Payment {

    /* ... Class Variables ...*/
    private int _id;
    /**
     * The same instant is also written, in another format, into the queued JSON, so the receipt
     * and the server record agree.
     */
    private Date _paytime;
    /**
     * Raw field text with no parsing, so it can hold "" or a non-numeric value as typed; it is
     * printed verbatim on the receipt.
     */
    private String _payment;
    private String _points;
    private String _clientid;
    private String _clientname;
    private String _client_address;
    private String _clientphones;
    private String _clientextra;
    private String _comments;

    public int get_id() { return _id; }

    public Date get_paytime() { return _paytime; }

    public String get_clientid() { return _clientid; }

    public String get_clientname() { return _clientname; }

    public String get_client_address() { return _client_address; }

    public String get_clientextra() { return _clientextra; }

    public String get_comments() { return _comments; }

    public String get_payment() { return _payment; }

    public String get_points() { return _points; }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void set_paytime(Date _paytime) { this._paytime = _paytime; }

    public void set_clientid(String _clientid) { this._clientid = _clientid; }

    public void set_clientname(String _clientname) {
        this._clientname = _clientname;
    }

    public void set_client_address(String _client_address) { this._client_address = _client_address; }

    public void set_clientextra(String _clientextra) { this._clientextra = _clientextra; }

    public void set_comments(String _comments) { this._comments = _comments; }

    public void set_payment(String _payment) { this._payment = _payment; }

    public void set_points(String _points) { this._points = _points; }

    public String get_clientphones() {
        return _clientphones;
    }

    public void set_clientphones(String _clientphones) {
        this._clientphones = _clientphones;
    }
}
