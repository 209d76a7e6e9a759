package gr.belvitor.wavetask;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DBHelper is responsible for handling the upgrading of old
 * existing Databases with data from a new structure (new schema). 
 *
 */
public class DBHelper extends SQLiteOpenHelper{

	private static final String TAG = "WaveTask";
	static final String DATABASE_NAME = "wavetask";
	private static final int DATABASE_VERSION = 8;
	
	private String pathToSaveDBFile;
	private final Context myContext;
	private int OLD_VERSION = 0; // If we have an existing database, this will hold it's version
	
	/**
	 * Constructor
	 * @param context
	 */
	public DBHelper(Context context) {		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		myContext = context;
		pathToSaveDBFile = myContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Checks whether there is an existing copy of the Database on the device`s memory
	 * and calls the copyDataBase.
	 * 
	 * @throws IOException
	 */
    public void prepareDatabase() throws IOException {
 
    	if (checkDataBase()) {
    		Log.d(TAG, "Database exists."); // Database exists, do nothing
    	} else {
    		try {
    			copyDataBase(true);  
    		} catch (IOException e) {
    			Log.e(TAG, e.getMessage());
        	}
        }
    }
    
    public void restoreDatabase() throws IOException{
    	copyDataBase(false);
    }
          
    /**
     * Check if the database already exists
     * @return boolean
     */
    private boolean checkDataBase() {
    	boolean exists;
    	try {
    		File f = new File(pathToSaveDBFile);
    		exists = f.exists();
    	} catch (SQLiteException e) { // Database doesn't exist
    		Log.d(TAG, e.getMessage());
    		exists=false;
    	}	
    	
    	return exists;
    }
    
    public boolean existsBackup(){
    	boolean exists;
    	String path = Environment.getExternalStorageDirectory() + "/wavebackup/";
		File dir = new File(path);
		dir.mkdirs();
		File f = new File(dir, DATABASE_NAME+".db");
		if(f.exists()){
			exists = true;
		}else{
			exists = false;
		}
		return exists;
    }

    /**
     * Copies the DB from the application /assets, or from the backup on external storage,
     * to the default Database folder used by Android
     * 
     * @throws IOException
     */
    private void copyDataBase(boolean fromAssets) throws IOException{
      	InputStream myInput;
      	if(fromAssets){
      		myInput = myContext.getAssets().open("databases/"+ DATABASE_NAME+".db");
      	}else{
      		String path = Environment.getExternalStorageDirectory() + "/wavebackup/";
    		File dir = new File(path);
    		dir.mkdirs();
    		File f = new File(dir, DATABASE_NAME+".db");
    		if(f.exists()){
    			myInput = new FileInputStream(f);
    		}else{
    			myInput = myContext.getAssets().open("databases/"+ DATABASE_NAME+".db");
    		}
      	}
      	// opened once the source is open, so a source that can't be read leaves the database as it was
      	OutputStream os = new FileOutputStream(pathToSaveDBFile);
      	
		// Transfer database from the input stream to the empty database
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			os.write(buffer, 0, length);
		}
		//Close the streams
		myInput.close();
		os.flush();
		os.close();
	
		// Since there was an existing version of the database, upgrade it with current columns
		if(!fromAssets)	upgradeExistingDB();
    }
    
    public void deleteDb(){
		File f = new File(pathToSaveDBFile);
		if(f.exists()){
			f.delete();
			Log.d(TAG, "Database deleted.");
		}
    }
   
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Toast.makeText(myContext, R.string.OLD_DB_ERROR, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		OLD_VERSION = oldVersion;

		if(oldVersion<2){
			try{
				db.execSQL("CREATE TABLE IF NOT EXISTS consumables ("+
					"id INTEGER," +
					"code TEXT," +
					"name TEXT," +
					"quantity DOUBLE," +
					"product_serviceid INTEGER"+
				")");			
				db.execSQL("ALTER TABLE appointments ADD COLUMN details TEXT default null");
			}catch(SQLiteException e){}
		}
		if(oldVersion<3){
			try{
				db.execSQL("ALTER TABLE appointments ADD COLUMN details TEXT default null");
			}catch(SQLiteException e){}
		}
		if(oldVersion<4){
			try{
				db.execSQL("CREATE TABLE IF NOT EXISTS check_templates ( " +  
						"id       INTEGER           PRIMARY KEY, " +
						 "name     VARCHAR (255), " +
						 "details  TEXT default null, " +
						 "comments VARCHAR (255)) ") ;       
			}catch(SQLiteException e){}
		}
		if(oldVersion<5){
			try{
				db.execSQL("ALTER TABLE product_services ADD COLUMN [group] VARCHAR (255) default null");
			}catch(SQLiteException e){}
		}
		if(oldVersion<7){
			try{
				db.execSQL("CREATE TABLE IF NOT EXISTS payment_methods ("+
						"id INTEGER PRIMARY KEY,"+
						"method varchar(100),"+	
						"name varchar(255),"+
						"details TEXT default null" +
					")");			
			}catch(SQLiteException e){}
		}
		if(oldVersion<8){
			try{
				db.execSQL("DROP TABLE IF EXISTS settings");
				db.execSQL("CREATE TABLE IF NOT EXISTS settings ("+
						"par_name varchar(100) PRIMARY KEY,"+
						"par_value varchar(300)"+	
					")");
				db.execSQL("INSERT INTO settings (par_name,par_value) VALUES ('db_version','8')");
			}catch(SQLiteException e){}
		}
	}

	public void upgradeExistingDB() {
		// First get the Old structure`s version
	    SQLiteDatabase checkDB = null;
	    int version = OLD_VERSION;
	    try{
	        checkDB = SQLiteDatabase.openDatabase(pathToSaveDBFile, null, SQLiteDatabase.OPEN_READWRITE);
	    }catch(SQLiteException e){
	    	// database doesn't exist yet.
	    	return;
	    }
		try {
			Cursor c = checkDB.rawQuery("SELECT par_value FROM settings where par_name='db_version'", null);
			if (c.moveToFirst()) version =  c.getInt(0);
			c.close();
		}catch(SQLiteException e){}
		
		// If this database structure is already greater than the new one, rise a warning
		if(version > DATABASE_VERSION ) Toast.makeText(myContext, R.string.OLD_DB_ERROR, Toast.LENGTH_LONG).show(); 

		if(version<2){
			try{
				checkDB.execSQL("CREATE TABLE IF NOT EXISTS consumables ("+
					"id INTEGER," +
					"code TEXT," +
					"name TEXT," +
					"quantity DOUBLE," +
					"product_serviceid INTEGER"+
				")");			
				checkDB.execSQL("ALTER TABLE appointments ADD COLUMN details TEXT default null");
			}catch(SQLiteException e){}
		}
		if(version<3){
			try{
				checkDB.execSQL("ALTER TABLE appointments ADD COLUMN details TEXT default null");
			}catch(SQLiteException e){}
		}
		if(version<4){
			try{
				checkDB.execSQL("CREATE TABLE IF NOT EXISTS check_templates ( " +  
						"id       INTEGER           PRIMARY KEY, " +
						 "name     VARCHAR (255), " +
						 "details  TEXT default null, " +
						 "comments VARCHAR (255)) ") ;       
			}catch(SQLiteException e){}
		}
		if(version<5){
			try{
				checkDB.execSQL("ALTER TABLE product_services ADD COLUMN [group] VARCHAR (255) default null");
			}catch(SQLiteException e){}
		}
		if(version<7){
			try{
				checkDB.execSQL("CREATE TABLE IF NOT EXISTS payment_methods ("+
						"id INTEGER PRIMARY KEY,"+
						"method varchar(100),"+	
						"name varchar(255),"+
						"details TEXT default null" +
					")");			
			}catch(SQLiteException e){}
		}
		if(version<8){
			try{
				checkDB.execSQL("DROP TABLE IF EXISTS settings");
				checkDB.execSQL("CREATE TABLE IF NOT EXISTS settings ("+
						"par_name varchar(100) PRIMARY KEY,"+
						"par_value varchar(300)"+	
					")");
				checkDB.execSQL("INSERT INTO settings (par_name,par_value) VALUES ('db_version','8')");
			}catch(SQLiteException e){}
		}
		
		checkDB.close();
		
	}
	
	private int getVersionId(){
		int version = 0;
		SQLiteDatabase checkDB;
		try {
	        checkDB = SQLiteDatabase.openDatabase(pathToSaveDBFile, null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = checkDB.rawQuery("SELECT par_value FROM settings where par_name='db_version'", null);
			c.moveToFirst();
			version =  c.getInt(0); 
			checkDB.close();
		}catch(SQLiteException e){
			return 0;
		}
		return version;
	}
}
