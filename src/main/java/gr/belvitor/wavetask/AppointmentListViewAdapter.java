/*
 * Renders appointments as list rows with a time or distance badge colored by type, the name, the
 * address and a comments line prefixed by the type's label. Each row wires three click targets:
 * the title runs a type-dependent action, the badge opens a client details dialog, and the menu
 * button opens a popup whose optional entries are switched on by the keys in the menu-item list.
 * Every action except navigation goes back to the caller through the itemActionSelected callback
 * as an appointment, an action string and an id string. Navigation starts a map view intent
 * directly. The view mode, menu keys and location set later only change rows drawn after the
 * change.
 */
package gr.belvitor.wavetask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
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

public class AppointmentListViewAdapter extends ArrayAdapter<Appointment> {
	private final Context context;
	private final ArrayList<Appointment> values;
	/**
	 * HH:mm gives a 24-hour time such as 14:05.
	 */
	private SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm");
	/**
	 * getView only tests for "DISTANCE"; any other value, including this default, shows the
	 * formatted appointment time.
	 */
	private String _viewMode = "TIME";
	/**
	 * The constructor fills this with all five keys, so every optional popup entry is shown unless
	 * the caller clears or replaces the list; keys are matched ignoring case.
	 */
	private ArrayList<String> _menuItems = new ArrayList<String>();

	private itemActionSelected _action;
	/**
	 * While this is null, distance mode shows "--" on every row.
	 */
	private Location _loc = null;

	/**
	 * The type colors are read once in the constructor and reused for every row.
	 */
	private int deliverColor =  0;
	private int serviceColor = 0;
	private int receiveColor = 0;
	private int checkColor = 0;
	private int tripColor = 0;
	

	/**
	 * action receives every row callback; the click handlers call it without a null test, so it
	 * must be set.
	 */
	public AppointmentListViewAdapter(Context context, String viewMode, ArrayList<Appointment> values, itemActionSelected action) {
		super(context, R.layout.task_item, values);
		this.context = context;
		this.values = values;
		this._viewMode = viewMode;
		this._action = action;
		this._menuItems.add("ECONOMICS");
		this._menuItems.add("SERVICES");
		this._menuItems.add("CHECKS");
		this._menuItems.add("TRIPS");
		this._menuItems.add("DELIVERY");
		this.deliverColor =  context.getResources().getColor(R.color.deliver);
		this.receiveColor = context.getResources().getColor(R.color.receive);
		this.serviceColor  = context.getResources().getColor(R.color.service);
		this.checkColor = context.getResources().getColor(R.color.check);
		this.tripColor= context.getResources().getColor(R.color.trip);
	}

	public void setViewMode(String value) {
		_viewMode = value;
	}
	/**
	 * Appends one key; a duplicate key does no harm, because a key can only make entries visible.
	 */
	public void set_menuItem(String _menuItem) {
		this._menuItems.add(_menuItem);
	}
	/**
	 * With no keys the popup loop makes nothing visible, so only entries that the menu resource
	 * does not hide appear.
	 */
	public void clear_menuItems() {
		this._menuItems.clear();
	}

	/**
	 * Keeps the passed list itself, so later changes to it, and later calls to set_menuItem or
	 * clear_menuItems, act on the caller's list.
	 */
	public void set_menuItems(ArrayList<String> _menuItems) {
		this._menuItems = _menuItems;
	}
	
	/**
	 * Only stores the location; rows already drawn keep their old distance text until they are
	 * drawn again.
	 */
	public void setLocation(Location loc){
		this._loc=loc;
	}
	
