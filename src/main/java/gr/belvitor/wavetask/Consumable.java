package gr.belvitor.wavetask;

import java.io.Serializable;

/**
 * A material used by a service. The service id is -1 when the consumable is not linked to a
 * service, and the quantity starts at 0.
 */
public class Consumable implements Serializable {

    private int _id;
    private String _code;
    private String _name;
    private int _serviceid = -1;
    private float _quantity = 0;

    public Consumable(int id, String code, String name) {
        this._id = id;
        this._code = code;
        this._name = name;
    }

    public int get_id() {
        return _id;
    }

    public String get_code() {
        return _code;
    }

    public String get_name() {
        return _name;
    }

    public int get_serviceid() {
        return _serviceid;
    }

    public void set_serviceid(int _serviceid) {
        this._serviceid = _serviceid;
    }

    public float get_quantity() {
        return _quantity;
    }

    public void set_quantity(float _quantity) {
        this._quantity = _quantity;
    }

    public void add_quantity(float quantity) {
        this._quantity += quantity;
    }
}
