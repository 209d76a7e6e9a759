/*
 * Row model for GeneralListViewAdapter: an id, a title, two detail strings and a selection flag,
 * all settable. The adapter shows the title and first details, and flips the flag through toggle
 * on each click.
 */
package gr.belvitor.wavetask;

public class ListItem {
	private String _id;
	private String _title;
	private String _details;
	private String _details2;
	private boolean _selected = false;	
	
	public ListItem(String id, String title, String details, String details2) {
		super();
	    this._id = id;
	    this._title = title;
	    this._details = details;
	    this._details2 = details2;
	}
	
	public String get_id() {
		return _id;
	}
	
	public void set_id(String id) {
		this._id = id;
	}

	public String get_title() {
		return _title;
	}
	
	public void set_title(String title) {
		this._title = title;
	}

	public String get_details() {
		return _details;
	}
	
	public void set_details(String details) {
		this._details = details;
	}
	
	public String get_details2() {
		return _details2;
	}
	
	public void set_details2(String details2) {
		this._details2 = details2;
	}
	
	public boolean isSelected() {
		return _selected;
	}
	
	public void set_selected(boolean selected) {
		this._selected = selected;
	}
	
	/**
	 * Flips the flag, so two calls in a row leave it as it was.
	 */
	public void toggle() {
		this._selected = !this._selected;
	}
}
