/*
 * Shows CheckTemplate names in a spinner, in both its closed view and its dropdown, with black
 * text. It reuses the TextView the superclass builds and replaces its text with the template name.
 * The size and items are read from the same list given to the superclass, so changes to that list
 * appear in both.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CheckTemplateSpinnerAdapter extends ArrayAdapter<CheckTemplate> {
	private Context context;
	private ArrayList<CheckTemplate> values;

	public CheckTemplateSpinnerAdapter(Context context, int textViewResourceId, ArrayList<CheckTemplate> values) {
		super(context, textViewResourceId, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public CheckTemplate getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// This is for the "passive" state of the spinner
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// textViewResourceId must be a layout whose root is a TextView, which the superclass
		// requires when no field id is given.
		TextView label = (TextView) super.getView(position, convertView, parent);
		label.setTextColor(Color.BLACK);
		label.setText(values.get(position).get_name());

		return label;
	}

	// And here is when the "chooser" is popped up
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView label = (TextView) super.getDropDownView(position, convertView, parent);
		label.setTextColor(Color.BLACK);
		label.setText(values.get(position).get_name());

		return label;
	}
}
