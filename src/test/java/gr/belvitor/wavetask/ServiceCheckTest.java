/*
 * Runs service actions and product checks through their screens, then inspects both the local
 * packet queue and what the server received. Each test logs in, opens a product from an
 * appointment or through search, answers the camera intent with a JPEG written to the backup
 * folder, fills consumables, team or check results, and presses print. The helpers read list rows
 * and adapter models, wait for the server's lists to grow, and compare uploaded photo bytes with
 * the local copies. The static last location is reset before and after each test so a fix never
 * carries over.
 */
package gr.belvitor.wavetask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Service actions and product checks, on a phone tall enough to show the check points. */
@Config(qualifiers = "h1000dp")
public class ServiceCheckTest extends AppHarness {

    /**
     * Runs on both sides of each test because the field is static and outlives a test:
     * serviceActionOnAppointment expects no lat, while serviceOnNewProductOfSearchedClient
     * simulates a fix.
     */
    @Before
    @After
    public void forgetLocation() {
        MainActivity.LastLoc = null;
    }

    @Test
    public void serviceActionOnAppointment() throws Exception {
        login("2222");
        usePrinter();
        ActionDocumentActivity screen = openAppointment("621", ActionDocumentActivity.class);
        takePhoto(screen); // the before-photo is asked for on start
        // Waits until the print button's label turns to the add-product text before touching the
        // services.
        waitFor("the printer", () -> text(screen, R.id.printBtn).equals(screen.getString(R.string.add_product)));
        ExpandableListView services = screen.findViewById(R.id.productlst);
        assertEquals("[Washing, Edge repair]", names(services, "To do"));
        assertEquals("[Stain removal]", names(services, "Extras"));
        // Washing comes with 0.5 of detergent, raised to 2, plus 1.5 of thread; Edge repair keeps its 2 of thread
        consumables(screen, pick(services, "Washing"), "Detergent 1L", "2", "Edge thread", "1.5");
        consumables(screen, pick(services, "Edge repair"));
        tap(screen, R.id.list_ChangeBtn);
        // Totals add across services: thread is 1.5 from Washing plus 2 from Edge repair, 3.5;
        // consumables no service used are still listed with 0.
        assertEquals("[Detergent 1L: 2, Edge thread: 3.5, Moth spray: 0, Stain remover: 0]", rows(screen, R.id.consumableslst));
        tap(screen, R.id.employeesBtn);
        AlertDialog team = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Items 1 and 2 are ticked and item 0 left out, which the action records as selected 0, 1,
        // 1.
        shadowOf(team).clickOnItem(1);
        shadowOf(team).clickOnItem(2);
        team.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        press(screen, R.id.photoEndBtn);
        takePhoto(screen);
        // With both photos taken the button shows the action count, 2, and the done mark.
        assertEquals(screen.getString(R.string.actions) + " (2)\n" + screen.getString(R.string.isdone), text(screen, R.id.printBtn));
        waitFor("the duration", () -> text(screen, R.id.durationtxt).equals("0"));
        long pressed = System.currentTimeMillis();
        press(screen, R.id.printBtn);
        assertTrue("the screen waits for the printer on its own thread", System.currentTimeMillis() - pressed < 5000);
        // Each photo is queued as its own IMAGE packet ahead of the ACTION that names them.
        assertEquals("[IMAGE, IMAGE, ACTION]", queued());
        returnTo(main, screen);
        JSONObject action = lastOf("actions");

        // the action as the ACTION packet carries it
        assertEquals("[1 202 A1002 502 2 0]", fields(new JSONArray().put(action),
                "ServiceOnProduct", "prodid", "code", "clientid", "emplid", "duration"));
        // The date must have the form yyyy-MM-dd HH:mm:ss.
        assertTrue(action.getString("date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertFalse(action.has("lat")); // no location fix yet
        JSONArray srv = action.getJSONArray("services");
        // Both services are DONE with before- and after-photo taken; the next test's service, with
        // only a before-photo, goes out PENDING.
        assertEquals("[11 DONE, 13 DONE]", fields(srv, "serviceid", "status"));
        // only the consumables used, by id, with six decimals
        assertEquals("[1 DET-01 2.000000, 3 THR-01 1.500000]", fields(srv.getJSONObject(0).getJSONArray("consumables"), "id", "code", "quantity"));
        // Edge repair was confirmed unchanged, so its preset 2 of thread is sent.
        assertEquals("[3 THR-01 2.000000]", fields(srv.getJSONObject(1).getJSONArray("consumables"), "id", "code", "quantity"));
        assertEquals("[Driverson Alex 0, Fixwell Mara 1, Bossly Nico 1]", fields(action.getJSONArray("team"), "name", "selected"));
        assertUploaded(action.getJSONArray("images"), 2);
        // The server's product 202 now has both services DONE, updated by the action.
        assertEquals("[{\"serviceid\":\"11\",\"status\":\"DONE\"},{\"serviceid\":\"13\",\"status\":\"DONE\"}]",
                product("202").getJSONArray("services").toString());
        String slip = printed();
        // The slip carries the report title, the ticked employee, the product name and code, each
        // service done and their total, 2.
        assertTrue(slip, slip.contains("Service report\n") && slip.contains("EMPL: Fixwell Mara\n")
                && slip.contains("BLUE HALL RUNNER\nPRODUCT CODE: A1002\n\n  Washing\n  Edge repair\n\nTOTAL: 2\n"));
    }

    @Test
    public void serviceOnNewProductOfSearchedClient() throws Exception {
        login("2222");
        // With the printer preference off, print needs no printer set-up.
        prefs().edit().putBoolean("PrinterSupportPref", false).commit();
        start("Hilltop", "Hilltop Hotel SA", 2); // service action
        ActionDocumentActivity screen = next(main, ActionDocumentActivity.class);
        assertEquals("V00001_C0502", text(screen, R.id.productCode));
        ((Spinner) screen.findViewById(R.id.producttype_spnr)).setSelection(1, false); // Rug
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the second type, Rug, turns the generated code from V00001 to V00002, and the
        // action later carries typeid 2.
        assertEquals("V00002_C0502", text(screen, R.id.productCode));
        ExpandableListView services = screen.findViewById(R.id.productlst);
        assertEquals("[Moth protection]", names(services, "Extras"));
        takePhoto(screen); // only the before-photo, so the service stays PENDING
        consumables(screen, pick(services, "Moth protection"), "Moth spray", ""); // its preset 1 cleared
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.99);
        here.setLongitude(23.75);
        here.setTime(System.currentTimeMillis());
        // The fix arrives before print, so the action print creates carries lat 37.99 and lon
        // 23.75.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        press(screen, R.id.printBtn);
        assertEquals("[IMAGE, ACTION]", queued());
        returnTo(main, screen);
        JSONObject action = lastOf("actions");

        // ServiceOnProduct 0 marks a new product: its alias equals its generated code, and it has
        // no product id or code.
        assertEquals("[0 2 V00002_C0502 V00002_C0502 502 37.99 23.75]", fields(new JSONArray().put(action),
                "ServiceOnProduct", "typeid", "productcode", "productalias", "clientid", "lat", "lon"));
        assertFalse(action.has("prodid") || action.has("code"));
        JSONArray srv = action.getJSONArray("services");
        // Clearing the only consumable leaves an empty list.
        assertEquals("[22 PENDING []]", fields(srv, "serviceid", "status", "consumables"));
        assertUploaded(action.getJSONArray("images"), 1);

        // the stand-in registered the new product with its service as sent, and a search finds it
        assertEquals("[22 PENDING]", fields(lastOf("products").getJSONArray("services"), "serviceid", "status"));
        start("V00002_C0502", "V00002_C0502", 0); // service action
        ActionDocumentActivity again = next(main, ActionDocumentActivity.class);
        assertEquals("V00002_C0502", text(again, R.id.productCode));
        assertEquals("[Moth protection]", names(again.findViewById(R.id.productlst), "Extras"));
        // an action on the product, now an existing one, carries the product's own type
        takePhoto(again);
        consumables(again, pick(again.findViewById(R.id.productlst), "Moth protection"));
        press(again, R.id.printBtn);
        returnTo(main, again);
        // The first action already makes lastOf's list non-empty, so the second needs its own
        // wait.
        waitFor("the second action", () -> server.data().optJSONArray("actions").length() > 1);
        // ServiceOnProduct is now 1 while typeid stays 2, the product's own type.
        assertEquals("[1 2]", fields(new JSONArray().put(lastOf("actions")), "ServiceOnProduct", "typeid"));
    }

    @Test
    public void productCheckOnAppointment() throws Exception {
        // data of our own: the first point offers edge thread as well as detergent
        server.data().getJSONArray("check_templates").getJSONObject(0).getJSONObject("details")
                .getJSONArray("steps").getJSONObject(0).getJSONArray("connected_consumables").put("3");
        login("1111");
        usePrinter();
        CheckProductActivity screen = openAppointment("604", CheckProductActivity.class);
        takePhoto(screen);
        // Waits for the print label, with 3 on its second line, before reading the points.
        waitFor("the printer", () -> text(screen, R.id.printBtn).equals(screen.getString(R.string.print) + "\n3"));
        ListView points = screen.findViewById(R.id.productlst);
        // the product's pending services 11 and 12 make their points FAILED; Edges has none pending
        assertEquals("[Dust and dirt FAILED, Stains FAILED, Edges CHECKED]", results(points));
        Spinner dustCons = points.getChildAt(0).findViewById(R.id.list_consumablespinner);
        // The added id 3 gives the first point a second consumable, so its spinner has two
        // entries.
        assertEquals(2, dustCons.getCount());
        dustCons.setSelection(1, false); // Edge thread, which asks for a quantity
        quantity(""); // no number: the quantity stays
        assertEquals(1, ((CheckPoint) points.getAdapter().getItem(0)).get_quantity());
        dustCons.setSelection(0, false);
        // Switching away and back asks for a quantity each time: 2 goes with detergent, then 4
        // with edge thread, and the point keeps the last, id 3 with 4.
        quantity("2");
        dustCons.setSelection(1, false);
        quantity("4");
        ((CheckListAdapter) points.getAdapter()).notifyDataSetChanged(); // the rows are drawn again
        // A second of frames lets the redrawn rows bind to the updated models before getChildAt
        // reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        result(points, 1, 0); // CHECKED is refused where a pending service made it FAILED
        assertEquals(screen.getString(R.string.create_action), ShadowToast.getTextOfLatestToast());
        result(points, 2, 2); // Edges DONE
        assertEquals("[Dust and dirt FAILED, Stains FAILED, Edges DONE]", results(points));
        press(screen, R.id.printBtn); // a DONE point needs an after-photo first
        assertFalse(screen.isFinishing());
        takePhoto(screen);
        type(screen, R.id.comments, "Frayed corner");
        press(screen, R.id.printBtn);
        // A check that is not all CHECKED also yields an ACTION with the same photos, queued after
        // the CHECK.
        assertEquals("[IMAGE, IMAGE, CHECK, ACTION]", queued());
        returnTo(main, screen);
        JSONObject check = lastOf("checks");

        // One FAILED point makes the whole check FAILED.
        assertEquals("[201 1 FAILED]", fields(new JSONArray().put(check), "customer_productid", "customer_checkid", "result"));
        JSONArray details = check.getJSONArray("details");
        // Only the DONE point lists a job, 103; points left FAILED list none.
        assertEquals("[Dust and dirt FAILED [], Stains FAILED [], Edges DONE [\"103\"]]", fields(details, "name", "responce", "jobs"));
        // (Robolectric's Spinner answers the refusal's reset at once, inside the refused choice, which then
        // clears the Stains point's consumable; a device answers it after, so only Dust's is asserted)
        assertEquals("[3 4]", fields(new JSONArray().put(details.getJSONObject(0)), "consumables", "quantity"));
        assertUploaded(check.getJSONArray("photos"), 2);
        JSONObject action = lastOf("actions");
        assertEquals("[201 1]", fields(new JSONArray().put(action), "prodid", "emplid"));
        assertEquals(check.getJSONArray("photos").toString(), action.getJSONArray("images").toString());
        // The action lists the product's services: 11 and 12 still PENDING, 13 DONE alongside the
        // Edges point.
        assertEquals("[11 PENDING, 12 PENDING, 13 DONE]", fields(action.getJSONArray("services"), "serviceid", "status"));
        String slip = printed();
        // Counts titles by split: two titles give three pieces, minus one is 2; the -1 limit keeps
        // a trailing empty piece, so a title at the very end still counts.
        assertEquals(2, slip.split("Check report\n", -1).length - 1);
        assertTrue(slip, slip.contains("  Dust and dirt:FAILED\n  Stains:FAILED\n  Edges:DONE\n"));
        assertTrue(slip, slip.contains("COMMENTS\nFrayed corner\n"));
    }

    @Test
    public void aCheckWithoutLocalDataCloses() {
        // No login runs in this test, so the screen finds no local data for type 1, closes at once
        // and shows the update-data message.
        Intent open = new Intent(app, CheckProductActivity.class).putExtra("product_typeid", "1").putExtra("services", "");
        CheckProductActivity screen = Robolectric.buildActivity(CheckProductActivity.class, open).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.update_data_comment), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkOfSearchedProductPassesWithoutAction() throws Exception {
        login("3333");
        prefs().edit().putBoolean("PrinterSupportPref", false).commit();
        start("A1004", "Lounge carpet", 1); // check
        CheckProductActivity screen = next(main, CheckProductActivity.class);
        // The first screen the check starts is answered as cancelled, so no photo is taken and the
        // check's photos come out empty.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        ListView points = screen.findViewById(R.id.productlst);
        // A1004's services are all done, so every point starts CHECKED; one set FAILED and back counts as CHECKED
        assertEquals("[Dust and dirt CHECKED, Stains CHECKED, Edges CHECKED]", results(points));
        result(points, 2, 1);
        result(points, 2, 0);
        press(screen, R.id.printBtn);
        // With every point CHECKED only a CHECK packet is queued, with no photos and no action, as
        // the server's empty actions list confirms.
        assertEquals("[CHECK]", queued());
        returnTo(main, screen);
        JSONObject check = lastOf("checks");
        assertEquals("[205 CHECKED []]", fields(new JSONArray().put(check), "customer_productid", "result", "photos"));
        assertEquals(0, server.data().getJSONArray("actions").length());
    }

    // ---- the screens ----------------------------------------------------------------------------

    private <T extends Activity> T openAppointment(String id, Class<T> type) {
        // Finds the appointment by id in the main list's adapter, builds its row and clicks the
        // title, then waits until main has started a screen and returns it as the given type; an
        // unknown id fails the test.
        ListView list = main.findViewById(R.id.appointmentslst);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Appointment) list.getAdapter().getItem(i)).get_id().equals(id)) {
                // getView with no recycled view builds the row, so an appointment drawn off screen
                // can still be clicked.
                list.getAdapter().getView(i, null, list).findViewById(R.id.appTitletxt).performClick();
                waitFor("the product", () -> shadowOf(main).peekNextStartedActivity() != null);
                return next(main, type);
            }
        }
        throw new AssertionError("no appointment " + id);
    }

    /** Picks the camera where the screen offers a choice, and hands back a picture made here. */
    private void takePhoto(Activity screen) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing list dialog is answered, with its first item; without one the screen must
        // have started the camera itself, as the check below requires.
        if (choice != null && choice.isShowing() && choice.getListView() != null) shadowOf(choice).clickOnItem(0);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The JPEG goes to wavebackup/temp.jpg before RESULT_OK is delivered, so the picture is in
        // place when the screen handles the result; assertUploaded later compares the copies kept
        // under wavebackup/photos.
        File dir = new File(Environment.getExternalStorageDirectory(), "wavebackup");
        dir.mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "temp.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2); // photos are named by the millisecond
    }

    /** Types the quantity into the dialog the consumable's choice opened, and OKs it. */
    private void quantity(String text) {
        // Idles first so the dialog opened by the spinner's choice exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.emplInput)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Presses a button the user can press. */
    private void press(Activity a, int id) {
        // Unlike tap, fails on a disabled button, so a screen that refuses an action by disabling
        // it fails the test.
        assertTrue("the button is disabled", a.findViewById(id).isEnabled());
        tap(a, id);
    }

    private void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted, such as dialogs and started screens, before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String names(ExpandableListView list, String group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        // The group test sits in the inner loop's condition, so groups with other names add
        // nothing; "To do" yields [Washing, Edge repair].
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; group.equals(adapter.getGroup(g)) && c < adapter.getChildrenCount(g); c++)
                names.add(((CustService) adapter.getChild(g, c)).get_name());
        return names.toString();
    }

    /** Taps the service's row, which selects it and opens its consumables. */
    private ConsumableSelectActivity pick(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (((CustService) adapter.getChild(g, c)).get_name().equals(name)) {
                    // Clicking the built child view acts as a tap on the row; the selection screen
                    // is then taken from the activity that owns the list.
                    adapter.getChildView(g, c, false, null, list).performClick();
                    return next((Activity) list.getContext(), ConsumableSelectActivity.class);
                }
        throw new AssertionError("no service " + name);
    }

    /** Types the quantities (name, text, ...) and confirms them to the screen. */
    private void consumables(Activity screen, ConsumableSelectActivity select, String... quantities) {
        ListView list = select.findViewById(R.id.listview);
        // Arguments come as name, text pairs, so q steps by 2; with none the preset quantities are
        // confirmed as they stand, as for Edge repair. Only rows drawn on screen are searched.
        for (int q = 0; q < quantities.length; q += 2)
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i).findViewById(R.id.consumableNametxt)).getText().toString().equals(quantities[q]))
                    ((EditText) list.getChildAt(i).findViewById(R.id.consumableQuantitytxt)).setText(quantities[q + 1]);
        click(select, R.id.okBtn);
        returnTo(screen, select);
    }

    private String rows(Activity a, int id) {
        ListView list = a.findViewById(id);
        List<String> rows = new ArrayList<>();
        // Each drawn row becomes "title: quantity" with the quantity label removed, e.g. "Edge
        // thread: 3.5".
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.details)).getText().toString()
                    .replace(a.getString(R.string.quantity) + ": ", ""));
        return rows.toString();
    }

    private String results(ListView points) {
        List<String> rows = new ArrayList<>();
        // Reads the adapter's CheckPoint models, not the views, so every point counts even when
        // not drawn.
        for (int i = 0; i < points.getAdapter().getCount(); i++) {
            CheckPoint p = (CheckPoint) points.getAdapter().getItem(i);
            rows.add(p.get_name() + " " + p.get_result());
        }
        return rows.toString();
    }

    /** Chooses the response at index for the check point in row. */
    private void result(ListView points, int row, int index) {
        ((Spinner) points.getChildAt(row).findViewById(R.id.list_resultspinner)).setSelection(index, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the frames that follow
    }

    // ---- what was queued and what the server got -------------------------------------------------

    private String queued() {
        DBAdapter db = new DBAdapter(app, false);
        db.open();
        List<String> types = new ArrayList<>();
        // "1=1" matches every packet, and ordering by id lists them as queued, oldest first.
        for (Packet p : db.getHttpPackets("1=1 ORDER BY id")) types.add(p.get_type());
        db.close();
        return types.toString();
    }

    private JSONObject lastOf(String list) throws Exception {
        // Passes once the list has any entry; a caller expecting more entries waits for them
        // first.
        waitFor("the " + list + " on the server", () -> server.data().optJSONArray(list).length() > 0);
        JSONArray a = server.data().getJSONArray(list);
        return a.getJSONObject(a.length() - 1);
    }

    private JSONObject product(String id) throws Exception {
        JSONArray products = server.data().getJSONArray("products");
        for (int i = 0; i < products.length(); i++)
            if (products.getJSONObject(i).getString("id").equals(id)) return products.getJSONObject(i);
        throw new AssertionError("no product " + id);
    }

    /** Each item's values of the keys, joined by spaces ("" for a key it lacks). */
    private String fields(JSONArray items, String... keys) throws Exception {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            List<String> values = new ArrayList<>();
            // optString gives "" for a missing key and JSON text for nested values, so an empty
            // array shows as [] and an action reads "[1 202 A1002 502 2 0]".
            for (String k : keys) values.add(items.getJSONObject(i).optString(k));
            rows.add(String.join(" ", values));
        }
        return rows.toString();
    }

    /** The names point at the photos taken, which the server received, byte for byte. */
    private void assertUploaded(JSONArray images, int count) throws Exception {
        assertEquals(count, images.length());
        File photos = new File(Environment.getExternalStorageDirectory(), "wavebackup/photos");
        for (int i = 0; i < images.length(); i++) {
            // Each image entry is CUSTOMER/imgs/ plus a file name; stripping the prefix gives the
            // file under wavebackup/photos, whose bytes must equal what the server received for
            // that name.
            String name = images.getString(i).replace(CUSTOMER + "/imgs/", "");
            assertArrayEquals(name, Files.readAllBytes(new File(photos, name).toPath()), server.upload(name));
        }
    }
}
