/*
 * Shows one row per TripStep and wires each row's controls. getView binds the step at the given
 * position to four text views. It sets click listeners: the time opens a details dialog and the
 * title opens a map view of the stop. The menu button shows a popup whose items open that map view
 * or report a status through the callback given to the constructor. One list backs both the
 * ArrayAdapter and the direct lookups in getView and getItem.
 */
package gr.belvitor.wavetask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TripStepListViewAdapter extends ArrayAdapter<TripStep> {

    private final Context context;
    private SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm");
    private Location _loc = null;
    private itemActionSelected _action;

    private final ArrayList<TripStep> values;

    /**
     * The adapter calls this with action "STATUS" and parameter "CANCELED" or "DONE" from the
     * popup menu, leaving the actual update to the receiver.
     */
    public interface itemActionSelected {
        void actionSelected(TripStep selectedItem, String sAction, String sParam);
    }

    /**
     * caller is stored and used only when a cancel or done item is picked, so it must be non-null
     * if those items can be reached.
     */
    public TripStepListViewAdapter(Context context, ArrayList<TripStep> values, itemActionSelected caller) {
        super(context, R.layout.task_item, values);
        this.context = context;
        this.values = values;
        this._action = caller;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is not used, so nothing from an
        // earlier row carries over.
        final View rowView = inflater.inflate(R.layout.task_item, parent, false);

        TextView timeView = (TextView) rowView.findViewById(R.id.appTimetxt);
        TextView titleView = (TextView) rowView.findViewById(R.id.appTitletxt);
        TextView details1View = (TextView) rowView.findViewById(R.id.details1txt);
        TextView details2View = (TextView) rowView.findViewById(R.id.details2txt);
        ImageView menuView = (ImageView) rowView.findViewById(R.id.menuBtn);


        // Final so the listeners below capture this row's step.
        final TripStep tripStep = values.get(pos);

        timeView.setText(tripStep.getDepartureTime("HH:mm"));
        titleView.setText(tripStep.get_name());
        // Joins the label and the formatted stop time with a colon, e.g. "02h 15m" after it for
        // 135 minutes.
        details1View.setText(context.getResources().getString(R.string.stoptime) +":" +tripStep.get_formattedStopTime());
        details2View.setText(tripStep.get_comments());

        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(context);
                AlertDialog dialog = builder.create();
                dialog.setTitle(tripStep.get_name());
                // Uses a longer pattern than the row so the ETA's day and month show too.
                dialog.setMessage(context.getResources().getString(R.string.ETA) + ": " + tripStep.getDepartureTime("HH:mm dd/MM") + "\n" +
                        context.getResources().getString(R.string.stoptime) + ": " + tripStep.get_formattedStopTime() + "\n" +
                        context.getResources().getString(R.string.comments) + ": " + tripStep.get_comments()
                );

                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A latitude or longitude of exactly zero is taken to mean the step has no
                // position, so nothing opens.
                if(tripStep.get_lat() == 0.0 || tripStep.get_lon() == 0.0) return;
                // Locale.US forces a dot as decimal separator, keeping the comma between the two
                // values unambiguous: 1.5 and -2.25 give
                // "geo:1.50000,-2.25000?q=1.50000,-2.25000".
                String lat = String.format(Locale.US, "%.5f", tripStep.get_lat());
                String lon = String.format(Locale.US, "%.5f", tripStep.get_lon());
                String latlon = lat + "," + lon;
                String url =  "geo:" + latlon + "?q=" + latlon;

                Uri uri = Uri.parse(url); //android.net.Uri
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The intent is restricted to one maps package. If no activity there handles it,
                // startActivity throws ActivityNotFoundException.
                intent.setPackage("com.google.android.apps.maps");
                context.startActivity(intent);
            }
        });

        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the id, though this listener is set only on menuBtn.
                if(v.getId() == R.id.menuBtn){
                    final PopupMenu popup = new PopupMenu(context, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.tripstep_menu, popup.getMenu());
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Every branch ends in break and the method returns true, so each
                            // click counts as handled, unknown items too.
                            switch (item.getItemId()) {
                                case R.id.navigate:
                                    // Same no-position rule as the title click; break skips
                                    // opening the map.
                                    if(tripStep.get_lat() == 0.0 || tripStep.get_lon() == 0.0) break;
                                    String lat = String.format(Locale.US, "%.5f", tripStep.get_lat());
                                    String lon = String.format(Locale.US, "%.5f", tripStep.get_lon());
                                    String latlon = lat + "," + lon;
                                    String url =  "geo:" + latlon + "?q=" + latlon;

                                    Uri uri = Uri.parse(url); //android.net.Uri
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.setPackage("com.google.android.apps.maps");
                                    context.startActivity(intent);
                                    break;
                                case R.id.cancel:
                                    // Nothing is changed here; the callback gets the step and
                                    // applies the status itself.
                                    _action.actionSelected(tripStep, "STATUS", "CANCELED");
                                    break;
                                case R.id.done:
                                    _action.actionSelected(tripStep, "STATUS", "DONE");
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }
        });
        return rowView;
    }

    @Override
    public TripStep getItem(int pos) {
        return values.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }
}
