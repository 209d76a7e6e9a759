package gr.belvitor.wavetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.graphics.ImageFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Size;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import wavestub.WaveServer;

public class AppointmentActionsTest extends AppHarness {

    /**
     * The date part is spliced into every seeded time so the stops fall on the current day;
     * tripShowsStepsAndFiles reads characters 8-9 as the day and 5-6 as the month to build its
     * "dd/MM" suffix.
     */
    private final String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * Extra stops, put into the stand-in before login: task 901 today for employee 1 with a
     * delivery (3 codes), a pick-up at a client without coordinates, and a trip.
     */
    private void addMyTask() throws Exception {
        JSONObject s = server.data();
        // Company 561 has coordinates, two phones and a debt; 562 has no lat/lon and only phone2,
        // which the dial and address-based navigation checks rely on.
        s.getJSONArray("companies")
                .put(new JSONObject("{id:'561',surname:'Blue Lagoon',name:'Ltd',address:'Quay Road',number:'12',"
                        + "area:'Marina',postal_code:'20010',city:'Portville',phone1:'2200005555',phone3:'6977770000',"
                        + "lat:38.1,lon:23.9,debt:77.25,debt_points:4.5}"))
                .put(new JSONObject("{id:'562',surname:'Quiet Farm',address:'Olive Lane',city:'Farmtown',"
                        + "phone2:'2300006666',debt:0,debt_points:0}"));
        // The three stops are ordered 1 to 3; only 951 carries codes, and only 953 carries a trip
        // (two steps, one file), so each test picks the stop whose data it needs.
        s.getJSONArray("tasks").put(new JSONObject("{id:'901',employeeid:'1',start_time:'" + day + " 06:00:00',"
                + "appointments:[{id:'951',type:'DELIVER',companyid:'561',name:'Deliver blue rugs',order:1,"
                + "status:'PENDING',appoint_time:'" + day + " 06:15:00',comments_public:'Back door',"
                + "codes:['Q7001','Q7002','Q7003']},"
                + "{id:'952',type:'RECEIVE',companyid:'562',name:'Collect farm rug',order:2,status:'PENDING',"
                + "appoint_time:'" + day + " 06:45:00',comments_public:'Dogs loose',phone:'6944440000'},"
                + "{id:'953',type:'TRIP',companyid:'561',name:'Airport run',order:3,status:'PENDING',"
                + "appoint_time:'" + day + " 07:00:00',comments_public:'Two crew',trip:{name:'Crew to airport',"
                + "duration:42.5,distance:31.44,passengers:2,files:[{name:'Boarding list',path:'trips/route-611.txt'}],"
                + "steps:[{id:1,title:'Quay Road',lat:38.1,lon:23.9,stopTime:75,comments:'Gate B',"
                + "ETA:'" + day + "T06:05:00.000Z'},{id:2,title:'Airport',lat:37.94,lon:23.95}]}}]}"));
    }

    private void loginWithMyTask() throws Exception {
        // With the camera option off, LoadActivity shows no preview and codes can only arrive by
        // typing.
        prefs().edit().putBoolean("SupportCameraPref", false).commit();
        addMyTask();
        login("1111");
    }

    private ListView list() {
        return main.findViewById(R.id.appointmentslst);
    }

    /**
     * Scans the current adapter on every call and returns -1 when the appointment is not listed,
     * which is how tests assert that a done or cancelled stop left the list.
     */
    private int pos(String id) {
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            if (((Appointment) list().getAdapter().getItem(i)).get_id().equals(id)) return i;
        return -1;
    }

    private View row(String id) {
        assertTrue("no row for " + id, pos(id) >= 0);
        // Builds a fresh row view with no view to reuse, so it reflects the adapter's data at this
        // moment.
        return list().getAdapter().getView(pos(id), null, list());
    }

