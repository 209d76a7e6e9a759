/*
 * Drives the search screen against the server data, after each login appends one more client (id
 * 510) and one of its products (id 210). Tests type queries and read back the rows shown, or pick
 * a row and an action index and check which screen opens and what details it gets. The static last
 * location is cleared before login, so distance rows appear only where a test simulates a GPS fix.
 */
package gr.belvitor.wavetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchTest extends AppHarness {

    /**
     * Trailing row under any result list; with no match the only row reads "Add client | No
     * results".
     */
    private static final String ADD = "Add client | Other";

    @Before
    public void ownData() throws Exception {
        MainActivity.LastLoc = null; // a fresh process has no fix yet
        login("1111");
        JSONObject s = server.data();
        s.getJSONArray("companies").put(new JSONObject().put("id", "510").put("code", "C0510")
                .put("surname", "Seaside").put("name", "Laundry").put("address", "Wave Road").put("number", "12")
                .put("area", "Beach").put("postal_code", "19010").put("city", "Portville")
                .put("phone1", "2109998877").put("phone2", "6977665544").put("phone3", "2109998878")
                .put("profession", "Laundry").put("vat_no", "099887766").put("vat_office", "Portville")
                .put("lat", 36.5).put("lon", 22.1));
        s.getJSONArray("products").put(new JSONObject().put("id", "210").put("code", "SL-900")
                .put("alias", "Seaside runner").put("typeid", "2").put("companyid", "510")
                .put("services", new JSONArray("[{\"serviceid\":\"21\",\"status\":\"PENDING\"}]")));
    }

    @Test
    public void searchByText() {
        SearchActivity s = openSearch();
        String client = "Seaside Laundry | Wave Road 12, Portville";
        // Matching covers several fields: a name word in any case, a product-code prefix, the
        // second phone and part of the VAT number all find the row.
        assertEquals(Arrays.asList(client, ADD), search(s, "seaside"));
        // A product row shows its alias and then its client's name.
        assertEquals(Arrays.asList("Seaside runner | Seaside Laundry", ADD), search(s, "SL-9"));
        assertEquals(Arrays.asList(client, ADD), search(s, "6977665544"));
        assertEquals(Arrays.asList("Add client | No results"), search(s, "nothing like this"));
        assertEquals(Arrays.asList(client, ADD), search(s, "099887"));
    }

    @Test
    public void nearestWithEmptyText() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.5001);
        fix.setLongitude(22.1);
        fix.setTime(System.currentTimeMillis());
        // The fix lies 0.0001 degree of latitude north of the client's stored 36.5, 22.1, which
        // the rows show as 11.12m.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        SearchActivity s = openSearch();
        search(s, "seaside");
        // An empty query lists entries by distance, nearest first, so the new client and its
        // product lead.
        List<String> near = search(s, "");
        assertEquals(Arrays.asList("Seaside Laundry | 11.12m", "SL-900 - Seaside runner | 11.12m"), near.subList(0, 2));
        // 11 rows are the 2 added ones plus the 3 seeded clients and 6 products.
        assertEquals(11, near.size()); // the 3 seeded clients and their 6 products too
    }

    @Test
    public void clientStartsReceiveDocumentWithDetails() {
        // The index picks the action for the chosen row: for a client 0, 1 and 2 open the receive
        // document, the payment and a service on a new product; for a product 0 and 1 open the
        // service action and the check.
        start("seaside", "Seaside Laundry", 0);
        PrintDocumentActivity doc = next(main, PrintDocumentActivity.class);
        assertEquals("Seaside Laundry", text(doc, R.id.clientName));
        // Street and number join the area, then postal code and city follow on a second line; the
        // phones join with commas.
        assertEquals("Wave Road 12, Beach\n19010, Portville", text(doc, R.id.clientAddress));
        assertEquals("2109998877, 6977665544, 2109998878", text(doc, R.id.clientPhone));
        assertEquals("Laundry\n099887766 - Portville", text(doc, R.id.clientExtra));
    }

    @Test
    public void eachDocumentKindGetsTheChosenDetails() {
        start("seaside", "Seaside Laundry", 1);
        PrintPaymentActivity pay = next(main, PrintPaymentActivity.class);
        assertEquals("Seaside Laundry", text(pay, R.id.clientName));
        assertEquals("Laundry\n099887766 - Portville", text(pay, R.id.clientExtra));
        start("seaside", "Seaside Laundry", 2);
        ActionDocumentActivity newProduct = next(main, ActionDocumentActivity.class);
        assertEquals("Seaside Laundry", text(newProduct, R.id.productAlias));
        // A new product gets a generated code ending in the client's code, C0510.
        assertEquals("V00001_C0510", text(newProduct, R.id.productCode));
        start("SL-9", "Seaside runner", 0);
        ActionDocumentActivity action = next(main, ActionDocumentActivity.class);
        assertEquals("Seaside runner", text(action, R.id.productAlias));
        assertEquals("SL-900", text(action, R.id.productCode));
        start("SL-9", "Seaside runner", 1);
        CheckProductActivity check = next(main, CheckProductActivity.class);
        assertEquals("Seaside runner", text(check, R.id.productAlias));
        assertEquals("SL-900", text(check, R.id.productCode));
    }

    @Test
    public void nothingStartsWithoutAClientOrProduct() {
        SearchActivity s = openSearch();
        search(s, "seaside");
        click(s, R.id.okBtn); // no row chosen yet
        assertFalse(s.isFinishing());
        choose(s, "Add client");
        s = openSearch();
        click(s, R.id.cancelBtn);
        // Cancel returns to the main screen with no dialog shown and no screen started.
        returnTo(main, s);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
