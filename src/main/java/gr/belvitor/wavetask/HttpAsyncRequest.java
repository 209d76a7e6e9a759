/*
 * Sends a JSON body as a background POST. execute takes the URL as its first argument,
 * doInBackground sends the JSON text through Utils.POST, and the returned string reaches the
 * delegate on the UI thread in onPostExecute.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Posts a JSON body to the given URL in the background and hands the response to the delegate.
 *
 */
public class HttpAsyncRequest extends AsyncTask<String, String, String> {

    public AsyncResponse delegate = null;
    private JSONObject _json;
    private Context  _ctx;

    public interface AsyncResponse {
        void processFinish(String output);
    }

    public HttpAsyncRequest(Context ctx, AsyncResponse delegate, JSONObject json){
        this.delegate = delegate;
        _json = json;
        _ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(String... uri) {
        return Utils.POST(uri[0], _json.toString());
    }

    @Override
    protected void onPostExecute(String result) {
        // The delegate must be non-null here, since it is called directly with the string
        // Utils.POST returned.
        delegate.processFinish(result);
    }
}
