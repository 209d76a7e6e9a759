/*
 * List adapter that draws ListItem rows with a title, details and, in multi-select mode, a
 * read-only check box, and keeps selection on the items themselves. A row click updates the item's
 * flag, repaints that row grey or transparent, then reports the item to the itemEvent listener. In
 * single-select mode every item is cleared first and the list redrawn.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GeneralListViewAdapter extends ArrayAdapter<ListItem>{

	  private final Context context;
	  private final ArrayList<ListItem> values;
	  private final boolean multiselect;
	  itemEvent listener;
	  private SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm"); // 13:00 format
	  
	  public GeneralListViewAdapter(Context context, ArrayList<ListItem> names, boolean multiselect, itemEvent listener) {
	    super(context, R.layout.search_item, names);
	    this.context = context;
	    this.values = names;
	    this.multiselect = multiselect;
	    this.listener = listener;
	  }
	  
	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call and convertView is not reused, so each click
	    // listener below is bound to exactly this position and row.
	    final View rowView = inflater.inflate(R.layout.search_item, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.title);
	    TextView textView2 = (TextView) rowView.findViewById(R.id.details);
	    final CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkBox);
	    
	    final ListItem row = values.get(position);
	    textView.setText(row.get_title());
	    textView2.setText(row.get_details());
	    
	    if(multiselect){
        	// The check box only mirrors the selection; disabling it leaves the row's click
        	// listener as the one place that changes state.
        	checkbox.setEnabled(false);
	    	checkbox.setChecked(row.isSelected());
	    }else{
	    	checkbox.setVisibility(View.GONE);
	    }
	    
        if(row.isSelected()){
        	rowView.setBackgroundColor(context.getResources().getColor(R.color.lightgrey));
        }else{
        	rowView.setBackgroundColor(Color.TRANSPARENT);
        }
	    
        // listen for clicking
        rowView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  // Clearing everything before the toggle means a single-select click always ends with
        	  // the clicked item selected: if it was selected, it is set false here and toggled
        	  // back to true.
        	  if(!multiselect){	// If it is single select make all values to unselected
        		  for (ListItem el : values) el.set_selected(false);
        		  notifyDataSetChanged();
        	  }
        	  
              toggle(position);            
              checkbox.setChecked(values.get(position).isSelected());
              if(values.get(position).isSelected()){
              	rowView.setBackgroundColor(context.getResources().getColor(R.color.lightgrey));
              }else{
              	rowView.setBackgroundColor(Color.TRANSPARENT);
              }
              	
              // The listener receives the item after its flag has changed, so it can read the new
              // selection.
              listener.onItemClick(row);
          }
        });
        
	    return rowView;
	  }

	  public ListItem getItem(int position){
	    return values.get(position);
	  }
	  
	  public long getItemId(int position){
	    return position;
	  }
	  
	  private void toggle(int position) {
		    values.get(position).toggle() ;
	  }

	public interface itemEvent {
	    public void onCountChanged(int newCount);
	    public void onItemClick(ListItem item);
	}
	


}
