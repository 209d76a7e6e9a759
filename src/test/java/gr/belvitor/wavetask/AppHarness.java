package gr.belvitor.wavetask;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import wavestub.WaveServer;

/**
 * The host's part for the tests: a fresh server stand-in with the seed data, the app's prefs
 * pointed at it, MainActivity started as the launcher would, each screen it starts created with
 * the intent it sent, and each result handed back to it, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String CUSTOMER = "DEMO";
    protected static final String PRINTER_MAC = "00:11:22:33:AA:BB";

    protected WaveServer server;
    protected MainActivity main;
    protected Application app;
    private ByteArrayOutputStream printed;

    @Before
    public void startServer() throws Exception {
        // the stand-in keeps its dates in UTC, and the app sends the device's local times
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = WaveServer.start(0, "stubs/seed.json");
        app = RuntimeEnvironment.getApplication();
        prefs().edit().putString("ServerUrlPref", server.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // FileProvider keeps the storage root of the first test that used it; each test has its own
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, as the app's own thread would, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    protected void click(Activity a, int id) {
        ((Button) a.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app at MainActivity; it opens the login screen, which is returned. */
    protected LoginActivity startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return next(main, LoginActivity.class);
    }

    /** The screen that the activity started last, created with its intent. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("no screen was started", intent);
        if (!intent.getComponent().getClassName().equals(type.getName()))
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Hands the finished screen's result to the activity that started it for one. */
    protected void returnTo(Activity from, Activity child) {
        waitFor("the screen to finish", child::isFinishing);
        ShadowActivity shadow = shadowOf(child);
        shadowOf(from).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the search screen, opened from the main screen's menu ----

    protected SearchActivity openSearch() {
        shadowOf(main).clickMenuItem(R.id.search);
        return next(main, SearchActivity.class);
    }

    /** The rows the search list shows, as "title | details". */
    protected List<String> rows(SearchActivity s) {
        ListView list = s.findViewById(R.id.listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.details)).getText());
        }
        return out;
    }

    protected List<String> search(SearchActivity s, String text) {
        List<String> before = rows(s);
        type(s, R.id.searchtxt, text);
        click(s, R.id.searchBtn);
        waitFor("the list for " + text, () -> !rows(s).equals(before));
        return rows(s);
    }

    /** Taps the row with this title, OKs it and hands the result to the main screen. */
    protected void choose(SearchActivity s, String title) {
        ListView list = s.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ListItem) list.getAdapter().getItem(i)).get_title().equals(title))
                list.getAdapter().getView(i, null, list).performClick();
        click(s, R.id.okBtn);
        returnTo(main, s);
    }

    /** Searches the text, chooses the row with this title and picks the document kind. */
    protected void start(String text, String title, int kind) {
        SearchActivity s = openSearch();
        search(s, text);
        choose(s, title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(kind);
    }

    /** Logs in with the customer code and PIN, and waits for the sync that follows to end. */
    protected void login(String pin) {
        LoginActivity login = startApp();
        type(login, R.id.login_customercode, CUSTOMER);
        type(login, R.id.login_pintxt, pin);
        click(login, R.id.loginbtn);
        returnTo(main, login);
        waitForSync();
    }

    /** Waits until the main screen shows that the last sync ended, well or not. */
    protected void waitForSync() {
        String done = main.getString(R.string.last_sync), failed = main.getString(R.string.sync_failed);
        waitFor("the sync", () -> {
            String s = text(main, R.id.statustxt);
            return s.startsWith(done) || s.equals(failed);
        });
    }

    /** Sets the printer's address and reads what the app sends to it over Bluetooth. */
    protected void usePrinter() throws Exception {
        prefs().edit().putString("PrinterMACPref", PRINTER_MAC).putString("PrinterCopiesPref", "1").commit();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER_MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        printed = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    synchronized (printed) {
                        printed.write(buffer, 0, n);
                    }
                }
            } catch (Exception e) {
                // the socket closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** What the printer received so far, in the printing code's charset. */
    protected String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), Charset.forName("737"));
        }
    }
}
