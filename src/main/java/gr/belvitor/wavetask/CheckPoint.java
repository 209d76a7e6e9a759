/*
 * Holds one check item: its name, the allowed results, the chosen result and its default, the
 * linked jobs and consumables, and the chosen consumable with its quantity. toJSON turns these
 * into a JSON object. Setting any result other than CHECKED copies the connected jobs into the
 * services list. Setting the default also overwrites the current result, so it has to come before
 * any user choice.
 */
package gr.belvitor.wavetask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckPoint {
	private String _name = "";
	/**
	 * Stays CHECKED until set_default_res or set_result replaces it.
	 */
	private String _result = "CHECKED";
	private String _default_res = "";
	private ArrayList<String> _results = new ArrayList<>();
	private ArrayList<String> _userresults = new ArrayList<>();
	private ArrayList<CustService> _services = new ArrayList<>();
	private ArrayList<CustService> _connected_jobs = new ArrayList<>();
	/**
	 * Stays 0 while no consumable is chosen; CheckListAdapter sets it to 1 when it picks the first
	 * consumable.
	 */
	private int _quantity = 0;
	private Consumable _consumable = null;
	private ArrayList<Consumable> _connected_consumables = new ArrayList<>();

	public CheckPoint(String _name) {
		this._name = _name;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public String get_result() {
		return _result;
	}

	/**
	 * Any result other than CHECKED replaces _services with a shallow copy of _connected_jobs.
	 * Going back to CHECKED keeps the earlier copy.
	 */
	public void set_result(String _result) {
		this._result = _result;
		if (!_result.equals("CHECKED")) {
			_services = (ArrayList<CustService>) _connected_jobs.clone();
		}
	}

	public String get_default_res() {
		return _default_res;
	}

	/**
	 * Also overwrites _result, so an earlier user choice is lost.
	 */
	public void set_default_res(String _default_res) {
		this._default_res = _default_res;
		this._result = _default_res;
	}

	public ArrayList<String> get_userresults() {
		return _userresults;
	}

	public void set_userresults(ArrayList<String> _userresults) {
		this._userresults = _userresults;
	}

	public ArrayList<String> get_results() {
		return _results;
	}

	public void set_results(ArrayList<String> _results) {
		this._results = _results;
	}

	public ArrayList<CustService> get_services() {
		return _services;
	}

	public void set_services(ArrayList<CustService> _services) {
		this._services = _services;
	}

	public ArrayList<CustService> get_connected_jobs() {
		return _connected_jobs;
	}

	public void set_connected_jobs(ArrayList<CustService> _connected_jobs) {
		this._connected_jobs = _connected_jobs;
	}

	public ArrayList<Consumable> get_connected_consumables() {
		return _connected_consumables;
	}

	public void set_connected_consumables(ArrayList<Consumable> _connected_consumables) {
		this._connected_consumables = _connected_consumables;
	}

	public Consumable get_consumable() {
		return _consumable;
	}

	public void set_consumable(Consumable _consumable) {
		this._consumable = _consumable;
	}

	public int get_quantity() {
		return _quantity;
	}

	public void set_quantity(int _quantity) {
		this._quantity = _quantity;
	}

	public JSONObject toJSON() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("name",_name);
			jobj.put("responce",_result);
			JSONArray jresponces= new JSONArray();
			for(String ex:_results){
				jresponces.put(ex);
			}
			jobj.put("responces",jresponces);
			JSONArray jconnected_jobs= new JSONArray();
			for(CustService ex:_connected_jobs){
				jconnected_jobs.put(ex.get_jobid());
			}
			jobj.put("connected_jobs",jconnected_jobs);


			JSONArray jconnected_consumables= new JSONArray();
			for(Consumable ex:_connected_consumables){
				// Connected consumable ids are written as strings, while the chosen one below
				// keeps its id type.
				jconnected_consumables.put(String.valueOf(ex.get_id()));
			}
			jobj.put("connected_consumables",jconnected_consumables);
			// With no consumable the value is null, and JSONObject.put with null removes the key,
			// so "consumables" is left out.
			jobj.put("consumables",_consumable!=null? _consumable.get_id():null);
			jobj.put("quantity",_quantity);

			JSONArray jdoneJobs= new JSONArray();
			// Jobs are listed as done only for a DONE result; any other result writes an empty
			// array.
			if(_result.equals("DONE")){
				for(CustService ex:_connected_jobs){
					jdoneJobs.put(ex.get_jobid());
				}

			}
			jobj.put("jobs",jdoneJobs);

		} catch (JSONException e) {
		}
		return jobj;
	}

}
