package gr.belvitor.wavetask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app under Robolectric, the host here: MainActivity with the server URL pointed at a
 * running server (-Dserver=http://127.0.0.1:PORT), then prints what each screen shows. With
 * -Dpin (and -Dcustomer, DEMO by default) it types them on the login screen and shows the main
 * screen after the sync. Not a test; run it with `mvn -q test -Dtest=AppLauncher -Dserver=...`.
 */
public class AppLauncher extends AppHarness {

    @Override
    public void startServer() {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        prefs().edit().putString("ServerUrlPref", System.getProperty("server", "http://127.0.0.1:8080")).commit();
    }

    @Override
    public void stopServer() {
    }

    @Test
    public void launch() {
        LoginActivity login = startApp();
        show(login);
        String pin = System.getProperty("pin");
        if (pin == null) return;
        type(login, R.id.login_customercode, System.getProperty("customer", CUSTOMER));
        type(login, R.id.login_pintxt, pin);
        click(login, R.id.loginbtn);
        returnTo(main, login);
        if (main.isFinishing()) {
            System.out.println("login refused");
            return;
        }
        waitForSync();
        show(main);
    }

    private void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView(), "");
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: " + toast);
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText().toString().replace("\n", " | "));
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- row " + (i + 1));
                print(list.getAdapter().getView(i, null, list), indent + "    ");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