    /** Opens the row's (or a trip step's) menu button and picks the item. */
    private void menu(View row, int item) {
        // Clicking the button lets the app build and show its popup; the chosen item is then fed
        // straight to the popup's listener, and the idle runs whatever that posted.
        row.findViewById(R.id.menuBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches every task's appointments, returning null when no appointment has the id, as the
     * check for a missing copy 954 uses.
     */
    private JSONObject serverApp(String id) throws Exception {
        JSONArray tasks = server.data().getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONArray a = tasks.getJSONObject(i).getJSONArray("appointments");
            for (int j = 0; j < a.length(); j++)
                if (a.getJSONObject(j).getString("id").equals(id)) return a.getJSONObject(j);
        }
        return null;
    }

    /** Types a code into the scan field and moves on to the hidden field, as a scan does. */
    private void scan(Activity a, String code) {
        type(a, R.id.productCode, code);
        // The app handles the code once focus leaves the field, and the idle lets that run before
        // the test reads the list.
        a.findViewById(R.id.hiddenTxt).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands LoadActivity's result to MainActivity and waits for the sync that follows. */
    private void finishLoad(LoadActivity load) {
        ((TextView) main.findViewById(R.id.statustxt)).setText(""); // so waitForSync waits for this one
        returnTo(main, load);
        waitForSync();
    }

    private LoadActivity open(String id, int item) {
        menu(row(id), item);
        return next(main, LoadActivity.class);
    }

    /**
     * A code missing from the list fails the test outright rather than reading as unticked.
     */
    private boolean ticked(LoadActivity load, String code) {
        ListView codes = load.findViewById(R.id.listview);
        for (int i = 0; i < codes.getAdapter().getCount(); i++) {
            ListItem item = (ListItem) codes.getAdapter().getItem(i);
            if (item.get_id().equals(code)) return item.isSelected();
        }
        throw new AssertionError(code + " not listed");
    }

    /**
     * The time box shows the appointment's time, or the distance while the main screen is in
     * distance view.
     */
    private String time(String id) {
        return ((TextView) row(id).findViewById(R.id.appTimetxt)).getText().toString();
    }

    private Intent started(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the intent off the queue, so each call yields the next started screen, or null
        // when none was started.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void completeDeliveryWithCameraOnAndTypedCodes() throws Exception {
        // the camera option is on (its default); a back camera stands in for the device's
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics scc = Shadow.extract(cc);
        scc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        scc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        scc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder().addOutputSize(33, new Size(800, 600));
        for (int format : new int[]{ImageFormat.YUV_420_888, ImageFormat.PRIVATE})
            sizes.addOutputSize(format, new Size(800, 600)).addOutputSize(format, new Size(320, 240));
        scc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
        addMyTask();
        login("1111");
        LoadActivity load = open("951", R.id.done);
        // Waiting for the OPEN state shows LoadActivity bound the camera, since this test leaves
        // the camera option at its default.
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(load);
        waitFor("CameraX", provider::isDone);
        CameraInfo camera = provider.get().getAvailableCameraInfos().get(0);
        waitFor("LoadActivity to open the camera", () -> camera.getCameraState().getValue() != null
                && camera.getCameraState().getValue().getType() == CameraState.Type.OPEN);
        // The info text is the company's surname and name, the action, CRLF, then the type label
        // and the count of codes (3); the amount 4.50 matches company 561's debt_points of 4.5
        // shown with two decimals.
        assertEquals("Blue Lagoon Ltd - Done\r\n" + load.getString(R.string.deliver) + " - 3", text(load, R.id.infoTxt));
        assertEquals("4.50", text(load, R.id.euroTxt));

        // A listed code ticks only its own row and clears the field for the next scan.
        scan(load, "Q7002");
        assertTrue(ticked(load, "Q7002"));
        assertFalse(ticked(load, "Q7001"));
        assertEquals("", text(load, R.id.productCode));
        // A code that matches no row raises a dialog titled with that code.
        scan(load, "ZZ999");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ZZ999", shadowOf(alert).getTitle());
        assertEquals(load.getString(R.string.wrong_code), shadowOf(alert).getMessage());
        type(load, R.id.euroTxt, "15.50");
        type(load, R.id.comments, "Left with the neighbour");
        ((CheckBox) load.findViewById(R.id.repeatchk)).setChecked(true);
        click(load, R.id.okBtn);
        finishLoad(load);

        JSONObject sent = server.data().getJSONArray("status_updates").getJSONObject(0);
        assertEquals("951", sent.getString("id"));
        assertEquals("DONE", sent.getString("status"));
        assertEquals("15.50", sent.getString("payment"));
        assertEquals("Left with the neighbour", sent.getString("comments"));
        // Matched codes go in codes and the unmatched scan goes in scan_codes: Q7002 appears only
        // in the first, ZZ999 only in the second.
        assertEquals("[\"Q7002\"]", sent.getJSONArray("codes").toString());
        assertEquals("[\"ZZ999\"]", sent.getJSONArray("scan_codes").toString());
        assertEquals("1", sent.getString("new_appointment"));
        assertEquals("DONE", serverApp("951").getString("status"));
        assertEquals(-1, pos("951"));
        // "repeat" made the server add a pending copy, which the sync brought into the list
        assertEquals("DELIVER", ((Appointment) list().getAdapter().getItem(pos("954"))).get_type());
    }

    @Test
    public void cancelAsksForNoCodes() throws Exception {
        loginWithMyTask();
        LoadActivity load = open("951", R.id.cancel);
        assertEquals("Blue Lagoon Ltd - Cancel\r\n" + load.getString(R.string.deliver) + " - 3", text(load, R.id.infoTxt));
        // A cancel needs no codes, so both the code list and the scan field are hidden, and the
        // amount starts at 0.00 instead of the company's points.
        assertEquals(View.GONE, load.findViewById(R.id.listview).getVisibility());
        assertEquals(View.GONE, load.findViewById(R.id.productCode).getVisibility());
        assertEquals("0.00", text(load, R.id.euroTxt));
        type(load, R.id.comments, "Shop closed");
        click(load, R.id.okBtn);
        finishLoad(load);

        JSONObject sent = server.data().getJSONArray("status_updates").getJSONObject(0);
        assertEquals("CANCELED", sent.getString("status"));
        assertEquals("Shop closed", sent.getString("comments"));
        assertEquals(0, sent.getJSONArray("codes").length());
        assertEquals("0", sent.getString("new_appointment"));
        assertEquals("CANCELED", serverApp("951").getString("status"));
        assertEquals(-1, pos("951"));
        assertNull(serverApp("954")); // no "repeat", no copy
    }

    @Test
    public void showDeliveryCodes() throws Exception {
        loginWithMyTask();
        menu(row("951"), R.id.codes);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deliver blue rugs", shadowOf(dialog).getTitle());
        assertEquals("[Q7001, Q7002, Q7003]", Arrays.toString(shadowOf(dialog).getItems()));
    }

    @Test
    public void sendToEndOfItsTask() throws Exception {
        loginWithMyTask();
        // 951 moves from order 1 to 3 and the others shift up by one, so the list reads 952, 953,
        // 951.
        menu(row("951"), R.id.send_to_end);
        waitFor("the new order", () -> pos("951") == 2);
        assertEquals(0, pos("952"));
        assertEquals(1, pos("953"));
        assertEquals(3, serverApp("951").getInt("order"));
        assertEquals(1, serverApp("952").getInt("order"));
    }

    @Test
    public void timeBoxShowsClientSummary() throws Exception {
        loginWithMyTask();
        row("951").findViewById(R.id.appTimetxt).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Blue Lagoon Ltd", shadowOf(dialog).getTitle());
        // The message joins number to address and area, postal code to city, phone1 and phone3
        // with a comma, then the stop's public comments, the debt and the points with two decimals
        // (4.5 becomes 4.50).
        assertEquals("Client info\nQuay Road 12, Marina\n20010, Portville\n2200005555,6977770000\n\n"
                + "Comments\nBack door\n\nDebt: 77.25\nPoints: 4.50", shadowOf(dialog).getMessage());
    }

    @Test
    public void callAndNavigate() throws Exception {
        loginWithMyTask();
        // The number dialled is company 562's phone2, not the stop's own phone value.
        menu(row("952"), R.id.phone);
        Intent dial = started(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2300006666", dial.getDataString());
        menu(row("951"), R.id.navigate);
        Intent map = started(main);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // With coordinates, both parts of the geo URI carry them with five decimals (38.1 becomes
        // 38.10000) and the intent is aimed at the maps app.
        assertEquals("geo:38.10000,23.90000?q=38.10000,23.90000", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        menu(row("952"), R.id.navigate);
        // Without coordinates the query falls back to address and city, with spaces encoded as
        // %20.
        assertEquals("geo:0,0?q=Olive%20Lane%20Farmtown", started(main).getDataString());
    }

    @Test
    public void distanceViewWithLocationFix() throws Exception {
        MainActivity.LastLoc = null; // a fresh process has no fix yet
        loginWithMyTask();
        click(main, R.id.viewBtn);
        assertEquals("--", time("951"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.0); // 0.1 degree south of Blue Lagoon: 11.1 km
        fix.setLongitude(23.9);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Distance is shown in km with one decimal.
        assertEquals("11.1", time("951"));
        assertEquals("--", time("952")); // no coordinates
        // A second click switches back from distances to times, so 951 shows its 06:15 appointment
        // time again.
        click(main, R.id.viewBtn);
        assertEquals("06:15", time("951"));
    }

    @Test
    public void tripShowsStepsAndFiles() throws Exception {
        loginWithMyTask();
        row("953").findViewById(R.id.appTitletxt).performClick();
        TripActivity trip = next(main, TripActivity.class);
        assertEquals("Crew to airport", text(trip, R.id.titletxt));
        assertEquals("Two crew", text(trip, R.id.details1txt));
        // The step's ETA ends in Z and the harness set the default zone to UTC, so 06:05 is shown
        // unshifted, followed by day/month.
        assertEquals("06:05 " + day.substring(8) + "/" + day.substring(5, 7), text(trip, R.id.departureedt));
        assertEquals("42.5", text(trip, R.id.durationedt));
        // 31.44 is shown with one decimal.
        assertEquals("31.4", text(trip, R.id.distanceedt));
        assertEquals("2", text(trip, R.id.personsedt));
        ListView steps = trip.findViewById(R.id.listview);
        assertEquals(2, steps.getAdapter().getCount());
        View step = steps.getAdapter().getView(0, null, steps);
        assertEquals("Quay Road", ((TextView) step.findViewById(R.id.appTitletxt)).getText().toString());
        // A stopTime of 75 minutes is shown as hours and minutes, 01h 15m.
        assertEquals("Stop time:01h 15m", ((TextView) step.findViewById(R.id.details1txt)).getText().toString());
        menu(step, R.id.navigate);
        assertEquals("geo:38.10000,23.90000?q=38.10000,23.90000", started(trip).getDataString());
        // Done and cancel on a trip step start no screen and leave the trip screen open.
        menu(step, R.id.done);
        menu(step, R.id.cancel);
        assertNull(started(trip));
        assertFalse(trip.isFinishing());

        TextView files = trip.findViewById(R.id.details2txt);
        assertEquals("Boarding list", files.getText().toString().trim());
        URLSpan[] links = ((Spanned) files.getText()).getSpans(0, files.length(), URLSpan.class);
        // The file's path is appended to the server URL under /files/.
        assertEquals(server.url() + "/files/trips/route-611.txt", links[0].getURL());
        HttpURLConnection get = (HttpURLConnection) new URL(links[0].getURL()).openConnection();
        assertEquals(200, get.getResponseCode());
        try (InputStream in = get.getInputStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/files/trips/route-611.txt")), in.readAllBytes()));
        }
    }

    @Test
    public void typedCodeRulesAndLeavingWithoutSaving() throws Exception {
        loginWithMyTask();
        LoadActivity load = open("951", R.id.done);
        assertEquals(View.GONE, load.findViewById(R.id.previewView).getVisibility()); // camera option off
        scan(load, "00Q7003"); // leading zeros are dropped before the match
        assertTrue(ticked(load, "Q7003"));
        // No wrong-code dialog was shown, so the code after zero-stripping counted as a match.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Leaving through cancel keeps 951 first in the list.
        click(load, R.id.cancelBtn);
        returnTo(main, load);
        assertEquals(0, pos("951"));
        // Asks the local database for HTTP packets under an always-true condition and expects
        // null, showing that leaving without saving stored nothing to send.
        DBAdapter db = new DBAdapter(app, false);
        db.open();
        assertNull(db.getHttpPackets("1=1"));
        db.close();
    }

    @Test
    public void statusMadeOfflineIsSentAtTheNextSync() throws Exception {
        loginWithMyTask();
        int port = new URL(server.url()).getPort();
        server.stop();
        LoadActivity load = open("952", R.id.cancel);
        click(load, R.id.okBtn);
        finishLoad(load);
        assertEquals(main.getString(R.string.sync_failed), text(main, R.id.statustxt));
        assertEquals(1, pos("952"));

        server = WaveServer.start(port, "stubs/seed.json");
        addMyTask();
        ((TextView) main.findViewById(R.id.statustxt)).setText("");
        shadowOf(main).clickMenuItem(R.id.sync);
        waitForSync();
        assertEquals(-1, pos("952"));
        assertEquals("CANCELED", serverApp("952").getString("status"));
    }

    @Test
    public void sendToEndAfterAStopOfTheTaskWasDone() throws Exception {
        loginWithMyTask();
        LoadActivity load = open("951", R.id.done);
        click(load, R.id.okBtn);
        finishLoad(load);
        menu(row("952"), R.id.send_to_end);
        waitFor("952 after 953", () -> pos("952") > pos("953"));
        assertTrue(serverApp("952").getInt("order") > serverApp("953").getInt("order"));
    }
}