	/**
	 * action is one of the strings sent from getView; id is empty except for STATUS, where it is
	 * DONE or CANCELED.
	 */
	public interface itemActionSelected {
		void actionSelected(Appointment app, String action, String id);
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is never reused, so each row's listeners
		// always close over the appointment at this position.
		View rowView = inflater.inflate(R.layout.task_item, parent, false);
		TextView timeView = (TextView) rowView.findViewById(R.id.appTimetxt);
		TextView appTitletxt = (TextView) rowView.findViewById(R.id.appTitletxt);
		TextView details1 = (TextView) rowView.findViewById(R.id.details1txt);
		TextView details2 = (TextView) rowView.findViewById(R.id.details2txt);
		ImageView item_menu_btn = (ImageView) rowView.findViewById(R.id.menuBtn);
		
		final Appointment appointment = values.get(position);
		// A zero latitude or longitude counts as unknown, so that row shows "--" even when a
		// location is set.
		if (_viewMode .equals("DISTANCE")){
			if (_loc!=null && appointment.get_lat()!=0 && appointment.get_lon()!=0){
				// Utils.gpsDistance gets the longitude before the latitude. Its result is divided
				// by 1000 and printed with one decimal, so 2345 becomes 2.3. The default locale
				// may make the separator a comma.
				String dist=String.format("%.1f",Utils.gpsDistance(appointment.get_lon(), appointment.get_lat(), _loc.getLongitude(), _loc.getLatitude()) / 1000.0);
				timeView.setText(dist);//distance
			}else{
				timeView.setText("--");
			}
		}else{
			timeView.setText(simpleTime.format(appointment.get_appoint_time()));
		}
		
		// The type picks the badge color and the label before the comments. An unknown type gets
		// the receive color and a bare " - ".
		switch (appointment.get_type()) {
		case "DELIVER":
			timeView.setBackgroundColor(deliverColor);
			details2.setText(context.getResources().getString(R.string.deliver) + " - " + appointment.get_comments());
			break;
		case "RECEIVE":
			timeView.setBackgroundColor(receiveColor);
			details2.setText(context.getResources().getString(R.string.receive) + " - " + appointment.get_comments());
			break;

		case "CHECK":
			timeView.setBackgroundColor(checkColor);
			details2.setText(context.getResources().getString(R.string.check) + " - " + appointment.get_comments());
			break;
		case "SERVICE":
			timeView.setBackgroundColor(serviceColor);
			details2.setText(context.getResources().getString(R.string.service) + " - " + appointment.get_comments());
			break;
			
		case "TRIP":
			timeView.setBackgroundColor(tripColor);
			details2.setText(context.getResources().getString(R.string.trip) + " - " + appointment.get_comments());
			break;
		default:
			timeView.setBackgroundColor(receiveColor);
			details2.setText(" - ");
			break;
		}
		appTitletxt.setText(appointment.get_name());
		details1.setText(appointment.get_address());

