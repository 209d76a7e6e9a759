/*
 * Robolectric tests of login, sync and maintenance against the harness's WaveServer, reading
 * results from the app's SQLite file, the server's live JSON, the shared preferences and the main
 * screen's appointment list. They cover login online, offline and with a broken server. Other
 * cases are restoring a database backup through schema upgrades, Bluetooth vehicle discovery and
 * position reports, following a server URL change, sending queued packets first, and downloading
 * updates. The settings screen's effect on printing and loading is covered as well.
 */
package gr.belvitor.wavetask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import wavestub.WaveServer;

public class LoginSyncTest extends AppHarness {

    @After
    public void forgetLocation() {
        // MainActivity.LastLoc is static, so a location simulated in one test would otherwise
        // remain for the next.
        MainActivity.LastLoc = null;
    }

    /**
     * Appointment ids in the order the list shows them, used to check what a sync kept and how it
     * ordered it.
     */
    private List<String> rows() {
        ListView list = main.findViewById(R.id.appointmentslst);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((Appointment) list.getAdapter().getItem(i)).get_id());
        return ids;
    }

    private LoginActivity tryPin(String pin) {
        // Each try starts the app anew and does not wait for the result; callers wait for a
        // refusal or a finish.
        LoginActivity login = startApp();
        type(login, R.id.login_customercode, CUSTOMER);
        type(login, R.id.login_pintxt, pin);
        click(login, R.id.loginbtn);
        return login;
    }

    private void waitForRefusal(LoginActivity login) {
        // The wait matches the login_error toast text.
        waitFor("the refusal", () -> login.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal, the PIN field is cleared, the button stays enabled and the screen stays
        // open.
        assertEquals("", text(login, R.id.login_pintxt));
        assertTrue(login.findViewById(R.id.loginbtn).isEnabled());
        assertFalse(login.isFinishing());
        // Clearing the toasts keeps a later waitForRefusal from matching this refusal's toast.
        ShadowToast.reset();
    }

    private String query(String sql) {
        // Opens the app's database file directly, with flags 0, which is read-write.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("wavetask").getPath(), null, 0);
        try (Cursor c = db.rawQuery(sql, null)) {
            // Returns the first column of the first row as text, or null when the query finds no
            // row.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** A copy of the seed whose appversion is newer, with the apk beside it when withApk. */
    private void serveNewerVersion(boolean withApk) throws Exception {
        // A temporary folder holds the changed seed and, when withApk is set, a files/wavetask.apk
        // for the server to offer.
        Path dir = Files.createTempDirectory("wave");
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), "UTF-8"));
        // appversion "1.0.1" makes the server report a version that the app offers to update to.
        Files.write(dir.resolve("seed.json"), seed.put("appversion", "1.0.1").toString().getBytes("UTF-8"));
        if (withApk) {
            Files.createDirectories(dir.resolve("files"));
            Files.copy(Paths.get("stubs/files/wavetask.apk"), dir.resolve("files/wavetask.apk"));
        }
        server.stop();
        server = WaveServer.start(0, dir.resolve("seed.json").toString());
        prefs().edit().putString("ServerUrlPref", server.url()).commit();
        login("1111");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_available), shadowOf(offer).getMessage().toString());
        // The offer is accepted at once; each test then waits for the download or for the message.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loginOnlineStoresTheEmployeeAndRefusesAWrongPin() {
        // Bluetooth unsupported checks that login still works on a device without it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // on a phone without Bluetooth
        LoginActivity login = startApp();
        type(login, R.id.login_customercode, CUSTOMER);
        // With only the customer code typed, the login button stays disabled.
        assertFalse(login.findViewById(R.id.loginbtn).isEnabled());
        type(login, R.id.login_pintxt, "9999");
        click(login, R.id.loginbtn);
        waitForRefusal(login);

        type(login, R.id.login_pintxt, "1111");
        click(login, R.id.loginbtn);
        returnTo(main, login);
        waitForSync();
        // A successful online login stores the customer code and, after the sync, employee 1 with
        // PIN 1111 and today's appointments.
        assertEquals("DEMO", prefs().getString("CustomerPref", ""));
        assertEquals("1", query("select id from employees where pin='1111'"));
        assertEquals(Arrays.asList("601", "602", "604"), rows());
        // With the same app version there is no update offer, so no dialog was shown.
        assertNull("same version: no update offered", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineLoginChecksThePinLocallyAndAFailedSyncKeepsTheList() throws Exception {
        login("1111");
        List<String> before = rows();

        // no network: a PIN stored by the sync is accepted, an unknown one refused
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline checks.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        waitForRefusal(tryPin("9999"));
        // PIN 2222 is accepted offline because the first sync stored that employee. The result
        // intent carries the PIN as LOGIN_EMPLOYEE.
        LoginActivity login = tryPin("2222");
        assertTrue(login.isFinishing());
        assertEquals("2222", shadowOf(login).getResultIntent().getStringExtra("LOGIN_EMPLOYEE"));
        // The devices array grows by one for each login that reaches the server, so one entry
        // means the offline logins stayed local.
        assertEquals("only the first login reached the server", 1, server.data().getJSONArray("devices").length());
        shadowOf(cm).setActiveNetworkInfo(network);

        // a server that answers 404 with a JSON error: POST gives "", so the PIN is checked locally,
        // and the sync fails
        prefs().edit().putString("ServerUrlPref", server.url() + "/services/?q=gone&x=").commit();
        waitForRefusal(tryPin("9999"));
        login = tryPin("1111");
        returnTo(main, login);
        waitForSync();
        assertEquals(main.getString(R.string.sync_failed), text(main, R.id.statustxt));
        // The failed sync leaves the appointment list as it was before.
        assertEquals(before, rows());

        // a server that refuses the connection: the same local check
        server.stop();
        login = tryPin("3333");
        // A refused connection takes time to fail, so the test waits for the local login to
        // finish.
        waitFor("the local login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Puts an older database, changed by the statements, where the app finds a backup, and restores it. */
    private LoginActivity restore(String... changes) throws Exception {
        // The app looks for a backup at wavebackup/wavetask.db on external storage.
        File backup = new File(Environment.getExternalStorageDirectory(), "wavebackup/wavetask.db");
        backup.getParentFile().mkdirs();
        // The backup starts as a copy of the database shipped in the app's assets.
        try (InputStream in = app.getAssets().open("databases/wavetask.db")) {
            Files.copy(in, backup.toPath());
        }
        SQLiteDatabase old = SQLiteDatabase.openDatabase(backup.getPath(), null, 0);
        for (String sql : changes) old.execSQL(sql);
        // Employee 5 exists only in the backup, so finding them after start-up shows the backup
        // was restored.
        old.execSQL("INSERT INTO employees (id, name, pin, role) VALUES (5, 'Backup Person', '5555', 'DRIVER')");
        // Marking the backup as schema 6 makes restoring it go through the app's upgrade path,
        // after which the tests expect db_version 8.
        old.setVersion(6);
        old.close();
        return accept();
    }

    private LoginActivity accept() {
        LoginActivity login = startApp();
        // The restore offer must be the latest dialog on start-up; accepting it and idling the
        // looper runs the restore.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.restore_db_backup), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    @Test
    public void restoresABackupUpgradedToVersion8() throws Exception {
        // Both tables are dropped from the backup, and the upgrade recreates them: settings with
        // db_version 8 and an empty payment_methods.
        restore("DROP TABLE settings", "DROP TABLE payment_methods");
        assertEquals("Backup Person", query("select name from employees where pin='5555'"));
        assertEquals("8", query("select par_value from settings where par_name='db_version'"));
        assertEquals("0", query("select count(*) from payment_methods"));
    }

    @Test
    public void restoresABackupWhoseSettingsLackTheVersion() throws Exception {
        // With every settings row deleted, the backup carries no version value, and the restore
        // still keeps employee 5.
        restore("DELETE FROM settings", "DROP TABLE payment_methods");
        assertEquals("Backup Person", query("select name from employees where pin='5555'"));
        assertEquals("0", query("select count(*) from payment_methods"));
    }

    @Test
    public void aBackupThatCannotBeReadIsReportedAndTheAppGoesOn() throws Exception {
        // A folder in place of the file makes the restore fail. The app shows restore_db_error,
        // then logs in and syncs as usual.
        new File(Environment.getExternalStorageDirectory(), "wavebackup/wavetask.db").mkdirs(); // a folder, not a file
        LoginActivity login = accept();
        assertEquals(main.getString(R.string.restore_db_error), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_customercode, CUSTOMER);
        type(login, R.id.login_pintxt, "1111");
        click(login, R.id.loginbtn);
        returnTo(main, login);
        waitForSync();
        assertEquals(Arrays.asList("601", "602", "604"), rows());
    }

    @Test
    public void aVehicleDeviceFoundByBluetoothGoesWithTheLoginAndTasks() throws Exception {
        LoginActivity login = startApp();
        // Broadcasting ACTION_FOUND for a device named FMB_12345678 makes the login screen show
        // the device id 12345.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("FMB_12345678");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12345", text(login, R.id.devicetxt));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.98);
        fix.setLongitude(23.72);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        // The simulated fix is sent with the login's sync, and the server stores longitude 23.72
        // under the same device id.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        type(login, R.id.login_pintxt, "1111");
        type(login, R.id.login_customercode, CUSTOMER);
        click(login, R.id.loginbtn);
        returnTo(main, login);
        waitForSync();
        JSONArray devices = server.data().getJSONArray("devices"), positions = server.data().getJSONArray("positions");
        assertEquals("12345", devices.getJSONObject(devices.length() - 1).getString("deviceid"));
        assertEquals("12345", positions.getJSONObject(positions.length() - 1).getString("deviceid"));
        assertEquals("23.72", positions.getJSONObject(positions.length() - 1).getString("lon"));
    }

    @Test
    public void syncFollowsAServerUrlChangeAndListsTheDaysInTaskOrder() throws Exception {
        // the old address answers custinfo with the new one (the harness's server), which has its own data
        WaveServer old = WaveServer.start(0, "stubs/seed.json", server.url());
        try {
            prefs().edit().putString("ServerUrlPref", old.url()).commit();
            // Changes to server.data() take effect at once. The new address reports the surname
            // "Moved Carpets" and swaps the order of tomorrow's two appointments.
            JSONObject s = server.data();
            s.getJSONObject("customer").put("surname", "Moved Carpets");
            JSONArray tomorrow = s.getJSONArray("tasks").getJSONObject(1).getJSONArray("appointments");
            tomorrow.getJSONObject(0).put("order", 2);
            tomorrow.getJSONObject(1).put("order", 1);
            // stale local data, which the sync replaces
            DBAdapter db = new DBAdapter(app, true).open();
            // Stale local rows, which the sync must delete: PIN 9999 is checked below to be gone.
            db.insertProductType("99", "Stale type");
            db.insertEmployee("9", "Stale person", "9999", "");
            db.close();

            login("1111");
        } finally {
            old.stop();
        }
        // After the sync, the preferences hold the new address and the customer data from it.
        assertEquals(server.url(), prefs().getString("ServerUrlPref", ""));
        assertEquals("Moved Carpets Ltd", prefs().getString("CustomerNamePref", ""));
        assertEquals("ECONOMICS,SERVICES,CHECKS,TRIPS,DELIVERY", prefs().getString("MenuItemsPref", ""));
        assertTrue(prefs().getBoolean("PrinterSupportPref", false));
        assertEquals("7", query("select id from customer_info"));
        assertNull(query("select id from employees where pin='9999'"));
        // Exact row counts show each table was replaced by the server's data rather than added to.
        assertEquals("3 2 5 4 1 2", query("select (select count(*) from employees)||' '||(select count(*) from product_types)"
                + "||' '||(select count(*) from product_services)||' '||(select count(*) from consumables)"
                + "||' '||(select count(*) from check_templates)||' '||(select count(*) from payment_methods)"));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Spinner days = main.findViewById(R.id.days_spnr);
        // The spinner lists one entry per day that has tasks, today first and selected.
        assertEquals(2, days.getAdapter().getCount());
        assertEquals(day.format(new Date()), days.getSelectedItem());
        assertEquals(Arrays.asList("601", "602", "604"), rows());
        days.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // 86400000 ms is one day, so the second entry is tomorrow. Its list follows the swapped
        // order values: 612 before 611.
        assertEquals(day.format(new Date(System.currentTimeMillis() + 86400000L)), days.getSelectedItem());
        assertEquals(Arrays.asList("612", "611"), rows());
    }

    @Test
    public void theNextSyncSendsPendingsAndDropsWhatTheServerNoLongerHas() throws Exception {
        login("1111");
        JSONObject s = server.data();
        JSONArray tasks = s.getJSONArray("tasks");
        // One of today's appointments is cancelled with a status_time of now, and tasks.remove(1)
        // removes tomorrow's task.
        tasks.getJSONObject(0).getJSONArray("appointments").getJSONObject(1).put("status", "CANCELED")
                .put("status_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        tasks.remove(1);
        // and a status update queued on this device goes out first
        Packet done = new Packet();
        done.set_type("APPOINTMENT");
        done.set_extid("604");
        done.set_url(server.url() + "/services/?q=apmntstatus");
        done.set_packet("{\"customerid\":\"7\",\"id\":\"604\",\"status\":\"DONE\",\"emplid\":\"1\"}");
        DBAdapter db = new DBAdapter(app, false).open();
        db.insertHttpPacket(done);
        db.close();
        ((TextView) main.findViewById(R.id.statustxt)).setText("");
        shadowOf(main).clickMenuItem(R.id.sync);
        waitForSync();
        // Only 601 remains after the cancellation and the DONE status.
        assertEquals(Arrays.asList("601"), rows());
        // The queued update was the first status the server received, and the queue is then empty.
        assertEquals("604", s.getJSONArray("status_updates").getJSONObject(0).getString("id"));
        assertEquals("0", query("select count(*) from pending_packets"));
        // With tomorrow's task gone, the spinner holds only today.
        assertEquals(1, ((Spinner) main.findViewById(R.id.days_spnr)).getAdapter().getCount());
    }

    @Test
    public void aNewerVersionIsDownloadedFromTheServerAndInstalled() throws Exception {
        serveNewerVersion(true);
        // The download runs in the background, so the test waits until an activity is started.
        waitFor("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is saved under Download/wavatask.apk and must match the served apk byte for
        // byte. The install intent views it as a package archive.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/wavatask.apk");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/wavetask.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void anUpdateTheServerDoesNotHaveSaysSo() throws Exception {
        serveNewerVersion(false);
        // Without an apk, the server has nothing to send, so the app shows this message and starts
        // no installer.
        waitFor("the message", () -> "There is not an update".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    private void rowMenu(String id, int item) {
        ListView list = main.findViewById(R.id.appointmentslst);
        // Uses the row's position in the current list to build that row and open its menu.
        int pos = rows().indexOf(id);
        list.getAdapter().getView(pos, null, list).findViewById(R.id.menuBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // As in the document tests, the popup's listener is called directly and the looper is
        // idled so the chosen screen starts.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreWhatTheDocumentScreensAndLoadActivityRead() throws Exception {
        login("1111");
        usePrinter();
        // Removing the printer address and copy count leaves the settings screen as the only
        // source of these values.
        prefs().edit().remove("PrinterMACPref").remove("PrinterCopiesPref").commit();
        WaveServer old = server;
        // The new server is running before settings are saved; the old one is stopped only after
        // OK, so the loads below can succeed only from the new address.
        server = WaveServer.start(0, "stubs/seed.json");
        shadowOf(main).clickMenuItem(R.id.settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        // The spaces around the URL and the lower-case MAC check that the screen accepts them as
        // typed.
        type(settings, R.id.serverurltxt, " " + server.url() + " ");
        type(settings, R.id.printermactxt, PRINTER_MAC.toLowerCase());
        type(settings, R.id.printercopiestxt, "3");
        type(settings, R.id.docseriestxt, "Q");
        ((CheckBox) settings.findViewById(R.id.supportcamerachk)).setChecked(false);
        click(settings, R.id.okBtn);
        assertTrue(settings.isFinishing());
        old.stop();

        // the delivery document loads from the new address (the old one is gone), prints on the
        // printer set, in series Q, 3 copies, and is queued for the new address
        rowMenu("601", R.id.print);
        PrintDocumentActivity doc = next(main, PrintDocumentActivity.class);
        waitFor("the document", () -> doc.findViewById(R.id.printBtn).isEnabled());
        click(doc, R.id.printBtn);
        // Splitting on "AA: Q" gives one more part than there are matches when text follows the
        // last one, so 4 parts means three copies in series Q.
        waitFor("three copies", () -> printed().split("AA: Q").length == 4);
        // The queued packet's URL must start with the new address.
        assertTrue(query("select urltxt from pending_packets").startsWith(server.url() + "/"));

        rowMenu("601", R.id.done);
        LoadActivity load = next(main, LoadActivity.class);
        // With camera support turned off in settings, the load screen hides its camera preview.
        assertEquals(View.GONE, load.findViewById(R.id.previewView).getVisibility());
    }

    @Test
    public void gpsDistanceIsInMetresLongitudeFirst() {
        // Arguments are longitude, latitude, longitude, latitude, and the result is in metres. One
        // degree of latitude is 6371 km × π/180 ≈ 111195 m. At 60° north, one degree of longitude
        // is cos 60° = 0.5 of that, ≈ 55597 m.
        assertEquals(111195, Utils.gpsDistance(23.7, 37.9, 23.7, 38.9), 1);
        // a degree of longitude at 60 degrees north is half a degree of latitude
        assertEquals(55597, Utils.gpsDistance(0, 60, 1, 60), 1);
    }
}
