package gr.belvitor.wavetask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Tells apart the states of a runtime permission and calls exactly one listener method. A flag in
 * appPreferences ("PermissionAskedPref_" + permission) remembers that the permission was asked
 * for before: without a rationale to show, a permission never asked for needs asking, while one
 * already asked for was denied with "never ask again".
 */
public class PermissionChecker {

    private final SharedPreferences _prefs;

    public PermissionChecker(Context ctx) {
        _prefs = ctx.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
    }

    public void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied();
            return;
        }
        String key = "PermissionAskedPref_" + permission;
        if (!_prefs.getBoolean(key, false)) {
            _prefs.edit().putBoolean(key, true).apply();
            listener.onNeedPermission();
        } else {
            listener.onPermissionPreviouslyDeniedWithNeverAskAgain();
        }
    }

    public interface PermissionAskListener {
        void onNeedPermission();

        void onPermissionPreviouslyDenied();

        void onPermissionPreviouslyDeniedWithNeverAskAgain();

        void onPermissionGranted();
    }
}