		// DELIVER and unknown types do nothing here. Each other type sends the same action as its
		// popup entry: RECEIVE sends PRINT_DOC, CHECK sends CREATE_CHECK, SERVICE sends PRINT_SERV
		// and TRIP sends SHOW_TRIP.
		appTitletxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (appointment.get_type()) {
				case "DELIVER":
					break;
				case "RECEIVE":
					_action.actionSelected(appointment, "PRINT_DOC", "");
					break;

				case "CHECK":
					_action.actionSelected(appointment, "CREATE_CHECK", "");
					break;
				case "SERVICE":
					_action.actionSelected(appointment, "PRINT_SERV", "");
					break;
				case "TRIP":
					_action.actionSelected(appointment, "SHOW_TRIP", "");
					break;
				}
			}
		});
		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();

				alertDialog.setTitle(appointment.get_clientname());
				// Debt and points are printed with two decimals in the default locale, e.g. 12.5
				// becomes 12.50.
				alertDialog.setMessage(context.getResources().getString(R.string.infos) + "\n" + appointment.get_clientaddress() + "\n"
						+ appointment.get_clientcontacts() + "\n\n" + context.getResources().getString(R.string.comments) + "\n"
						+ appointment.get_comments() + "\n\n" + context.getResources().getString(R.string.debt) + ": "
						+ String.format("%.2f", appointment.get_clientdebt()) + "\n" + context.getResources().getString(R.string.points) + ": "
						+ String.format("%.2f", appointment.get_clientpoints()));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		});
		item_menu_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.menuBtn) {
					PopupMenu taskPopup = new PopupMenu(context, view);
					taskPopup.getMenuInflater().inflate(R.menu.task_menu, taskPopup.getMenu());
					// Each known key only makes its entries visible, and ECONOMICS shows two
					// entries. Unknown keys are skipped.
					for (String e : _menuItems) {
						if (e.equalsIgnoreCase("ECONOMICS")) {
							taskPopup.getMenu().findItem(R.id.print).setVisible(true);
							taskPopup.getMenu().findItem(R.id.receipt).setVisible(true);
						} else if (e.equalsIgnoreCase("SERVICES")) {
							taskPopup.getMenu().findItem(R.id.print_serv).setVisible(true);
						} else if (e.equalsIgnoreCase("CHECKS")) {
							taskPopup.getMenu().findItem(R.id.create_check).setVisible(true);
						}else if (e.equalsIgnoreCase("TRIPS")) {
							taskPopup.getMenu().findItem(R.id.trip).setVisible(true);
						}else if (e.equalsIgnoreCase("DELIVERY")) {
							taskPopup.getMenu().findItem(R.id.codes).setVisible(true);
						}

					}
					taskPopup.show();
					// The listener is attached after show(); it is only used when an entry is
					// chosen, so clicks still reach it.
					taskPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							switch (menuItem.getItemId()) {
							case R.id.navigate:
									String stringUri;
									// Only the latitude is tested. With a nonzero latitude both
									// coordinates are formatted with Locale.US so they keep a dot,
									// e.g. geo:37.98381,23.72754?q=37.98381,23.72754. Otherwise
									// the client address is URL-encoded into a geo:0,0 query.
									if (appointment.get_lat() != 0) {
										String latitude_longitude = String.format(Locale.US, "%.5f", appointment.get_lat()) + ","
												+ String.format(Locale.US, "%.5f", appointment.get_lon());
										 stringUri = "geo:" + latitude_longitude + "?q=" + latitude_longitude;
									} else {
										stringUri = "geo:0,0?q=" + Uri.encode(appointment.get_clientaddress());
									}
									Uri gmmIntentUri = Uri.parse(stringUri);
									Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
									// setPackage limits the intent to that one maps package.
									mapIntent.setPackage("com.google.android.apps.maps");
									context.startActivity(mapIntent);
								
								break;
							case R.id.phone:
								_action.actionSelected(appointment, "CALL_CLIENT", "");
								break;
							case R.id.done:
								_action.actionSelected(appointment, "STATUS", "DONE");
								break;
							case R.id.cancel:
								_action.actionSelected(appointment, "STATUS", "CANCELED");
								break;
							case R.id.print:
								_action.actionSelected(appointment, "PRINT_DOC", "");
								break;
							case R.id.receipt:
								_action.actionSelected(appointment, "PRINT_RECEIPT", "");
								break;
							case R.id.print_serv:
								_action.actionSelected(appointment, "PRINT_SERV", "");
								break;
							case R.id.send_to_end:
								_action.actionSelected(appointment, "SEND_TO_END", "");
								break;
							case R.id.create_check:
								_action.actionSelected(appointment, "CREATE_CHECK", "");
								break;
							case R.id.trip:
								_action.actionSelected(appointment, "SHOW_TRIP", "");
								break;
							case R.id.codes:
								_action.actionSelected(appointment, "SHOW_CODES", "");
								break;
							default:
								break;
							}
							// Returning true marks every click as handled, including ids not in
							// the switch.
							return true;
						}
					});// end OnMenuItemClickListener
				}
			}
		});
		return rowView;
	}// end getView

	@Override
	public Appointment getItem(int position) {
		return values.get(position);
	}

	/**
	 * The position doubles as the id, so an item's id changes when the list is reordered.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
}
