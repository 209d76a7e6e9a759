/*
 * Adapts a map of group names to CustService lists for an ExpandableListView. Each group row shows
 * its key in bold; each child row shows the service name, its price to two decimals with its unit,
 * and a disabled checkbox and highlight that mirror the service's selected flag. Tapping a child
 * row toggles that flag on the CustService object itself, so a caller holding the same map sees
 * the change. After each tap the listener gets the new total of selected services across all
 * groups, then the tapped service. Positions are turned into keys through keySet().toArray() on
 * every call, which relies on the map's iteration order staying fixed while it is unchanged.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ServicesExpandableListViewAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * The constructor stores the caller's map reference; the selection state lives on its
     * CustService entries.
     */
    private final HashMap<String, ArrayList<CustService>> values;
    itemEvent listener;

    // Member variables
    private SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm");

    public ServicesExpandableListViewAdapter(Context context, HashMap<String, ArrayList<CustService>> values, itemEvent listener) {
        this.context = context;
        this.values = values;
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return values.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The group position indexes the key array, and the key gives that group's list of
        // services.
        return values.get(values.keySet().toArray()[groupPosition]).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return values.keySet().toArray()[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return values.get(values.keySet().toArray()[groupPosition]).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one id, e.g. group 2, child 5 gives 20005; ids stay distinct
        // while each group has fewer than 10000 children.
        return groupPosition * 10000 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String group = (String) getGroup(groupPosition);
        // Group rows reuse convertView when the list offers one.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.listTitle);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(group);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new child row is inflated on each call, so the click listener below captures this
        // row's own views.
        View rowView = inflater.inflate(R.layout.product_item, parent, false);

        TextView title = (TextView) rowView.findViewById(R.id.productTitle);
        TextView services = (TextView) rowView.findViewById(R.id.productServices);
        final CheckBox checked = (CheckBox) rowView.findViewById(R.id.checkBox);
        // The checkbox only displays state; selection changes go through the row's click listener.
        checked.setEnabled(false);

        final CustService child = values.get(values.keySet().toArray()[groupPosition]).get(childPosition);
        title.setText(child.get_name());
        // The price is parsed as a double and formatted in the default locale, e.g. 7.5 with unit
        // hour shows 7.50/hour.
        services.setText(String.format("%.2f", Double.valueOf(child.get_unitprice())) + "/" + child.get_unitname());
        checked.setChecked(child.isSelected());
        if (child.isSelected()) {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.background_highlight));
        } else {
            rowView.setBackgroundColor(Color.TRANSPARENT);
        }
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After toggling, the checkbox is set from the stored flag so the view matches the
                // data.
                toggle(groupPosition, childPosition);
                checked.setChecked(values.get(values.keySet().toArray()[groupPosition]).get(childPosition).isSelected());
                if (listener != null) {
                    // The total is recounted over every group on each tap, e.g. one selected in
                    // one group and two in another gives 3.
                    int total = 0;
                    for (int i = 0; i < values.size(); i++) {
                        for (CustService p : values.get(values.keySet().toArray()[i])) {
                            if (p.isSelected()) total++;
                        }
                    }
                    // The count is reported before the tapped item.
                    listener.onCountChanged(total);
                    listener.onItemClick(values.get(values.keySet().toArray()[groupPosition]).get(childPosition));
                }
                // The highlight is updated after the toggle, using the same rule that getChildView
                // applies when the row is drawn.
                if (values.get(values.keySet().toArray()[groupPosition]).get(childPosition).isSelected()) {
                    rowView.setBackgroundColor(context.getResources().getColor(R.color.background_highlight));
                } else {
                    rowView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });

        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The list's own child selection is turned off; taps are handled by the row's click
        // listener instead.
        return false;
    }

    private void toggle(int groupPosition, int childPosition) {
        values.get(values.keySet().toArray()[groupPosition]).get(childPosition).toggle();
    }

    /**
     * This is the callback contract the owner of the adapter implements to learn about taps and
     * the running selected count.
     */
    public interface itemEvent {
        void onItemClick(CustService p);

        void onCountChanged(int count);
    }

}
