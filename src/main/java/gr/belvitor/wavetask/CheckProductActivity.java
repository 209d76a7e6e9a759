/*
 * Runs one product check: it reads the product, client and appointment from the launching intent,
 * loads services, consumables and check templates from the local database, and builds a list of
 * check points from the chosen template's JSON steps. Camera photos taken before and after the
 * work are resized and saved under wavebackup/photos, and their paths are kept in two lists.
 * Pressing print either starts a Bluetooth printer connection or calls buildActionPacket, which
 * queues image, CHECK and optional ACTION packets in the database and can print two receipt
 * copies. The checkPoints list is shared with the list adapter, and printerAvailable is changed by
 * mHandler as connection messages arrive.
 */
package gr.belvitor.wavetask;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckProductActivity extends AppCompatActivity{
	Context _ctx = this;
	/**
	 * Request codes let onActivityResult tell a before-photo capture from an after-photo capture,
	 * and let onRequestPermissionsResult recognise the camera permission reply.
	 */
	private static final int REQUEST_PHOTO_CAMERA_BEFORE = 0;
	private static final int REQUEST_PHOTO_LIBRARY = 1;
	private static final int REQUEST_CAMERA_PERMISSION =2;
	private static final int REQUEST_PHOTO_CAMERA_AFTER = 3;

	private EditText comments;
	private EditText productAliastxt;
	private EditText productCodetxt;
	private EditText durationtxt;
	private EditText clientNametxt;
	private ListView productlst;
	private ListView consumableslst;
	private Button cancelBtn;
	private Button photosStartBtn;
	private Button photosEndBtn;
	private Button printBtn;
	private Spinner check_template_spnr;
	/**
	 * Loaded in onCreate with every consumable; fillSteps searches it by numeric id to attach
	 * consumables to each check point.
	 */
	public static ArrayList<Consumable> consumables;

	private ArrayList<CheckTemplate> checkTemplates;

	private CheckListAdapter  checkListAdapter ;
	private SharedPreferences appPrefs;

	/**
	 * Holds only the services whose product_typeid matches the intent's type; fillSteps matches
	 * their job ids against each step's connected_jobs.
	 */
	public static ArrayList<CustService> services;
	private String mConnectedDeviceName = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mService = null;
	private String printerMAC;
	/**
	 * Set to true by mHandler when the service reports STATE_CONNECTED and back to false on a lost
	 * or failed connection; printDocument uses it to choose between connecting and printing.
	 */
	private boolean printerAvailable = false;
	private boolean printerSupport = false;
	/**
	 * Set once in onCreate; buildActionPacket turns the elapsed time into minutes, e.g. 150000 ms
	 * / 60000 = 2.5.
	 */
	private long startTime = 0;
	private CustomerInfo customer = null;
	private Employee currentEmpl = null;
	/**
	 * Local file paths of saved photos; each list stops growing at three because its button is
	 * disabled when the third path is added.
	 */
	public ArrayList<String> imgStartpaths = new ArrayList<String>();
	public ArrayList<String> imgEndpaths = new ArrayList<String>();
	private String urlText="";
	private String docSeries = "";
	/**
	 * Number of check points built by fillSteps; mHandler uses it to pick the print button's label
	 * on connect.
	 */
	int summaryCount = 0;
	private String clientid = "";
	private String typeid = "";
	private String productid = "";
	private String apmntid = "";
	/**
	 * Static copies of intent extras: a JSON array of {serviceid, status} entries for fillSteps,
	 * and the id of the template to preselect.
	 */
	private static String productPendingServices = "";
	private static String productCheckDetails = "";
	private DBAdapter _db;
	/**
	 * The adapter receives this same list object, so fillSteps clears and refills it in place
	 * rather than replacing it.
	 */
	private ArrayList<CheckPoint> checkPoints = new ArrayList<CheckPoint>();
	private boolean userIsInteracting= false;
	private int countProds = 0;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checks);		
		appPrefs = getSharedPreferences("appPreferences",MODE_PRIVATE);
		printerSupport = appPrefs.getBoolean("PrinterSupportPref",false);
		urlText=appPrefs.getString("ServerUrlPref", "https://server.example");
		docSeries=appPrefs.getString("DocumentSeriesPref", "");
		// The Bluetooth adapter is only looked up when printer support is enabled; otherwise it
		// stays null and onStart and printDocument skip all Bluetooth work.
		if(printerSupport) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If Bluetooth is not available, display a message and close the activity
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
				finish();
			}
		}

		typeid = getIntent().getStringExtra("product_typeid");
		productid = getIntent().getStringExtra("product_id");
		clientid = getIntent().getStringExtra("client_id");
		apmntid = getIntent().getStringExtra("appointment_id");
		productPendingServices=getIntent().getStringExtra("product_services");
		productCheckDetails=getIntent().getStringExtra("services");
		startTime = System.currentTimeMillis();
		
		// The database is open only for this loading step; buildActionPacket opens it again when
		// it queues packets.
		_db = new DBAdapter(this,false);
		_db.open();
		customer= _db.getCustomerInfo(); 
		currentEmpl = _db.getEmployee(getIntent().getStringExtra("empPIN"));
		// The type id is turned into an escaped SQL literal before it is placed in the WHERE
		// clause; String.valueOf maps a missing extra to the text "null".
		services = _db.getServices("WHERE product_typeid="+DatabaseUtils.sqlEscapeString(String.valueOf(typeid)));
		consumables = _db.getConsumables("WHERE 1=1",true);
		checkTemplates = _db.getCheckTemplates("WHERE 1=1");
		_db.close();
		// If any required data set or the customer record is missing, the user is asked to update
		// data and the activity closes before any view is set up.
		if(services==null||consumables==null||checkTemplates==null||customer==null){
			Toast.makeText(this, getText(R.string.update_data_comment), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		printerMAC = appPrefs.getString("PrinterMACPref",""); 

		// Get a reference to top Views from the layout
		productAliastxt = (EditText)findViewById(R.id.productAlias);
		productCodetxt = (EditText)findViewById(R.id.productCode);
		durationtxt = (EditText)findViewById(R.id.durationtxt);
		comments = (EditText)findViewById(R.id.comments);
		check_template_spnr = (Spinner) findViewById(R.id.check_template_spnr);


		productAliastxt.setText(getIntent().getStringExtra("product_alias"));
		productCodetxt.setText(getIntent().getStringExtra("product_code"));
		productlst = (ListView)findViewById(R.id.productlst);
		consumableslst = (ListView)findViewById(R.id.consumableslst);
		cancelBtn = (Button)findViewById(R.id.cancelBtn);
		printBtn = (Button)findViewById(R.id.printBtn);
		photosStartBtn = (Button)findViewById(R.id.photoStartBtn);
		photosEndBtn = (Button)findViewById(R.id.photoEndBtn);
		printBtn.setEnabled(true);

		// The count callback does nothing; item clicks open a dialog to edit the consumable
		// quantity of the tapped check point.
		checkListAdapter = new CheckListAdapter(this,checkPoints, new CheckListAdapter.totalCountChanged() {
			@Override public void onCountChanged(int newCount) { }
			@Override
			public void onItemClick(final CheckPoint cchk) {
				// The quantity dialog opens only after at least one before-photo has been taken.
				// The field starts with the current quantity; anything but an integer keeps it.
				if (imgStartpaths.size() > 0) {
					LayoutInflater layoutInflaterAndroid = LayoutInflater.from(_ctx);
					final View dialog_view = layoutInflaterAndroid.inflate(R.layout.dialog_prompt, null);
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(_ctx);

					builder.setView(dialog_view);
					final EditText input = (EditText) dialog_view.findViewById(R.id.emplInput);
					TextView tview = (TextView) dialog_view.findViewById(R.id.textView);
					tview.setText(getString(R.string.quantity)+" - "+cchk.get_consumable().get_name());
					input.setText(String.valueOf(cchk.get_quantity()));

					builder.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialogBox, int id) {
							try {
								cchk.set_quantity(Integer.parseInt(input.getText().toString()));
							} catch (NumberFormatException e) {
							}
							}})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						@Override
								public void onClick(DialogInterface dialogBox, int id) {
								}
							});

					android.app.AlertDialog alertDialogAndroid = builder.create();
					alertDialogAndroid.show();
				}
			}
		});
		productlst.setAdapter(checkListAdapter);
		CheckTemplateSpinnerAdapter spinadapter=new CheckTemplateSpinnerAdapter(_ctx,android.R.layout.simple_spinner_dropdown_item,checkTemplates);
		check_template_spnr.setAdapter(spinadapter);
		// Every selection rebuilds the check points from that template's details and the pending
		// services, including selections made in code just below.
		check_template_spnr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected (AdapterView<?> parent, View view, int pos, long id) {
				// Load the steps of the selected check template
				CheckTemplate ct = checkTemplates.get(pos);
				fillSteps(ct.get_details(),productPendingServices);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// When the intent names a template, the matching entry is selected and the spinner is
		// locked; if no id matches, the spinner keeps its default selection and stays enabled.
		if(checkTemplates!=null){
			if(!productCheckDetails.equals("")){
			for(int i=0;i<checkTemplates.size();i++ ){
				if(checkTemplates.get(i).get_id().equals(productCheckDetails)){
					check_template_spnr.setSelection(i);
					check_template_spnr.setEnabled(false);
					break;
				}
			}
			}else{
				check_template_spnr.setEnabled(true);
				check_template_spnr.setSelection(0);
			}
		}
		// Set up listeners
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();	
			}		
		}
				);
		// The minute timer is stopped before building packets because a successful print finishes
		// the activity.
		printBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){	
				stoptimertask();
				printDocument();
			}		
		}
				);

		// Before-photos are allowed from the start; after-photos stay blocked until
		// buildActionPacket finds a DONE result.
		photosStartBtn.setEnabled(true);			
		photosStartBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				selectImage(REQUEST_PHOTO_CAMERA_BEFORE);
			}
		}
				);
		photosEndBtn.setEnabled(false);
		photosEndBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				selectImage(REQUEST_PHOTO_CAMERA_AFTER);
			}
		}
				);
	}

	@Override
	protected void onStart(){
		super.onStart();
		//Set up Bluetooth Service for Printing 
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {

				// Initialize the BluetoothService to perform bluetooth connections
				if (mService == null){
					mService = new BluetoothService(this, mHandler);
					if (BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
						BluetoothDevice mPrinter = mBluetoothAdapter.getRemoteDevice(printerMAC);
						mService.connect(mPrinter);
					}
				}
			}
		}
		// Every not-granted outcome requests the camera permission again; once it is granted and
		// no before-photo exists yet, the camera opens at once, so a check begins with a photo.
		new PermissionChecker(this).checkPermission(this, Manifest.permission.CAMERA, new PermissionChecker.PermissionAskListener()  {
			@Override
			public void onNeedPermission() {
				ActivityCompat.requestPermissions((Activity)_ctx,
						new String[]{Manifest.permission.CAMERA},
						REQUEST_CAMERA_PERMISSION);
			}

			@Override
			public void onPermissionPreviouslyDenied() {
				ActivityCompat.requestPermissions((Activity)_ctx,
						new String[]{Manifest.permission.CAMERA},
						REQUEST_CAMERA_PERMISSION);
			}

			@Override
			public void onPermissionPreviouslyDeniedWithNeverAskAgain() {
				ActivityCompat.requestPermissions((Activity)_ctx,
						new String[]{Manifest.permission.CAMERA},
						REQUEST_CAMERA_PERMISSION);
			}

			@Override
			public void onPermissionGranted() {					
				if(imgStartpaths.size() == 0){
					selectImage(REQUEST_PHOTO_CAMERA_BEFORE);
				}
			}
		});
	}
	/**
	 * Cancels the timer and shuts down the printer connection when the activity goes away.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth services
		stoptimertask();
		if (mService != null) mService.stop();
	}
	/**
	 * The timer runs only while the activity is in the foreground, started here and stopped in
	 * onPause.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		//start the timer
		startTimer();
	}
	@Override
	protected void onPause() {
		//stop the timer
		stoptimertask();
		super.onPause();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful captures are handled; a cancelled capture leaves the photo lists and
		// buttons unchanged.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap photoTaken;
			if (requestCode == REQUEST_PHOTO_CAMERA_BEFORE  ) {	
				// Finds the temp.jpg the camera wrote through selectImage; if no such file exists,
				// f2 stays the folder itself, decoding gives no bitmap and the outer catch absorbs
				// the failure.
				String path2 = Environment.getExternalStorageDirectory()+"/wavebackup/";				
				File f2 = new File(path2);
				for (File temp : f2.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						f2 = temp;
						break;
					}
				}
				try {
					Bitmap bitmap;
					String strBitmap;


					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

					photoTaken = BitmapFactory.decodeFile(f2.getAbsolutePath(), bitmapOptions);
					// The longer side is scaled to 1024 pixels before the photo is stored.
					bitmap = getResizedBitmap(photoTaken, 1024);
					strBitmap = BitMapToString(bitmap);

					// Removing the temp file means the next capture cannot pick up an older photo.
					f2.delete();
					String path = Environment.getExternalStorageDirectory()+"/wavebackup/photos/";
					File folder = new File(path);
					if( !folder.exists() )folder.mkdir();	
					// Names use the current milliseconds, so each saved photo gets its own file.
					String fname = String.valueOf(System.currentTimeMillis())+".jpg";
					File f = new File(path, fname);
					OutputStream outFile = null;
					// At the third before-photo the button is disabled, which caps this list at
					// three entries.
					imgStartpaths.add(path+fname);
					if(imgStartpaths.size()==3) photosStartBtn.setEnabled(false);
					try {
						outFile = new FileOutputStream(f);
						// The resized image is written as JPEG at quality 85.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
						outFile.flush();
						outFile.close();
					} catch (FileNotFoundException err) {
						err.printStackTrace();
					}catch (IOException err) {
						err.printStackTrace();
					}catch (Exception err){
						err.printStackTrace();
					}
				}catch (Exception err){
					err.printStackTrace();
				}
			}else if(requestCode == REQUEST_PHOTO_CAMERA_AFTER  ) {	
				String path2 = Environment.getExternalStorageDirectory()+"/wavebackup/";				
				File f2 = new File(path2);
				for (File temp : f2.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						f2 = temp;
						break;
					}
				}
				try {
					Bitmap bitmap;
					String strBitmap;


					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

					photoTaken = BitmapFactory.decodeFile(f2.getAbsolutePath(), bitmapOptions);
					bitmap = getResizedBitmap(photoTaken, 1024);
					strBitmap = BitMapToString(bitmap);

					f2.delete();
					String path = Environment.getExternalStorageDirectory()+"/wavebackup/photos/";
					File folder = new File(path);
					if( !folder.exists() )folder.mkdir();	
					String fname = String.valueOf(System.currentTimeMillis())+".jpg";
					File f = new File(path, fname);
					OutputStream outFile = null;
					imgEndpaths.add(path+fname);
					if(imgEndpaths.size()==3) photosEndBtn.setEnabled(false);
					try {
						outFile = new FileOutputStream(f);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
						outFile.flush();
						outFile.close();
					} catch (FileNotFoundException err) {
						err.printStackTrace();
					}catch (IOException err) {
						err.printStackTrace();
					}catch (Exception err){
						err.printStackTrace();
					}
				}catch (Exception err){
					err.printStackTrace();
				}
			}

		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A grant opens the camera for the first before-photo; a denial only shows a toast.
		switch (requestCode) {
		case REQUEST_CAMERA_PERMISSION:
			if (grantResults.length >0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				selectImage(REQUEST_PHOTO_CAMERA_BEFORE);
			} else {
				Toast.makeText(this, "Permission Camera Denied", Toast.LENGTH_SHORT).show();
			}
			return;
		}
	}
	private void printDocument(){
		// With printing enabled but no printer connected, pressing print only starts a connection;
		// the next press after mHandler reports the connection goes on to build the packets.
		if((!printerAvailable)&&printerSupport){
			if (mBluetoothAdapter != null){
				if (mBluetoothAdapter.isEnabled()) {

					// Initialize the BluetoothService to perform bluetooth connections
					if (mService == null){
						mService = new BluetoothService(this, mHandler);
					}
					if(mService!=null){
						if (BluetoothAdapter.checkBluetoothAddress(printerMAC)) {
							BluetoothDevice mPrinter = mBluetoothAdapter.getRemoteDevice(printerMAC);
							mService.connect(mPrinter);
						}
					}
				}
			}
		}else{
			try {
				// The button stays disabled while packets are built; it is enabled again when
				// buildActionPacket returns false because an after-photo is still needed.
				printBtn.setEnabled(false);
				
				if(buildActionPacket()){
					finish();	
				}else{
					printBtn.setEnabled(true);  
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}  
	//================================================================
	//    BuildActionPacket for submitting using queues
	//_________________________________________________________________ 
	private boolean buildActionPacket() throws JSONException, ParseException{
		// Packets are inserted into the queue through this connection, which is closed just before
		// the method returns true.
		_db.open();
		Date d = Calendar.getInstance().getTime();
		Packet httpPkt;
		JSONObject cObj = new JSONObject();
		Action act = new Action();
		try {
			cObj.put("id", "-1");
			cObj.put("check_date", dateFormat.format(d));
			cObj.put("customer_productid", productid);
			cObj.put("customer_employeeid", currentEmpl.get_id());
			cObj.put("customerid", customer.get_id());
			cObj.put("comments",comments.getText().toString());
			CheckTemplate ckt = (CheckTemplate) check_template_spnr.getSelectedItem(); 
			cObj.put("customer_checkid",ckt.get_id());

			act.set_date(d);
			act.set_customerid(customer.get_id());
			act.set_emplid(currentEmpl.get_id());
			act.set_prodid(productid);
			act.set_code(productCodetxt.getText().toString());
			act.set_productalias(productAliastxt.getText().toString());
			act.set_productcode(productCodetxt.getText().toString());
			act.set_comments(comments.getText().toString());
			act.set_series(docSeries);
			// Duration in minutes with a fraction, e.g. 90000 ms since start gives 1.5.
			act.set_duration((System.currentTimeMillis()-startTime)/60000d);
			
			JSONArray det_obj= new JSONArray();
			ArrayList<CustService> astat =new  ArrayList<CustService>();
			String cdet = "CHECKED";
			boolean  isdone=false;
			// isdone becomes true at the first DONE result and then stays true; cdet stays CHECKED
			// only while every point is CHECKED or DONE, e.g. CHECKED, DONE, FAILED ends with
			// isdone true and cdet FAILED.
			for(CheckPoint cchk:checkPoints){
				det_obj.put(cchk.toJSON());
				if((isdone==true) || (cchk.get_result().equals("DONE"))){
					isdone=true;
				}else{
					isdone=false;
				}
				if((cdet.equals("CHECKED"))&&(cchk.get_result().equals("CHECKED")||cchk.get_result().equals("DONE"))){
					cdet = "CHECKED";
				}else{
					cdet = "FAILED";
				}
				// Services linked to a point that is not CHECKED are marked selected, with status
				// PENDING for a FAILED point and DONE for any other result; indexOf keeps each
				// service only once in astat.
				if((!cchk.get_result().equals("CHECKED")) && (cchk.get_services().size()>0) ){
					for(CustService cs:cchk.get_services()){									
						cs.set_selected(true);
						cs.set_status(cchk.get_result().equals("FAILED")?"PENDING":"DONE");
						if(astat.indexOf(cs)==-1){
							astat.add(cs);
						}
					}
				}
			}
			// A DONE result requires at least one after-photo, so the camera opens, the after
			// button is enabled and nothing is queued yet.
			if(isdone&&imgEndpaths.size()==0){				
				selectImage(REQUEST_PHOTO_CAMERA_AFTER);
				photosEndBtn.setEnabled(true);
				Toast.makeText(this, R.string.choose_photo, Toast.LENGTH_SHORT).show();
				return false;
			}
			act.set_services(astat);			
			cObj.put("details", det_obj);
			cObj.put("result", cdet);
			// The location comes from MainActivity's static last fix and is added only when one
			// exists.
			if(MainActivity.LastLoc!=null){
				act.set_lat(MainActivity.LastLoc.getLatitude());
				act.set_lon(MainActivity.LastLoc.getLongitude());
				cObj.put("lat",MainActivity.LastLoc.getLatitude());
				cObj.put("lon",MainActivity.LastLoc.getLongitude());
			}
			JSONArray photos = new JSONArray();
			ArrayList<String> camgs= new ArrayList<String>();
			for(String pth:imgStartpaths){
				// The local photo folder prefix is replaced by the customer code, e.g.
				// <storage>/wavebackup/photos/123.jpg becomes CODE/imgs/123.jpg.
				String srv_pth = pth.replace(Environment.getExternalStorageDirectory() + "/wavebackup/photos/", customer.get_code()+ "/imgs/");
				photos.put(srv_pth);
				camgs.add(srv_pth);
				// Each photo gets its own IMAGE packet whose payload is the local file path,
				// posted to the customer's image upload URL.
				httpPkt = new Packet();
				httpPkt.set_url(urlText+"/services/?q=updimg&_code="+customer.get_code());
				httpPkt.set_packet(pth);
				httpPkt.set_type("IMAGE");
				_db.insertHttpPacket(httpPkt);
			}
			for(String pth:imgEndpaths){
				String srv_pth = pth.replace(Environment.getExternalStorageDirectory() + "/wavebackup/photos/", customer.get_code()+ "/imgs/");
				photos.put(srv_pth);
				camgs.add(srv_pth);
				httpPkt = new Packet();
				httpPkt.set_url(urlText+"/services/?q=updimg&_code="+customer.get_code());
				httpPkt.set_packet(pth);
				httpPkt.set_type("IMAGE");
				_db.insertHttpPacket(httpPkt);
			}
			cObj.put("photos",photos);
			act.set_images(camgs);
		} catch (JSONException e) {
		}  
		// The check itself is always queued as a CHECK packet carrying the JSON built above.
		httpPkt = new Packet();
		httpPkt.set_url(urlText+"/services/?q=prodchkedit");
		httpPkt.set_packet(cObj.toString());
		httpPkt.set_type("CHECK");
		_db.insertHttpPacket(httpPkt);
		// An ACTION packet follows only when at least one linked service was collected in astat.
		if(act.get_services().size()>0){//Product Check ACTION
            new Packet();
	    	httpPkt.set_url(urlText+"/services/?q=actionedit");
			httpPkt.set_packet(act.toJSON().toString());
			httpPkt.set_type("ACTION");
			_db.insertHttpPacket(httpPkt);
		}	
		// After an init command and a line feed, the receipt is printed twice.
		if(printerSupport){
			SendDataByte(Command.ESC_Init);  
			SendDataByte(Command.LF);  
			Print_Ex(cObj);
			Print_Ex(cObj);
		}
		_db.close();
		return true;
	}
	//    SendDataByte
	private void SendDataByte(byte[] data){     
		// Bytes are dropped, with a toast, whenever the service is not connected.
		if (mService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			return;
		}  
		mService.write(data);  
	}
	//    Print_Ex
	private void Print_Ex(JSONObject cObj){
		// Nothing is printed unless the printer service reports a connection.
		if (mService.getState() != BluetoothService.STATE_CONNECTED) {
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			return;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
		try {

			// The alignment value is written into the shared static Command.ESC_Align array, so it
			// stays set for any later send; it is set one way for the header, the other for the
			// body, then back for the footer.
			Command.ESC_Align[2] = 0x01;
			SendDataByte(Command.ESC_Align);
			SendDataString(customer.get_surname()+"\n");
			SendDataString(customer.get_name()+"\n");
			SendDataString(customer.get_address()+"\n");
			SendDataString(customer.get_address2()+"\n");
			SendDataString(customer.get_profession()+"\n");
			SendDataString(customer.get_vatno()+"-"+customer.get_vatoffice()+"\n");
			SendDataString(customer.get_phones()+"\n\n");
			SendDataString("--------------------------------"+"\n");
			SendDataString(getString(R.string.check_doc)+"\n");
			SendDataString("--------------------------------"+"\n");
			Command.ESC_Align[2] = 0x00;
			SendDataByte(Command.ESC_Align);  
			SendDataString(getString(R.string.date).toUpperCase() +": "+cObj.getString("check_date")+"\n");
			// Only the first four characters of the employee label are printed; a label shorter
			// than four throws, and the catch below ends the receipt there.
			SendDataString(getString(R.string.employee).toUpperCase().substring(0,4)+": "+currentEmpl.get_name()+"\n\n");
			SendDataString(getString(R.string.productinfo).toUpperCase()+"\n");
			SendDataString(getIntent().getStringExtra("product_alias").toUpperCase()+"\n");
			SendDataString(getString(R.string.product_code).toUpperCase()+": "+getIntent().getStringExtra("product_code").toUpperCase()+"\n\n");
			
			// One line per check point, as name:result.
			for(CheckPoint p:checkPoints){
				SendDataString("  "+p.get_name()+":"+p.get_result()+"\n");
			}
			SendDataString("\n");
			SendDataString(getString(R.string.comments).toUpperCase()+"\n");
			SendDataString(cObj.getString("comments")+"\n\n");

			SendDataString(getString(R.string.signature).toUpperCase()+"\n\n\n\n\n");
			Command.ESC_Align[2] = 0x01;
			SendDataByte(Command.ESC_Align); 
			SendDataString("\n\n"+"------------------------"+"\n\n");  
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	//    SendDataString CP-737
	private void SendDataString(String data)
	{

		// Empty strings are skipped; other text is encoded with the "737" charset before it is
		// written, and an unsupported charset is only logged.
		if (data.length() > 0) {
			try {
				byte[] send;
				send = data.getBytes("737");
				mService.write(send);


			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
	}
	// The Handler that gets information back from the BluetoothService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE:
				// With no check points the print button is disabled and relabelled, since there is
				// nothing to print.
				if (msg.arg1 == BluetoothService.STATE_CONNECTED) {
					printerAvailable = true;
					if(summaryCount>0){
						printBtn.setText(getString(R.string.print)+"\n"+summaryCount);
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
				Toast.makeText(getApplicationContext(), "Connected to "+ mConnectedDeviceName,Toast.LENGTH_SHORT).show();
				break;

			case 5:
				// General toast messages
				Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * The camera writes the full-size image to wavebackup/temp.jpg through a FileProvider URI;
	 * onActivityResult reads that file and uses the request code to pick the before or after list.
	 */
	private void selectImage(int ReqCode) {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		File f = new File(Environment.getExternalStorageDirectory()+"/wavebackup/", "temp.jpg");
		Uri photoURI = FileProvider.getUriForFile(_ctx, "gr.belvitor.wavetask.provider", f);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		startActivityForResult(intent, ReqCode);
	}
	/**
	 * PNG compression ignores the quality value; the bytes are Base64 encoded with the default
	 * flags, which insert line breaks.
	 */
	public String BitMapToString(Bitmap bitmap){
		ByteArrayOutputStream baos = new  ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG,60, baos);
		byte [] b=baos.toByteArray();
		String temp=Base64.encodeToString(b, Base64.DEFAULT);
		return temp;
	}

	/**
	 * Keeps the aspect ratio and sets the longer side to maxSize, e.g. 4000x3000 (ratio 1.333)
	 * becomes 1024x768 and 3000x4000 (ratio 0.75) becomes 768x1024; a square goes to the else
	 * branch and becomes 1024x1024, and smaller images are scaled up.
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
	/**
	 * Format for check_date in the CHECK packet, which the receipt also prints.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Each call creates a new Timer whose task first runs after one second and then every sixty
	 * seconds.
	 */
	public void startTimer() {
		timer = new Timer();
		initializeTimerTask();
		timer.schedule(timerTask, 1000, 60000);
	}
	private void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				runOnUiThread( new Runnable() {
					public void run() {
						// elapsed minutes (computed but not displayed)
						Double.valueOf((System.currentTimeMillis()-startTime)/60000d);

					}
				});
			}
		};
	}
	/**
	 * Safe to call repeatedly: the null check makes later calls do nothing until startTimer runs
	 * again.
	 */
	public void stoptimertask() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
    /**
     * det is a template object with a steps array of {name, responces, connected_jobs, optional
     * connected_consumables}; serv is an array of {serviceid, status}. Each step becomes one check
     * point with its response labels, linked services and consumables. A JSONException stops
     * parsing but keeps the points already added.
     */
    private void fillSteps(String det,String serv){
    	checkPoints.clear();    	 
    	try {
			 JSONObject  jsonRootObject = new JSONObject(det);
			 JSONArray  stepsArray    = jsonRootObject.getJSONArray("steps");
			 JSONArray  pservsArray    = new JSONArray(serv);
			 for(int i=0;i<stepsArray.length();i++){
				 JSONObject step      = stepsArray.getJSONObject(i);				 
				 CheckPoint chp = new CheckPoint(step.getString("name"));
				 JSONArray  respArr   = step.getJSONArray("responces");
				 ArrayList<String> reslst = new ArrayList<String>();
				 for (int j = 0; j < respArr.length(); j++) {
					  // getIdentifier returns 0 when no string resource has that name, so the raw
					  // response text is shown instead.
					  int fid = getResources().getIdentifier(respArr.get(j).toString(), "string", getPackageName());//Get id of the string resource named by the value
					  reslst.add(fid>0?getString(fid):respArr.get(j).toString());
				 }
					 chp.set_results(reslst);
				 JSONArray  clnkjobs   = step.getJSONArray("connected_jobs");
				 ArrayList<CustService> cnkjlst = new ArrayList<CustService>();
					 for (int j = 0; j < clnkjobs.length(); j++) {
						for (CustService cs:services){
							if(cs.get_jobid().equals(clnkjobs.get(j).toString())){
								cnkjlst.add(cs);
								// A linked service found among the pending entries sets the
								// point's default result: FAILED when its status is PENDING,
								// CHECKED otherwise; a later matching service overwrites an
								// earlier one.
								for (int k = 0; k < pservsArray.length(); k++) {									
									JSONObject pc= pservsArray.getJSONObject(k);
									if(pc.getString("serviceid").equals(cs.get_serviceid())){
										if(pc.getString("status").equals("PENDING")){
											chp.set_default_res("FAILED");
										}else{
											chp.set_default_res("CHECKED");
										}
										break;
									}
								}
								
								
							}
						}			  
					 }
				      chp.set_connected_jobs(cnkjlst);
				      if(step.has("connected_consumables")){
				    	   clnkjobs= step.getJSONArray("connected_consumables");
							 ArrayList<Consumable> cnklst = new ArrayList<Consumable>();
							 for (int j = 0; j < clnkjobs.length(); j++) {
								
								 for (Consumable cc:consumables){
									
									 // Consumable ids in the template are text and are parsed to
									 // int to compare with get_id.
									 if(cc.get_id()==Integer.parseInt(clnkjobs.get(j).toString())){
										 cnklst.add(cc);
									 }
								 }			  
							 }
							 chp.set_connected_consumables(cnklst);
				      }
				 checkPoints.add(chp);
			 }
			} catch (JSONException e) {
				
			}
    	// The count is kept for mHandler, which uses it to label the print button once a printer
    	// connects.
    	summaryCount = checkPoints.size();
    	if(checkPoints.size()>0){
    		checkListAdapter.notifyDataSetChanged();
    	}else{
    		// When no steps were built, the adapter is cleared as well so the list shows no rows.
    		checkListAdapter.clear();
			checkListAdapter.notifyDataSetChanged();
    	}
    }
}
