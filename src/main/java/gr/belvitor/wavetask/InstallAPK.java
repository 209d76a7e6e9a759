/*
 * Downloads an APK from the first URL given to execute into the external Download folder, then
 * opens the package installer on it through a FileProvider URI. setContext must be called before
 * execute, because onPreExecute shows the dialog and the background step uses the context. The
 * dialog stays up until onPostExecute, which shows the no-update message only when status is 1.
 */
package gr.belvitor.wavetask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InstallAPK extends AsyncTask<String, Void, Void> {

	private Context context;
	ProgressDialog progressDialog;
	int status=0;
	
	public void setContext(Context ctx, ProgressDialog pDialog){
	    context = ctx;
	    progressDialog = pDialog;
	}

	@Override
	public void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(String... urls) {
	    try {
	        //create url and connect
	    	URL url = new URL(urls[0]);
	        HttpURLConnection c = (HttpURLConnection) url.openConnection();
	        c.setRequestMethod("GET");
	        c.connect();
	        
	        //set the path where we want to save the file
	        String path = Environment.getExternalStorageDirectory() + "/Download/";
	        //create the file
			File dir = new File(path);
			dir.mkdirs();
			File f = new File(dir, "wavatask.apk");

			if(f.exists()) f.delete();

	        FileOutputStream fos = new FileOutputStream(f);
	        //Get Input Stream
	        InputStream is = c.getInputStream();
	        
	        // Waits ten seconds after connecting and before reading any bytes, which keeps the
	        // dialog up at least that long.
	        Thread.sleep(10000);
	        byte[] buffer = new byte[1024];
	        int len1 = 0;
	        
	        while ((len1 = is.read(buffer)) != -1) {
	            fos.write(buffer, 0, len1);
	        }
	        //close the output stream when complete //
	        fos.flush();
	        fos.close();
	        is.close();
	        
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        // The URI points at the file just written. The read-permission flag lets the installer
	        // open it, and FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
	        Uri uri = FileProvider.getUriForFile(context, "gr.belvitor.wavetask.provider", new File(path + "wavatask.apk"));
	        intent.setDataAndType(uri, "application/vnd.android.package-archive");
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        context.startActivity(intent);
	    } catch (FileNotFoundException e){
			// Only a FileNotFoundException leads to the no-update toast. It can come from the
			// output file or from the connection's input stream, which HttpURLConnection raises
			// for a 404. Other failures are only logged.
			status=1;
	        Log.e("WaveTask", "FileNotFoundException! " + e);
		} catch (Exception e) {
	        Log.e("WaveTask", "Exception " + e);
	    }
		return null;
	}

	@Override
	public void onPostExecute(Void unused) {
		progressDialog.dismiss();
		if(status==1)
			Toast.makeText(context, "There is not an update", Toast.LENGTH_LONG).show();
	}
}
