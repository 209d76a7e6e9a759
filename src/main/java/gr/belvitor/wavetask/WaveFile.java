/*
 * A mutable, serializable pair of name and path, read and replaced only through its getters and
 * setters.
 */
package gr.belvitor.wavetask;

import java.io.Serializable;

public class WaveFile implements Serializable {

    private String _name;
    private String _path;

    public WaveFile(String name, String path) {

        this._name = name;
        this._path = path;
    }

    public String get_name() {
        return _name;
    }

    public String get_path() {
        return _path;
    }

    public void set_name(String name) {
        this._name = name;
    }

    public void set_path(String path) {
        this._path = path;
    }
}
