/*
 * Records one scanned code against a task id, stamped with the local time of construction as text
 * in yyyy-MM-dd HH:mm:ss form. The id stays 0 until set_id is called.
 */
package gr.belvitor.wavetask;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScanCode {

    private int _id;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String _taskid;
    private String _code;

    private String _scandt;
    public ScanCode(final String code, final String taskid) {
        Date date= new Date();

        this._code = code;
        this._taskid = taskid;
        // The timestamp is fixed here; set_scandt can later replace it with any string, and that
        // string is not checked against the format.
        this._scandt=dateFormat.format(date);

    }

    public void set_code(String _code) {
        this._code = _code;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void set_scandt(String _scandt) {
        this._scandt = _scandt;
    }

    public void set_taskid(String _taskid) {
        this._taskid = _taskid;
    }

    public String get_code() {
        return _code;
    }

    public int get_id() {
        return _id;
    }

    public String get_scandt() {
        return _scandt;
    }

    public String get_taskid() {
        return _taskid;
    }
}
