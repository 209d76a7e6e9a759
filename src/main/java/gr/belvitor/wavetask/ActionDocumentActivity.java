/*
 * Records a service action for a product: onCreate loads customer info, services, consumables and
 * employees from the local database, then lets the user pick services in a grouped expandable
 * list, view the summed consumables, tick a team and take photos. A minute timer fills the
 * duration field, counting from the moment the screen was created. The print button either
 * connects a Bluetooth printer, when printing is enabled and the printer is not yet available, or
 * builds an Action. The Action is queued with one IMAGE packet per photo and one ACTION packet in
 * the database, and the configured number of copies is printed on a background thread before the
 * screen closes. mHandler writes connection state into printerAvailable, which both the button
 * label and that print thread read.
 */
package gr.belvitor.wavetask;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionDocumentActivity extends AppCompatActivity {

	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult use to tell answers
	 * apart.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 2;
	private static final int REQUEST_GET_CONSUMABLES = 3;
	private static final int REQUEST_PHOTO_CAMERA = 0;
	private static final int REQUEST_PHOTO_LIBRARY = 1;
	private Button cancelBtn;
	private Button printBtn;
	private Button photosStartBtn;
	private Button photosEndBtn;
	private ImageButton employeeBtn;
	private ImageButton list_ChangeBtn;

	private Button calcBtn;
	private ExpandableListView productlst;
	private EditText productCodetxt;
	private EditText productAliastxt;
	private EditText clientNametxt;
	private EditText comments;
	private EditText durationtxt;
	private Spinner productTypeSpn;
	/**
	 * The activity itself, used as the Context inside anonymous listeners and cast to Activity for
	 * permission requests.
	 */
	Context _ctx = this;
	private ListView consumableslst;
	private ServicesExpandableListViewAdapter productListAdapter;
	private ConsumablesListAdapter consumablesListAdapter;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the print services
	private BluetoothService mService = null;
	/**
	 * Volatile because the print thread in buildActionPacket polls it while mHandler sets it on
	 * the main thread.
	 */
	private volatile boolean printerAvailable = false;
	private boolean printerSupport = false;
	/**
	 * Number of printed copies, read from preferences in onCreate; 2 when the preference is
	 * missing or empty.
	 */
	private int printerCopies = 2;
	/**
	 * Wall-clock milliseconds taken in onCreate; it becomes the action's date and the base of the
	 * elapsed-minutes timer.
	 */
	private long startTime = 0;
	private CustomerInfo customer = null;
	private Employee currentEmpl = null;
	private ArrayList<Employee> employees = new ArrayList<> ();
	/**
	 * Which list is on screen, "SERVICES" or "CONSUMABLES"; list_ChangeBtn flips it.
	 */
	private String listType = "SERVICES";
	/**
	 * Photo slot the next picture fills: 0 from the start button, 1 from the end button, and a
	 * negative value means append.
	 */
	private int selectedPhotoIdx = -1;
	/**
	 * Services keyed by their group label; built in onCreate, rebuilt by the type spinner, and
	 * scanned by buildActionPacket for selected services.
	 */
	HashMap<String, ArrayList<CustService>> servicesGroups = new HashMap<>();
	/**
	 * Static lists reachable through the class; the type spinner replaces services with the chosen
	 * type's list.
	 */
	public static ArrayList<CustService> services;
	public static ArrayList<ProductType> productTypes;
	public static ArrayList<Consumable> consumables;
	/**
	 * Paths of saved photos; its size picks DONE or PENDING and drives which photo buttons are
	 * enabled.
	 */
	public ArrayList<String> imgpaths = new ArrayList<>();
	private DBAdapter _db;
	private SharedPreferences appPrefs;
	private String urlText = "";
	private String docSeries = "";
	private String docComments = "";
	/**
	 * Selected-service count last reported by the list adapter; mHandler uses it to label the
	 * print button once connected.
	 */
	int summaryCount = 0;
	private String clientid = "";
	private String client_code = "";
	private String typeid = "";
	private String productid = "";
	private String apmntid = "";
	private String printerMAC;
	/**
	 * Service ids from the "services" extra; services with these ids are moved into the to-do
	 * group.
	 */
	private ArrayList<String> appmentservices = new ArrayList<>();
	private int countProds = 0;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private boolean isServiceOnProduct = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actions);
		appPrefs = this.getSharedPreferences("appPreferences", MODE_PRIVATE);
		printerSupport = appPrefs.getBoolean("PrinterSupportPref", false);
		String copies = appPrefs.getString("PrinterCopiesPref", "2");
		if(!copies.isEmpty()){
			printerCopies = Integer.parseInt(copies);
		}
		urlText = appPrefs.getString("ServerUrlPref", "https://server.example");
		docSeries = appPrefs.getString("DocumentSeriesPref", "");
		// Get local Bluetooth adapter
		if(printerSupport) {
			// Bluetooth is only looked up when printer support is on; a device without an adapter
			// closes the screen at once.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
				finish();
			}
		}
		isServiceOnProduct = getIntent().getBooleanExtra("isServiceOnProduct", true);
		typeid = getIntent().getStringExtra("product_typeid");
		productid = getIntent().getStringExtra("product_id");
		clientid = getIntent().getStringExtra("client_id");
		client_code = getIntent().getStringExtra("client_code");
		apmntid = getIntent().getStringExtra("appointment_id");
		String team = getIntent().getStringExtra("team");

		// The "services" extra is a JSON object holding a "services" array of strings, e.g.
		// {"services":["12","40"]} gives ["12","40"]; malformed JSON falls back to an empty array.
		String[] appointmentservs = {};
		String jsonservs = getIntent().getStringExtra("services");
		if(jsonservs != null) {
			try {
				JSONArray jsonArray = new JSONObject(jsonservs).getJSONArray("services");
				appointmentservs = new String[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					String item = jsonArray.getString(i);
					appointmentservs[i] = item;
				}
			} catch (JSONException e) {
				appointmentservs = new String[]{};
			}
		}
		appmentservices = new ArrayList<> (Arrays.asList(appointmentservs));
		startTime = System.currentTimeMillis();
		// Initialize the DBAdapter
		_db = new DBAdapter(this, false);
		// Everything is read in one open/close; an existing product loads only its type's
		// services, a new product loads all services.
		_db.open();
		customer = _db.getCustomerInfo();
		currentEmpl = _db.getEmployee(getIntent().getStringExtra("empPIN"));
		services = _db.getServices(isServiceOnProduct?"WHERE product_typeid=" + DatabaseUtils.sqlEscapeString(String.valueOf(typeid)):"WHERE 1=1");
		productTypes = _db.getProductTypes();
		consumables = _db.getConsumables("WHERE 1=1", true);
		employees = _db.getEmployees();
		_db.close();
		// If services, consumables or customer info is missing, a toast asks for a data update and
		// the screen closes before any view is set up.
		if(services == null || consumables == null || customer == null){
			Toast.makeText(this, getText(R.string.update_data_comment), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		printerMAC = appPrefs.getString("PrinterMACPref", "");

		productAliastxt = (EditText) findViewById(R.id.productAlias);
		productCodetxt = (EditText) findViewById(R.id.productCode);

		durationtxt = (EditText) findViewById(R.id.durationtxt);
		comments = (EditText) findViewById(R.id.comments);
		productTypeSpn = (Spinner) findViewById(R.id.producttype_spnr);
		productlst = (ExpandableListView) findViewById(R.id.productlst);

		consumableslst = (ListView) findViewById(R.id.consumableslst);

		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		printBtn = (Button) findViewById(R.id.printBtn);
		photosStartBtn = (Button)findViewById(R.id.photoStartBtn);
		photosEndBtn = (Button)findViewById(R.id.photoEndBtn);
		list_ChangeBtn = (ImageButton)findViewById(R.id.list_ChangeBtn);

		list_ChangeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going to consumables recomputes every total from scratch: all quantities are
				// zeroed, then each selected service's consumables with a quantity above zero are
				// added to the consumable with the same id. Two selected services each using 2 of
				// consumable 7 give it 4.
				if(listType.equals("SERVICES")){
					listType = "CONSUMABLES";
					list_ChangeBtn.setImageResource(R.drawable.ic_001_box);
					//gather consumables
					for(Consumable cons: consumables){
						cons.set_quantity(0);
					}
					for(CustService srv:services){
						if(srv.isSelected()){
							for(Consumable cons:srv.get_consumables()){
								if(cons.get_quantity() > 0){
									for(Consumable cons1:consumables){
										if(cons1.get_id() == cons.get_id()){
											cons1.add_quantity(cons.get_quantity());
										}
									}
								}
							}
						}
					}
					productlst.setVisibility(View.GONE);
					consumableslst.setVisibility(View.VISIBLE);
					consumablesListAdapter.notifyDataSetChanged();
				}else{
					listType = "SERVICES";
					list_ChangeBtn.setImageResource(R.drawable.ic_002_technical_support);
					consumableslst.setVisibility(View.GONE);
					productlst.setVisibility(View.VISIBLE);
				}
			}
		});
		employeeBtn = (ImageButton) findViewById(R.id.employeesBtn);
		employeeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tick in the dialog writes straight into that Employee's selected flag, so
				// OK only has to close the dialog; the whole employees list later goes to the
				// action as its team.
				if(employees != null && employees.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);
					builder.setTitle(_ctx.getString(R.string.team));
					// add a list
					String[] emplnames = new String[employees.size()];
					boolean[] tmpCheckedItems = new boolean[employees.size()];
					for (int i = 0; i < employees.size(); i++) {
						emplnames[i] = employees.get(i).get_name();
						tmpCheckedItems[i] = employees.get(i).is_selected();
					}
					builder.setMultiChoiceItems(emplnames, tmpCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							employees.get(which).set_selected(isChecked);
						}
					});
					builder.setCancelable(false);
					// add OK button
					builder.setPositiveButton("OK", (dialog, which) -> {
					});
					// create and show the alert dialog
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
		// Stays disabled until the adapter reports at least one selected service.
		printBtn.setEnabled(false);

		// A new product takes the first product type's id, the one the type spinner starts on, so
		// productTypes must hold at least one entry then. An existing product keeps its own type.
		if(!isServiceOnProduct) typeid = String.valueOf(productTypes.get(0).get_id());

		if(services != null){
			// Grouping rules: a service named in the appointment gets the to-do group. With a type
			// id the service's group is used, otherwise its type name. "UNGROUPED" becomes the
			// localized label in upper case and is also written back onto the service.
			for(CustService service:services){
				if(appmentservices.indexOf(service.get_serviceid()) > -1){
					service.set_group(getResources().getString(R.string.todo));
				}
				String group = "";
				if(!typeid.isEmpty()) {
					group = service.get_group();
				}else{
					group = service.get_typename();
				}
				if(group.equals("UNGROUPED")){
					group = getString(R.string.ungrouped).toUpperCase();
					service.set_group(group);
				}
				if(servicesGroups.get(group) == null){
					servicesGroups.put(group, new ArrayList<>());
				}
				servicesGroups.get(group).add(service);
			}
			productListAdapter = new ServicesExpandableListViewAdapter(this, servicesGroups, new ServicesExpandableListViewAdapter.itemEvent() {
				// With printing on and no printer yet, the label asks to connect. Otherwise it
				// reads the actions label with the count and, on a second line, done once more
				// than one photo exists, else pending. A summary of 3 with 2 photos gives
				// "<actions> (3)" then the done text; a summary of 0 disables the button.
				@Override
				public void onCountChanged(int summary) {
					summaryCount = summary;
					if (summary > 0) {
						printBtn.setEnabled(true);
						if (!printerAvailable && printerSupport) {
							printBtn.setText(getString(R.string.connect_printer));
						} else {
							String button_text = getString(R.string.actions) + " (" + String.valueOf(summary) + ")\n";
							button_text += imgpaths.size() > 1 ? getString(R.string.isdone) : getString(R.string.ispending);
							printBtn.setText(button_text);
						}
					} else {
						printBtn.setEnabled(false);
						printBtn.setText(getString(R.string.add_service));
					}
				}
				// Opens the consumable editor for a service. A service not edited yet gets the
				// full consumable list with quantities preset from that service's database
				// defaults; an edited one sends its own list back. The answer returns to
				// onActivityResult under REQUEST_GET_CONSUMABLES.
				@Override
				public void onItemClick(CustService service) {
					if(service != null){
						Intent i = new Intent(_ctx, ConsumableSelectActivity.class);
						ArrayList<Consumable> selectableConsumables = new ArrayList<>();
						ArrayList<Consumable> preselectedConsumables = new ArrayList<>();
						if(service.get_consumables().size() == 0){
							_db.open();
							preselectedConsumables = _db.getConsumables("WHERE product_serviceid = " + DatabaseUtils.sqlEscapeString(String.valueOf(service.get_serviceid())), false);
							selectableConsumables = _db.getConsumables("WHERE 1=1", true);
							_db.close();
							if(preselectedConsumables != null) {
								for (Consumable consumable : selectableConsumables) {
									for (Consumable prc : preselectedConsumables) {
										if (consumable.get_id() == prc.get_id()) {
											consumable.set_quantity(prc.get_quantity());
										}
									}
								}
							}
						}else {
							selectableConsumables = service.get_consumables();
						}
						i.putExtra("SERVICEID", service.get_serviceid());
						i.putExtra("CONSUMABLES", selectableConsumables);
						startActivityForResult(i, REQUEST_GET_CONSUMABLES);
					}
				}
			});
			productlst.setAdapter(productListAdapter);
		}
		if(consumables != null) {
			// Both callbacks are empty, so changes in this list only live in the consumables
			// objects themselves.
			consumablesListAdapter = new ConsumablesListAdapter(this, consumables, new ConsumablesListAdapter.totalCountChanged() {
				@Override
				public void onCountChanged(float total) {

				}

				@Override
				public void onItemClick(Consumable consumable) {

				}
			});
			consumableslst.setAdapter(consumablesListAdapter);
		}
		if(!isServiceOnProduct){
			productTypeSpn.setVisibility(View.VISIBLE);
			// Product code is "V", the type id zero-padded to five digits, "_" and the client
			// code; type 42 and client code C7 give "V00042_C7". Integer.valueOf needs a numeric
			// typeid.
			productCodetxt.setText("V" + String.format(Locale.getDefault(),"%05d", Integer.valueOf(typeid)) + "_" + client_code);
			productCodetxt.setEnabled(true);
			productAliastxt.setText(getIntent().getStringExtra("client_name"));
			// set up the product type spinner
			ProductTypeSpinnerAdapter adapter = new ProductTypeSpinnerAdapter(_ctx, android.R.layout.simple_spinner_dropdown_item, productTypes);
			productTypeSpn.setAdapter(adapter);
			productTypeSpn.setSelection(0);
			// Choosing a type remakes the code, reloads that type's services and rebuilds the groups
			// with the same rules as onCreate.
			productTypeSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner position indexes productTypes directly, since the adapter is
					// built on that same list.
					ProductType prodtype = productTypes.get(position);
					typeid = String.valueOf(prodtype.get_id());
					productCodetxt.setText("V" + String.format(Locale.getDefault(),"%05d", Integer.valueOf(typeid)) + "_" + client_code);
					_db.open();
					ActionDocumentActivity.services = _db.getServices("WHERE product_typeid=" + DatabaseUtils.sqlEscapeString(String.valueOf(typeid)));
					_db.close();
					// Clearing first drops the previous type's services before the new list is
					// grouped.
					servicesGroups.clear();
					for(CustService service:ActionDocumentActivity.services){
						if(appmentservices.indexOf(service.get_serviceid()) > -1){
							service.set_group(getResources().getString(R.string.todo));
						}
						String group = "";
						if(!typeid.isEmpty()) {
							group = service.get_group();
						}else{
							group = service.get_typename();
						}
						if(group.equals("UNGROUPED")){
							group = getString(R.string.ungrouped).toUpperCase();
							service.set_group(group);
						}
						servicesGroups.computeIfAbsent(group, k -> new ArrayList<>());
						servicesGroups.get(group).add(service);
						productListAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

		}else{
			// An existing product shows its code and alias from the intent, and its type cannot be
			// changed.
			productTypeSpn.setVisibility(View.GONE);
			productCodetxt.setVisibility(View.VISIBLE);
			productAliastxt.setText(getIntent().getStringExtra("product_alias"));
			productCodetxt.setText(isServiceOnProduct?getIntent().getStringExtra("product_code"):getIntent().getStringExtra("client_code"));
		}

		// Only the start photo can be taken until at least one photo exists.
		photosStartBtn.setEnabled(true);
		photosEndBtn.setEnabled(false);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		printBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The timer stops first so the duration field is not rewritten while the action is
				// read; it starts again only on the next onResume.
				stoptimertask();
				printDocument();
			}
		});

		photosStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedPhotoIdx = 0;
				selectImage();
			}
		});

		photosEndBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedPhotoIdx = 1;
				selectImage();
			}
		});

	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Connects once on start when an adapter was found, Bluetooth is on and the stored MAC is
		// a valid address; printDocument can retry later.
		if(mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				// Initialize the print service and connect only once
				if (mService == null) {
					mService = new BluetoothService(this, mHandler);
					// Attempt to connect to the device
					if (BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
						BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printerMAC);
						mService.connect(device);
					}
				}
			}
		}
		//check camera permission
		PermissionChecker permChecker = new PermissionChecker(this);
		// Runs on every onStart. Each of the three not-granted paths asks again; once granted and
		// with no photo yet, the chooser opens for the start slot.
		permChecker.checkPermission(this, Manifest.permission.CAMERA, new PermissionChecker.PermissionAskListener() {
			@Override
			public void onNeedPermission() {
				ActivityCompat.requestPermissions((Activity)_ctx, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
			}

			@Override
			public void onPermissionPreviouslyDenied() {
				ActivityCompat.requestPermissions((Activity)_ctx, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
			}

			@Override
			public void onPermissionPreviouslyDeniedWithNeverAskAgain() {
				ActivityCompat.requestPermissions((Activity)_ctx, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
			}

			@Override
			public void onPermissionGranted() {
				if(imgpaths.size() == 0) {
					selectedPhotoIdx = 0;
					selectImage();
				}
			}
		});

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer and the Bluetooth service so neither outlives the screen.
		stoptimertask();
		// Stop the Bluetooth print services
		if (mService != null)
			mService.stop();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The timer runs only while the screen is in front: started here, stopped in onPause.
		startTimer();
	}

	@Override
	protected void onPause() {
		stoptimertask();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled, so a cancelled camera or editor leaves photos and
		// consumables unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PHOTO_CAMERA) {
				// The camera wrote its picture to temp.jpg in this folder (see selectImage); the
				// listing finds that file, and without it the folder itself is left as the decode
				// target.
				File myDir = new File(Environment.getExternalStorageDirectory() + "/wavebackup/");
				File temp = myDir;
				for (File f : myDir.listFiles()) {
					if (f.getName().equals("temp.jpg")) {
						temp = f;
						break;
					}
				}
				String destfl = "";
				try {
					Bitmap bm;
					BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
					// The picture is scaled so its longer side is 1024, the temp file is deleted,
					// and the result is written as JPEG at quality 85 under photos/ with the
					// current milliseconds as its name.
					bm = BitmapFactory.decodeFile(temp.getAbsolutePath(), btmapOptions);
					bm = getResizedBitmap(bm, 1024);
					BitMapToString(bm);
					temp.delete();

					String thePath = "";
					thePath = Environment.getExternalStorageDirectory() + "/wavebackup/photos/";
					File fldr = new File(thePath);
					if(!fldr.exists()){
						fldr.mkdir();
					}
					destfl = String.valueOf(System.currentTimeMillis()) + ".jpg";
					File file = new File(thePath, destfl);
					// Slot rules: a negative slot appends; a slot past the end is reached by
					// adding this path until the list covers it; an existing slot is replaced. An
					// empty list with slot 0 adds one entry, a one-entry list with slot 1 adds a
					// second, and an empty list with slot 1 adds the same path twice.
					if(selectedPhotoIdx < 0) {
						imgpaths.add(thePath + destfl);
					}else{
						if(imgpaths.size() < selectedPhotoIdx + 1){
							for(int i = imgpaths.size() - 1; i < selectedPhotoIdx; i++) {
								imgpaths.add(thePath + destfl);
							}
						}else {
							imgpaths.set(selectedPhotoIdx, thePath + destfl);
						}
					}
					try {
						OutputStream fOut = new FileOutputStream(file);
						bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						if(imgpaths.size() >= 3) {
							photosStartBtn.setEnabled(false);
							photosEndBtn.setEnabled(false);
						}
						if(imgpaths.size() >= 1) {
							photosEndBtn.setEnabled(true);
							// The print label keeps its first line and swaps the second for done
							// once two or more photos exist, else pending; a label without a line
							// break is left alone.
							String button_text = printBtn.getText().toString();
							int pos = button_text.indexOf("\n");
							if(pos > -1){
								button_text = button_text.substring(0, pos) + "\n";
								button_text += imgpaths.size() > 1?getString(R.string.isdone):getString(R.string.ispending);
								printBtn.setText(button_text);
							}
						}
						fOut.flush();
						fOut.close();

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}catch (Exception ex){
					ex.printStackTrace();
				}

			} else if (requestCode == REQUEST_PHOTO_LIBRARY) {
				// Each row's file path comes from the MediaStore DATA column and is decoded,
				// scaled and saved like a camera photo; rows stop once they run out or imgpaths
				// holds more than three entries.
				Uri selectedImage = data.getData();
				String[] filePath = {MediaStore.Images.Media.DATA};
				Cursor c = getContentResolver().query(
						selectedImage, filePath, null, null, null);
				if (c.moveToFirst()) {
					do {
						int columnIndex = c.getColumnIndex(filePath[0]);
						String picturePath = c.getString(columnIndex);
						Bitmap bitmap;
						bitmap = BitmapFactory.decodeFile(picturePath);
						// a picture that can't be decoded is skipped
						if (bitmap == null) continue;
						bitmap = getResizedBitmap(bitmap, 1024);
						String destfl = "";

						String thePath = "";
						thePath = Environment.getExternalStorageDirectory() + "/wavebackup/photos/";
						File fldr = new File(thePath);
						if (!fldr.exists()) {
							fldr.mkdir();
						}
						destfl = String.valueOf(System.currentTimeMillis()) + ".jpg";
						File file = new File(thePath, destfl);
						if (selectedPhotoIdx < 0) {
							imgpaths.add(thePath + destfl);
						} else {
							if (imgpaths.size() < selectedPhotoIdx + 1) {
								for (int i = imgpaths.size() - 1; i < selectedPhotoIdx; i++) {
									imgpaths.add(thePath + destfl);
								}
							} else {
								imgpaths.set(selectedPhotoIdx, thePath + destfl);
							}
						}
						try {
							OutputStream fOut = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
							if (imgpaths.size() >= 3) {
								photosStartBtn.setEnabled(false);
								photosEndBtn.setEnabled(false);
							}
							if(imgpaths.size() >= 1) {
								photosEndBtn.setEnabled(true);
								String button_text = printBtn.getText().toString();
								int pos = button_text.indexOf("\n");
								if(pos > -1){
									button_text = button_text.substring(0, pos) + "\n";
									button_text += imgpaths.size() > 1?getString(R.string.isdone):getString(R.string.ispending);
									printBtn.setText(button_text);
								}
							}
							fOut.flush();
							fOut.close();

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (c.moveToNext() && imgpaths.size() <= 3);
				}

				if (imgpaths.size() >= 3) {
					photosStartBtn.setEnabled(false);
					photosEndBtn.setEnabled(false);
				}
				if (imgpaths.size() >= 1) {
					photosEndBtn.setEnabled(true);
				}
				c.close();
			}else if(requestCode == REQUEST_CAMERA_PERMISSION || requestCode == REQUEST_GET_CONSUMABLES){
				// The edited consumable list replaces the consumables of every service whose id
				// matches the returned SERVICEID.
				String serviceid = data.getStringExtra("SERVICEID");
				ArrayList<Consumable> selectedConsumables = (ArrayList<Consumable>)data.getSerializableExtra("CONSUMABLES");
				for(CustService service:services){
					if(service.get_serviceid().equals(serviceid)){
						service.set_consumables(selectedConsumables);
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_CAMERA_PERMISSION: {
				// A grant opens the photo chooser for the start slot; a refusal only shows a
				// toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					selectedPhotoIdx = 0;
					selectImage();
				}
				else {
					Toast.makeText(this, "Permission Camera Denied", Toast.LENGTH_SHORT).show();
				}

			}

		}
	}

	/**
	 * With printer support, a press while the printer is not yet available only connects, and the
	 * button label shows that state. A later press builds, queues and prints the action, then
	 * closes the screen; with printing on, the printing thread closes it after the last copy.
	 */
	private void printDocument(){
		//connect printer if necessary
		if(!printerAvailable && printerSupport){
			// The connection result arrives later through mHandler, which sets printerAvailable
			// and relabels the button; this press prints nothing.
			if(mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isEnabled()) {
					// Initialize the print services
					if (mService == null) {
						mService = new BluetoothService(this, mHandler);
					}
					// Attempt to connect to the device
					if (mService != null && BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
						BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(printerMAC);
						mService.connect(device);
					}
				}
			}
		}else{ //print
			// The button is disabled before building so a second press cannot queue the action
			// twice; without printing the screen closes right away.
			try {
				printBtn.setEnabled(false);
				buildActionPacket();
				if(!printerSupport) finish();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills an Action from the screen state and queues it with its photos as HTTP packets in the
	 * database before any printing. Every selected service in every group is taken and marked DONE
	 * when more than one photo exists, otherwise PENDING. The database is closed as soon as the
	 * print thread starts, not after printing.
	 */
	private void buildActionPacket() throws JSONException, ParseException {
		_db.open();
		Action actionObj = new Action();
		actionObj.set_date(new Date(startTime));
		actionObj.set_ServiceOnProduct(isServiceOnProduct);
		actionObj.set_customerid(customer.get_id());
		// currentEmpl was looked up by the PIN extra in onCreate and must exist here.
		actionObj.set_emplid(currentEmpl.get_id());
		actionObj.set_clientid(clientid);
		actionObj.set_typeid(typeid);
		actionObj.set_productcode(productCodetxt.getText().toString());
		if(isServiceOnProduct) {
			actionObj.set_prodid(productid);
			actionObj.set_code(productCodetxt.getText().toString());
			actionObj.set_productalias(productAliastxt.getText().toString());
		}else{
			actionObj.set_productalias(productCodetxt.getText().toString());
		}
		actionObj.set_comments(comments.getText().toString());
		actionObj.set_series(docSeries);
		actionObj.set_team(employees);
		// An empty field counts as 0 minutes; any other text is parsed as a double, and the timer
		// writes whole minutes.
		actionObj.set_duration(durationtxt.getText().toString().isEmpty()?0:Double.parseDouble(durationtxt.getText().toString()));
		// Coordinates are only set when MainActivity holds a last location.
		if(MainActivity.LastLoc !=null) {
			actionObj.set_lat(MainActivity.LastLoc.getLatitude());
			actionObj.set_lon(MainActivity.LastLoc.getLongitude());
		}
		ArrayList<CustService> srvs = new ArrayList<> ();
		// Groups are visited in the key order of the HashMap, so the service order in the action
		// follows that order.
		for(int i = 0; i < servicesGroups.size(); i++){
			for(CustService service:servicesGroups.get(servicesGroups.keySet().toArray()[i])){
				if(service.isSelected()){
					service.set_status(imgpaths.size() > 1?"DONE":"PENDING");
					srvs.add(service);
				}
			}
		}
		actionObj.set_services(srvs);
		ArrayList<String> images = new ArrayList<> ();
		for(String img:imgpaths){
			// The action lists each photo under the customer's code, e.g.
			// <external>/wavebackup/photos/123.jpg becomes <code>/imgs/123.jpg, while the packet
			// keeps the local path to upload the file.
			images.add(img.replace(Environment.getExternalStorageDirectory() + "/wavebackup/photos/", customer.get_code() + "/imgs/"));
			Packet packet = new Packet();
			packet.set_url(urlText + "/services/?q=updimg&_code=" + customer.get_code());
			packet.set_packet(img);
			packet.set_type("IMAGE");
			_db.insertHttpPacket(packet);
		}
		actionObj.set_images(images);
		Packet packet = new Packet();
		// The ACTION packet is queued after all IMAGE packets for this action.
		packet.set_url(urlText + "/services/?q=actionedit");
		packet.set_packet(actionObj.toJSON().toString());
		packet.set_type("ACTION");
		_db.insertHttpPacket(packet);
		if(printerSupport) {
			// Copies are printed on a thread of their own, so the screen stays responsive and
			// mHandler can set the flag meanwhile; the screen closes after the last copy. Each copy
			// resets the printer, clears printerAvailable, then waits until the flag is set again
			// or the delay runs out. The delay is 10000 ms between copies and 15000 ms after the
			// last. With printerCopies 2 it waits up to 10 s, then up to 15 s.
			new Thread(() -> {
				for (int i = 0; i < printerCopies; i++) {
					SendDataByte(Command.ESC_Init);
					SendDataByte(Command.LF);
					printerAvailable = false;
					long startPrint = System.currentTimeMillis();
					Print_Ex(actionObj);
					long delay = (i < (printerCopies - 1))?10000:15000;
					// wait until the printer reports back or the delay runs out
					while (!printerAvailable && System.currentTimeMillis() - startPrint < delay) SystemClock.sleep(50);
					printerAvailable = true;
				}
				// finish is posted back to the UI thread once every copy has been sent or timed
				// out.
				runOnUiThread(this::finish);
			}).start();
		}
		_db.close();
	}

	/**
	 * Runs on the main thread and receives state from BluetoothService. Connected sets
	 * printerAvailable and labels the button with the print text and count, or disables it when
	 * nothing is selected. A lost or failed connection clears the flag and asks to connect again;
	 * message 5 shows its "toast" text.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case BluetoothService.MESSAGE_STATE_CHANGE:
					if (msg.arg1 == BluetoothService.STATE_CONNECTED) {
						printerAvailable = true;
						if(summaryCount > 0) {
							printBtn.setText(getString(R.string.print) + "\n" + String.valueOf(summaryCount));
						}else{
							printBtn.setEnabled(false);
							printBtn.setText(getString(R.string.add_product));
						}
					}
					break;
				case BluetoothService.MESSAGE_CONNECTION_LOST:
					printerAvailable = false;
					printBtn.setText(getString(R.string.connect_printer));
					Toast.makeText(getApplicationContext(), "Device connection was lost",
							Toast.LENGTH_SHORT).show();
					break;
				case BluetoothService.MESSAGE_UNABLE_CONNECT:
					printerAvailable = false;
					printBtn.setText(getString(R.string.connect_printer));
					Toast.makeText(getApplicationContext(), "Unable to connect device",
							Toast.LENGTH_SHORT).show();
					break;
				case BluetoothService.MESSAGE_DEVICE_NAME:
					// save the connected device's name
					mConnectedDeviceName = msg.getData().getString("printer");
					Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName,
							Toast.LENGTH_SHORT).show();
					break;
				case 5: // toast
					Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	private void SendDataByte(byte[] data) {

		// When not connected a toast is shown, on the UI thread since printing runs on its own, and
		// nothing is written.
		if (mService.getState() != BluetoothService.STATE_CONNECTED) {
			runOnUiThread(() -> Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show());
			return;
		}
		mService.write(data);

	}

	/**
	 * Layout: the customer's details and document title between rules, then date, employee,
	 * product, one line per service, a total, comments, a signature gap and a closing rule. The
	 * third byte of Command.ESC_Align is set in place between 0x01 and 0x00 before each send, so
	 * the last value stays in that shared array. One connection check covers the whole printout,
	 * because SendDataString does not check the connection.
	 */
	private void Print_Ex(Action action) {
		if (mService.getState() != BluetoothService.STATE_CONNECTED) {
			runOnUiThread(() -> Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show());
			return;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
		try {
			Command.ESC_Align[2] = 0x01;
			SendDataByte(Command.ESC_Align);
			SendDataString(customer.get_surname() + "\n");
			SendDataString(customer.get_name() + "\n");
			SendDataString(customer.get_address() + "\n");
			SendDataString(customer.get_address2() + "\n");
			SendDataString(customer.get_profession() + "\n");
			SendDataString(customer.get_vatno() + "-" + customer.get_vatoffice() + "\n");
			SendDataString(customer.get_phones() + "\n\n");
			SendDataString("--------------------------------\n");
			SendDataString(getString(R.string.service_doc) + "\n");
			SendDataString("--------------------------------\n");
			Command.ESC_Align[2] = 0x00;
			SendDataByte(Command.ESC_Align);
			SendDataString(getString(R.string.date).toUpperCase() + ": " + dateFormat.format(action.get_date()) + "\n");
			// substring(0, 4) needs a label of at least four characters; a shorter one throws, and
			// the catch below ends the printout there.
			SendDataString(getString(R.string.employee).toUpperCase().substring(0, 4) + ": " + currentEmpl.get_name() + "\n\n");
			SendDataString(getString(R.string.productinfo).toUpperCase() + "\n");
			SendDataString(action.get_productalias().toUpperCase() + "\n");
			SendDataString(getString(R.string.product_code).toUpperCase() + ": " + action.get_productcode().toUpperCase() + "\n\n");
			//services
			for(CustService service:action.get_services()){
				SendDataString("  " + service.get_name() + "\n");
			}
			SendDataString("\n");
			SendDataString(getString(R.string.total).toUpperCase() + ": " + String.valueOf(action.get_services().size()) + "\n\n");
			//comments
			SendDataString(getString(R.string.comments).toUpperCase() + "\n");
			SendDataString(action.get_comments() + "\n\n");
			// docComments starts empty and nothing shown here changes it, so this line sends only
			// the two line breaks.
			SendDataString(docComments + "\n\n");
			SendDataString(getString(R.string.signature).toUpperCase() + "\n\n\n\n\n");
			Command.ESC_Align[2] = 0x01;
			SendDataByte(Command.ESC_Align);
			SendDataString("\n\n------------------------\n\n");
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Empty strings are skipped; any other string is encoded with the charset named "737" and
	 * written as is. An unsupported charset only prints the stack trace and sends nothing.
	 */
	private void SendDataString(String data) {

		if (data.length() > 0) {
			try {
				byte[] send = data.getBytes("737");
				mService.write(send);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Offers camera or cancel. The camera option asks for the full picture to be written to
	 * temp.jpg through the FileProvider authority, which onActivityResult reads back.
	 */
	private void selectImage() {
		final CharSequence[] options = {getString(R.string.camera), getString(R.string.cancel)};
		AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);
		builder.setTitle(getString(R.string.choose_photo));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals(getString(R.string.camera))) {
					dialog.dismiss();
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					File f = new File(Environment.getExternalStorageDirectory() + "/wavebackup/", "temp.jpg");
					Uri fileUri = FileProvider.getUriForFile(_ctx, "gr.belvitor.wavetask.provider", f);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					startActivityForResult(intent, REQUEST_PHOTO_CAMERA);
				} else if (options[item].equals(getString(R.string.library))) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, REQUEST_PHOTO_LIBRARY);
				} else {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Compresses to PNG, which ignores the quality value, and returns the bytes as Base64 with the
	 * default flags, which break lines.
	 */
	public String BitMapToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 60, baos);
		byte[] b = baos.toByteArray();
		String temp = Base64.encodeToString(b, Base64.DEFAULT);
		return temp;
	}

	/**
	 * Scales so the longer side becomes maxSize and keeps the aspect ratio: 4000x3000 gives ratio
	 * 1.333 and 1024x768, and a square takes the else branch and gives 1024x1024. Smaller pictures
	 * are scaled up the same way.
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();

		float bitmapRatio = (float)width / (float) height;
		if (bitmapRatio > 1) {
			width = maxSize;
			height = (int) (width / bitmapRatio);
		} else {
			height = maxSize;
			width = (int) (height * bitmapRatio);
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	private Timer timer;
	private TimerTask timerTask;
	/**
	 * A fresh Timer is made on each onResume because a cancelled Timer cannot be scheduled again.
	 */
	public void startTimer() {
		//set a new Timer
		timer = new Timer();
		//initialize the TimerTask's job
		initializeTimerTask();
		//schedule the timer, after the first 1000ms the TimerTask will run every 60000ms
		timer.schedule(timerTask, 1000, 60000);
	}

	private void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				//update the elapsed minutes on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						// Elapsed time is rounded to whole minutes: 90 seconds gives 1.5 and shows
						// 2.
						double minutes = ((double) System.currentTimeMillis() - startTime)/60000.0;
						durationtxt.setText(String.valueOf(Math.round(minutes)));
					}
				});
			}
		};
	}

	/**
	 * Nulling the timer makes repeated calls harmless, as when the print button and then onPause
	 * both stop it.
	 */
	public void stoptimertask() {
		//stop the timer, if it's not already null
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
