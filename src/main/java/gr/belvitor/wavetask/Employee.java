/*
 * Holds an employee's id, name, PIN and role, none of which can change after construction, plus a
 * selection flag that starts false and is the only mutable field.
 */
package gr.belvitor.wavetask;

/**
 * Employee class
 *
 */
public class Employee {
	private String _id;
	private String _name;
	private String _role;
	private String _PIN;
	private boolean _selected = false;	
	
	public Employee(String id, String name, String PIN, String role) {
		super();
	    this._id = id;
	    this._name = name;
	    this._PIN = PIN;
	    this._role = role;
	}
	
	public String get_id() {
		return _id;
	}

	public String get_name() {
		return _name;
	}
	
	public String get_PIN() {
		return _PIN;
	}
	
	public String get_role() {
		return _role;
	}
	
	public boolean is_selected() {
		return _selected;
	}
	
	public void set_selected(boolean selected) {
		this._selected = selected;
	}
}
