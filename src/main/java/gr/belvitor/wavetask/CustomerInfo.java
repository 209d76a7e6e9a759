/*
 * Plain holder of one customer's identity, contact and tax details, filled through setters and
 * read through getters with no checks or conversion.
 */
package gr.belvitor.wavetask;

/**
 * Has no constructor and no defaults, so each getter returns null until its setter has been
 * called.
 */
public class CustomerInfo {
    private String  _id;
    private String  _code;
    private String  _name;
    private String  _surname;
    private String  _address;
    private String  _address2;
    /**
     * All phone numbers share one string and are not split or parsed.
     */
    private String  _phones;
    private String  _profession;
    /**
     * The VAT number and tax office are kept as text exactly as given.
     */
    private String  _vatno;
    private String  _vatoffice;

    public void set_id(String _id) {
        this._id = _id;
    }

    public void set_code(String _code) {
        this._code = _code;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public void set_surname(String _surname) {
        this._surname = _surname;
    }

    public void set_profession(String _profession) {
        this._profession = _profession;
    }

    public void set_address(String _address) {
        this._address = _address;
    }

    public void set_address2(String _address2) {
        this._address2 = _address2;
    }

    public void set_phones(String _phones) {
        this._phones = _phones;
    }

    public void set_vatno(String _vatno) {
        this._vatno = _vatno;
    }

    public void set_vatoffice(String _vatoffice) {
        this._vatoffice = _vatoffice;
    }

    public String get_id() {
        return _id;
    }

    public String get_code() {
        return _code;
    }

    public String get_name() {
        return _name;
    }

    public String get_surname() {
        return _surname;
    }

    public String get_address() {
        return _address;
    }

    public String get_address2() {
        return _address2;
    }

    public String get_phones() {
        return _phones;
    }

    public String get_profession() {
        return _profession;
    }

    public String get_vatno() {
        return _vatno;
    }

    public String get_vatoffice() {
        return _vatoffice;
    }
}
