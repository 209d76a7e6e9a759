/*
 * Holds one product row for ProductListViewAdapter: a code, a title and a services text, plus a
 * selection flag flipped by toggle and a group flag that the adapter uses to hide the checkbox.
 * Both flags start false.
 */
package gr.belvitor.wavetask;

public class ProductTitle {
    private String _code;
    private String _title;
    private String _services;
    private boolean _Selected=false;
    private boolean _group=false;
    public ProductTitle(String code, String title, String services) {
        this._code = code;
        this._title = title;
        this._services=services;
    }

    public String get_code() {
        return _code;
    }

    public void set_code(String _code) {
        this._code = _code;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }

    public String get_services() {
        return _services;
    }

    public void set_services(String _services) {
        this._services = _services;
    }

    public boolean isSelected() {
        return _Selected;
    }

    public void setSelected(boolean Selected) {
        _Selected = Selected;
    }
    /**
     * Flips the flag in place; two calls give back the starting state.
     */
    public void toggle () {
        _Selected = !_Selected;
    }

    public void set_group(boolean group) {
        _group = group;
    }

    public boolean is_group() {
        return _group;
    }
}
