/*
 * Spinner adapter that shows a list of strings in black text, both in the closed spinner and in
 * its drop-down. It reads count, items and labels straight from the list it was given, and uses
 * each position as the item id.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DaysSpinnerAdapter extends ArrayAdapter<String>{
	 
  private ArrayList<String> values;
  private Context context;
  
  /**
   * The same list goes to the superclass and into values, so both see later changes to it. The
   * resource must give a TextView, since both views are cast to one.
   */
  public DaysSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> names) {
    super(context, textViewResourceId, names);
    this.context = context;
    this.values = names;		
  }

  public int getCount(){
     return values.size();
  }

  public String getItem(int position){
     return values.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {               
    TextView tvView = (TextView) super.getView(position, convertView, parent);
	tvView.setTextColor(Color.BLACK);
    tvView.setText(values.get(position));
    return tvView;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {           
    TextView tvDropdownView = (TextView) super.getDropDownView(position, convertView, parent);
    tvDropdownView.setTextColor(Color.BLACK);
    tvDropdownView.setText(values.get(position));
    return tvDropdownView;
  }
  
  @Override
  public long getItemId(int position){
     return position;
  }  
  
}
