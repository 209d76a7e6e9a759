/*
 * Plain holder for a check template's id, name, details and comments, all null until set.
 */
package gr.belvitor.wavetask;

public class CheckTemplate {

	private String _name,_id,_details,_comments;

	public void set_id(String id) {
		this._id = id;
	}

	public String get_id() {
		return _id;
	}


	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public void set_details(String _details) {
		this._details = _details;
	}

	public String get_details() {
		return _details;
	}

	public void set_comments(String _comments) {
		this._comments = _comments;
	}

	public String get_comments() {
		return _comments;
	}

}
