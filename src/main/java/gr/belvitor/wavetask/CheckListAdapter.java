/*
 * Draws one row per CheckPoint with its name, a result spinner and a consumables spinner, and
 * writes the user's choices into that CheckPoint as soon as they are made. Choosing a result
 * colors the row, stores the result unless the point defaults to FAILED, and shows or hides the
 * consumables spinner. Hiding the spinner also clears the point's consumable and quantity. Picking
 * a different consumable reports the point through the listener's onItemClick. Every call builds a
 * new row, so the CheckPoint objects hold all the state.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CheckListAdapter extends ArrayAdapter<CheckPoint> {
	private final Context context;
	private final ArrayList<CheckPoint> values;
	/**
	 * Receives onItemClick when a row's chosen consumable changes.
	 */
	CheckListAdapter.totalCountChanged listener;

	public interface totalCountChanged {
		void onCountChanged(int value);
		void onItemClick(CheckPoint point);
	}

	public CheckListAdapter(Context context, ArrayList<CheckPoint> values, totalCountChanged listener) {
		super(context, R.layout.task_item, values);
		this.context = context;
		this.values = values;
		this.listener = listener;

	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The recycled view passed in as rowView is ignored, so each row's listeners close over
		// this position's point.
		View listView = inflater.inflate(R.layout.check_point_item, parent, false);

		final TextView nametxt = (TextView) listView.findViewById(R.id.list_checkNametxt);
		final Spinner resultSpinner = (Spinner) listView.findViewById(R.id.list_resultspinner);
		final Spinner consumablesSpinner = (Spinner) listView.findViewById(R.id.list_consumablespinner);

		final CheckPoint checkPoint = values.get(position);

		nametxt.setText(checkPoint.get_name());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, checkPoint.get_results());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resultSpinner.setAdapter(adapter);
		// The stored result is preselected, or the default when the stored result is empty, and a
		// value that is not in the list selects index 0. E.g. results [CHECKED, DONE, FAILED] with
		// an empty result and default DONE select index 1.
		int pos = checkPoint.get_results().indexOf(checkPoint.get_result().equals("") ? checkPoint.get_default_res() : checkPoint.get_result());
		resultSpinner.setSelection(pos > -1 ? pos : 0);

		consumablesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				boolean modified = false;
				// Ids are compared, so only a real change calls onItemClick. This relies on the
				// result listener having set a consumable before this spinner gets its adapter.
				if (checkPoint.get_connected_consumables().get(i).get_id() != checkPoint.get_consumable().get_id())
					modified = true;
				checkPoint.set_consumable(checkPoint.get_connected_consumables().get(i));
				if (modified)
					listener.onItemClick(checkPoint);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		resultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				String res = checkPoint.get_results().get(i);
				// getChildAt(0) is the spinner's shown item. Results other than these three leave
				// the colors as they were.
				if (res.equals("CHECKED")) {
					nametxt.setTextColor(Color.GREEN);
					TextView txt = (TextView) adapterView.getChildAt(0);
					txt.setTextColor(Color.GREEN);
				} else if (res.equals("DONE")) {
					TextView txt = (TextView) adapterView.getChildAt(0);
					txt.setTextColor(Color.BLUE);
					nametxt.setTextColor(Color.BLUE);
				} else if (res.equals("FAILED")) {
					TextView txt = (TextView) adapterView.getChildAt(0);
					txt.setTextColor(Color.RED);
					nametxt.setTextColor(Color.RED);
				}
				// A point that defaults to FAILED can only be changed through a separate action
				if (!checkPoint.get_default_res().equals("FAILED") || res.equals("FAILED")) {
					checkPoint.set_result(res);
				} else {
					// Moving back to the default index fires this listener again with FAILED, and
					// that call stores FAILED.
					int pos = checkPoint.get_results().indexOf(checkPoint.get_default_res());
					resultSpinner.setSelection(pos > -1 ? pos : 0);
					Toast.makeText(context, context.getText(R.string.create_action), Toast.LENGTH_LONG).show();
				}
				// Consumables are offered only for results other than CHECKED, and only when any
				// are connected. A point with no consumable chosen yet starts at the first one with
				// quantity 1; a chosen one is kept with its quantity when the row is drawn again.
				if (checkPoint.get_connected_consumables().size() > 0 && !res.equals("CHECKED")) {
					ArrayList<String> cons = new ArrayList<>();
					for (Consumable cns : checkPoint.get_connected_consumables()) {
						cons.add(cns.get_name());
					}
					ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, cons);
					adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					consumablesSpinner.setAdapter(adapter1);
					// Setting the consumable before setSelection makes the id comparison equal,
					// so the selection does not call onItemClick.
					int chosen = checkPoint.get_connected_consumables().indexOf(checkPoint.get_consumable());
					if (chosen < 0) {
						checkPoint.set_consumable(checkPoint.get_connected_consumables().get(0));
						checkPoint.set_quantity(1);
					}
					consumablesSpinner.setSelection(chosen > -1 ? chosen : 0);
					consumablesSpinner.setVisibility(View.VISIBLE);
				}else {
					// The cleared consumable makes CheckPoint.toJSON leave out its "consumables"
					// key and write quantity 0.
					consumablesSpinner.setVisibility(View.GONE);
					checkPoint.set_quantity(0);
					checkPoint.set_consumable(null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		return listView;
	}// end getView

	@Override
	public CheckPoint getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
