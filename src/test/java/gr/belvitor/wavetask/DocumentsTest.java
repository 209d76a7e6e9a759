/*
 * Robolectric tests that drive the receive, delivery, payment-receipt and document-search screens
 * against a WaveServer. Each test checks what was printed, the device's queue of HTTP packets, the
 * next local document number and the data the server stored. Each test calls ownSeed first, which
 * replaces the harness's server and points ServerUrlPref at the new one, so usePrinter and login
 * come after it. The tap helpers idle the main looper so that click handlers and posted work
 * finish before the asserts run. stored polls the server's live JSON, while pending and nextDocNo
 * open a DBAdapter briefly to read the app database.
 */
package gr.belvitor.wavetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import wavestub.WaveServer;

public class DocumentsTest extends AppHarness {

    /**
     * Lets a test change the parsed seed before it is written out. Declaring Exception lets
     * lambdas call JSON methods without wrapping them.
     */
    interface Edit {
        void apply(JSONObject seed) throws Exception;
    }

    /**
     * The temporary seed the current server was started from.
     * offlineDocumentsGoOutInOrderAtTheNextSync restarts a server on this same file, so it must
     * stay set after ownSeed.
     */
    private File seedFile;

    /**
     * Restarts the stand-in on a copy of the seed with an extra client Bluebell Spa (520, debt 30,
     * points 2), its product K-501 on delivery note 320 (SAVED), its closed receipt R/41 (322), and
     * employee 1's task 420 today: RECEIVE 630 and DELIVER 631 (document 320).
     */
    private void ownSeed(Edit edit) throws Exception {
        // The path is relative to the working directory, so the tests expect to run from the
        // module root where stubs/ lives.
        JSONObject s = new JSONObject(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()), StandardCharsets.UTF_8));
        s.getJSONArray("companies").put(new JSONObject("{id:'520',code:'C0520',surname:'Bluebell',name:'Spa',address:'Mill Lane',"
                + "number:'3',area:'Riverside',postal_code:'10040',city:'Brookfield',country:'GR',phone1:'2100005555',"
                + "professional:'1',profession:'Spa',vat_no:'800000020',vat_office:'Brookfield',debt:30.0,debt_points:2.0}"));
        s.getJSONArray("products").put(new JSONObject("{id:'220',code:'K-501',alias:'Spa mat',typeid:'1',companyid:'520',"
                + "status:'READY',width:2.0,length:3.0,services:[{serviceid:'11',status:'DONE'}]}"));
        s.getJSONArray("products").put(new JSONObject("{id:'221',code:'K-502',alias:'Spa rug',typeid:'2',companyid:'520',"
                + "status:'RECEIVED',width:1.0,length:2.0,services:[{serviceid:'21',status:'PENDING'}]}"));
        // One JSON template shared by delivery note 320 and receipt 322, which then override only
        // the fields that differ.
        String doc = "{companyid:'520',day:0,time:'06:30:00',empid:'3',comments:'Spa mat ready',doc_typeid:'50',doc_nick:'DN',"
                + "doc_name:'DELIVERY NOTE',doc_template:'docDeliver',doc_factor:'1',payment_methodid:'2',products:[{productid:'220'}]}";
        // doc_no "-1" leaves 320 unnumbered. refusedSigningOffersRetryDraftAndBack prints its
        // draft as "AA: R-1", and deliveryDocument expects printing to give it R42, the number
        // after the closed R/41 added next.
        s.getJSONArray("documents").put(new JSONObject(doc).put("id", 320).put("trans_type", "DELIVER").put("status", "SAVED")
                .put("doc_seira", "D").put("doc_no", "-1"));
        s.getJSONArray("documents").put(new JSONObject(doc).put("id", 322).put("trans_type", "RECEIVE").put("status", "CLOSED")
                .put("doc_seira", "R").put("doc_no", "41").put("doc_nick", "RN").put("doc_factor", "0").put("day", -1)
                .put("products", new JSONArray("[{productid:'221'}]")));
        // transactionid ties DELIVER 631 to note 320, so 631's print menu opens that note, while
        // RECEIVE 630 has no document yet.
        s.getJSONArray("tasks").put(new JSONObject("{id:'420',employeeid:'1',day:0,time:'07:00:00',appointments:["
                + "{id:'630',type:'RECEIVE',companyid:'520',name:'Pick up spa rugs',time:'12:00:00',order:1,status:'PENDING'},"
                + "{id:'631',type:'DELIVER',companyid:'520',name:'Return spa mat',time:'13:00:00',order:2,status:'PENDING',"
                + "transactionid:'320'}]}"));
        // Edits run after the additions above and address arrays by position. Document 3 is note
        // 320, document 4 is receipt 322 and task 3 is task 420, so these indexes depend on the
        // base seed's lengths.
        if (edit != null) edit.apply(s);
        seedFile = File.createTempFile("seed", ".json");
        seedFile.deleteOnExit();
        Files.write(seedFile.toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
        // The old server is stopped first and the new one starts on port 0, a free port chosen by
        // the system, so server.url() must be read again afterwards.
        server.stop();
        server = WaveServer.start(0, seedFile.getPath());
        // commit writes synchronously, so the app sees the new URL and series R before the test
        // logs in.
        prefs().edit().putString("ServerUrlPref", server.url()).putString("DocumentSeriesPref", "R").commit();
    }

    /** The customer asks for signed documents, and so does delivery note 320. */
    private static void signing(JSONObject s) throws JSONException {
        // The flag is set in two places, customer-wide and on the note itself, and the
        // signed-delivery tests set both.
        s.getJSONObject("customer").getJSONObject("custom_settings").put("needSignature", "1");
        s.getJSONArray("documents").getJSONObject(3).put("need_signature", "1");
    }

    /**
     * Scans the server's live data, so each call sees updates that arrived since the last one.
     * optString gives "" for a missing key, so rows without the key never match and never throw.
     * The first match is returned, or null, which the waitFor lambdas rely on.
     */
    private JSONObject stored(String list, String key, String value) {
        try {
            JSONArray a = server.data().getJSONArray(list);
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).optString(key).equals(value)) return a.getJSONObject(i);
            return null;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private List<Packet> pending() {
        DBAdapter db = new DBAdapter(app, false).open();
        // "1=1" as the where clause selects every queued packet.
        List<Packet> p = db.getHttpPackets("1=1");
        db.close();
        // A null result is mapped to an empty list so the tests can call size() and isEmpty()
        // directly.
        return p == null ? new ArrayList<>() : p;
    }

    /**
     * Tests compare this before and after a failed print to show that the failure used up no
     * number.
     */
    private int nextDocNo() {
        DBAdapter db = new DBAdapter(app, false).open();
        int n = db.getNextDocumentNo();
        db.close();
        return n;
    }

    /**
     * Builds a new row view from the adapter rather than finding the one on screen, and the tests
     * act on that view directly.
     */
    private View row(Activity a, int listId, int pos) {
        ListView list = a.findViewById(listId);
        return list.getAdapter().getView(pos, null, list);
    }

    private void tap(View v) {
        // Idling the main looper runs whatever the click posted, such as starting an activity or
        // showing a dialog, before the caller checks for it.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view in the main screen's row of this appointment. */
    private void onAppointment(String id, int view) {
        ListView list = main.findViewById(R.id.appointmentslst);
        // Taps every row whose appointment id matches. If the id is missing, nothing happens and
        // later waits are the first to fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Appointment) list.getAdapter().getItem(i)).get_id().equals(id))
                tap(list.getAdapter().getView(i, null, list).findViewById(view));
    }

    private <T extends Activity> T fromMenu(String id, int item, Class<T> type) {
        onAppointment(id, R.id.menuBtn);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the menu item; the popup is never
        // shown or clicked.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return next(main, type);
    }

    /** RECEIVE 630 → its document screen with this many carpets. */
    private PrintDocumentActivity receive(int carpets) {
        // Tapping the title of RECEIVE 630 opens its document screen. The count goes into the
        // first product row.
        onAppointment("630", R.id.appTitletxt);
        PrintDocumentActivity doc = next(main, PrintDocumentActivity.class);
        ((EditText) row(doc, R.id.productlst, 0).findViewById(R.id.list_countTxt)).setText(String.valueOf(carpets));
        return doc;
    }

    private void waitForText(Activity a, int id, String text) {
        waitFor("\"" + text + "\" on the screen", () -> text(a, id).equals(text));
    }

    private void assertPrinted(String... parts) {
        // A dashed rule followed by a blank line marks the end of a receipt, so the wait holds
        // until the whole text has been written. The parts are checked only after that, and each
        // failure message shows the full printout.
        waitFor("the receipt's end", () -> printed().contains("------------------------\n\n"));
        for (String p : parts) assertTrue(p + " in\n" + printed(), printed().contains(p));
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The send-failure dialog on show, if any (not the progress dialog). */
    private AlertDialog refusal() {
        AlertDialog d = dialog();
        // ProgressDialog is a subclass of AlertDialog, so it is ruled out here along with dialogs
        // that were dismissed.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    /**
     * Receives two carpets, sets codes, services and a card payment, prints one copy, and checks
     * the numbering and what the server got. Then, with Bluetooth off, a second document can
     * neither be printed nor queued.
     */
    @Test
    public void receiveDocument() throws Exception {
        ownSeed(null);
        usePrinter();
        // New carpets take codes from this preference: two carpets become 500 and 501, leaving
        // 502, which is checked below.
        prefs().edit().putString("ProductAPref", "500").commit();
        login("1111");
        PrintDocumentActivity doc = receive(2);
        waitForText(doc, R.id.printBtn, "Print\n2");
        tap(row(doc, R.id.productlst, 0).findViewById(R.id.list_productNametxt));
        ProductActivity products = next(doc, ProductActivity.class);
        tap(row(products, R.id.listview, 1)); // only 500
        click(products, R.id.okBtn);
        // Confirming the product choice opens the service selection for the chosen products,
        // started from the document screen.
        returnTo(doc, products);
        ServiceSelectActivity services = next(doc, ServiceSelectActivity.class);
        tap(row(services, R.id.listview, 1)); // Stain removal, besides the default Washing
        click(services, R.id.okBtn);
        returnTo(doc, services);
        type(doc, R.id.payment, "25");
        tap(doc.findViewById(R.id.paymentMethodBtn));
        // The second item of the payment-method dialog is the one the server records as
        // payment_methodid 2.
        shadowOf(dialog()).clickOnItem(1);
        click(doc, R.id.printBtn);
        assertPrinted("Receipt of goods", "AA: R1\n", "BLUEBELL SPA\n", "Carpet:    2\n", "  500. Washing,Stain removal\n",
                "  501. Washing\n", "PAYMENT: 25\n");
        // The first and last positions of the title are equal only when it appears once, so one
        // copy was printed.
        assertEquals(printed().indexOf("Receipt of goods"), printed().lastIndexOf("Receipt of goods")); // 1 copy
        assertEquals(2, nextDocNo());
        assertEquals("502", prefs().getString("ProductAPref", ""));
        click(doc, R.id.cancelBtn);
        returnTo(main, doc);
        // The document goes to the server after the screen is closed; waitFor polls until doc_no 1
        // appears.
        waitFor("the document on the server", () -> stored("documents", "doc_no", "1") != null);
        JSONObject sent = stored("documents", "doc_no", "1");
        assertEquals("RECEIVE R 1 CLOSED 2 25.0", sent.getString("trans_type") + " " + sent.getString("doc_seira") + " "
                + sent.getString("doc_no") + " " + sent.getString("status") + " " + sent.getString("payment_methodid") + " "
                + sent.getDouble("payment_value"));
        JSONArray p = sent.getJSONArray("products");
        // Carpet 500 carries Washing and Stain removal (2 services), and 501 keeps only Washing
        // (1).
        assertEquals("500 2 501 1", p.getJSONObject(0).getString("code") + " " + p.getJSONObject(0).getJSONArray("services").length()
                + " " + p.getJSONObject(1).getString("code") + " " + p.getJSONObject(1).getJSONArray("services").length());

        // the next document has no printer connection of its own (Bluetooth is off now)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        doc = receive(1);
        waitForText(doc, R.id.printBtn, "Connect printer");
        click(doc, R.id.printBtn);
        // A print that cannot reach the printer queues nothing and leaves the next number at 2.
        assertEquals(0, pending().size());
        assertEquals(2, nextDocNo());
    }

    /**
     * Printing is blocked without products or codes, and a payment above zero needs a method. Here
     * employee 1 has no method at all, so only a zero payment can print.
     */
    @Test
    public void receiveNeedsProductsAndAMethodForAPayment() throws Exception {
        ownSeed(s -> { // no payment method for employee 1
            // Limits each method to employees 2 and 3, which leaves the logged-in employee 1 with
            // no method.
            JSONArray m = s.getJSONArray("payment_methods");
            for (int i = 0; i < m.length(); i++)
                m.getJSONObject(i).getJSONObject("details").put("employees", new JSONArray("['2','3']"));
        });
        usePrinter();
        login("1111");
        PrintDocumentActivity doc = receive(1);
        waitForText(doc, R.id.printBtn, "Print\n1");
        ((EditText) row(doc, R.id.productlst, 0).findViewById(R.id.list_countTxt)).setText("0");
        // Setting the only row's count to 0 leaves nothing to print, so the button asks for a
        // product and is disabled.
        waitForText(doc, R.id.printBtn, "Add product");
        assertFalse(doc.findViewById(R.id.printBtn).isEnabled());
        type(doc, R.id.product_code, ""); // a count set while the code is cleared waits for a code
        ((EditText) row(doc, R.id.productlst, 0).findViewById(R.id.list_countTxt)).setText("1");
        waitForText(doc, R.id.printBtn, "Add product code");
        assertFalse(doc.findViewById(R.id.printBtn).isEnabled());
        type(doc, R.id.product_code, "1");
        waitForText(doc, R.id.printBtn, "Print\n1");
        // A payment of 10 with no method is refused with a toast. Nothing is queued and the number
        // stays at 1.
        type(doc, R.id.payment, "10");
        click(doc, R.id.printBtn);
        assertEquals("Select a payment method", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pending().size());
        assertEquals(1, nextDocNo());
        type(doc, R.id.payment, "0"); // nothing to pay needs no method
        click(doc, R.id.printBtn);
        assertPrinted("AA: R1\n", "PAYMENT: 0\n");
        // With no method chosen, the packet carries the method id "-1" named UNKNOWN.
        assertTrue(pending().get(0).get_packet().contains("\"payment_method\":{\"id\":\"-1\",\"name\":\"UNKNOWN\"}"));
    }

    /**
     * With Washing at 13% VAT, the note starts at 23.73. Entering 20 in the points dialog sets it
     * to 20.00. The VAT printed is 20 − 20/1.13 = 20 − 17.70 = 2.30, and the debt grows from 30 to
     * 50.
     */
    @Test
    public void deliveryDocument() throws Exception {
        ownSeed(s -> { // washing at 13% VAT
            signing(s);
            s.getJSONArray("services").getJSONObject(0).put("vat", 13);
        });
        usePrinter();
        login("1111");
        PrintDocumentActivity doc = fromMenu("631", R.id.print, PrintDocumentActivity.class);
        waitForText(doc, R.id.printBtn, "Print\n1");
        assertEquals("23.73", text(doc, R.id.payment));
        // The dialog shows the customer's debt (30) and points debt (2) from the seed, each with
        // two decimals.
        tap(doc.findViewById(R.id.pointsBtn));
        assertEquals("Customer debt: 30.00\nCustomer points debt: 2.00\nPoints",
                ((TextView) dialog().findViewById(R.id.textView)).getText().toString());
        ((EditText) dialog().findViewById(R.id.emplInput)).setText("20");
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The amount from the dialog replaces the payment and is sent to the server as points
        // 20.0.
        assertEquals("20.00", text(doc, R.id.payment));
        click(doc, R.id.printBtn);
        // The signature is added to the stored document once the server has signed it, so the test
        // waits for that key.
        waitFor("the signed document", () -> stored("documents", "id", "320").has("signature"));
        JSONObject sent = stored("documents", "id", "320");
        // The signature is a JSON array, and the printout must contain its elements 11, 5, 6 and
        // 7. They are read back from the server rather than fixed in the test.
        JSONArray sign = new JSONArray(sent.getString("signature"));
        assertPrinted("DELIVERY NOTE\n", "AA: R42\n", "K-501. Washing. 20.00\n", "VAT: 2.30\n", "TOTAL PRICE: 20.00\n",
                "PREVIOUS DEBT: 30.00\n", "CUSTOMER DEBT: 50.00\n", sign.getString(11),
                "\n" + sign.getString(5) + " " + sign.getString(6) + "\nΠΑΗΨΣ:" + sign.getString(7) + "\n");
        // The status becomes CLOSED, and the client's debt becomes the 30 owed before plus the 20
        // of this note.
        assertEquals("CLOSED 20.0 50.0", sent.getString("status") + " " + sent.getDouble("points") + " "
                + stored("companies", "id", "520").getDouble("debt"));
    }

    /**
     * The server refuses to sign a note for a company it does not know. Retry gets a second
     * refusal, and "Save and print draft" prints the note unnumbered and unsigned. It queues the
     * note as SAVED with the server's message, and the note stays queued through later syncs.
     */
    @Test
    public void refusedSigningOffersRetryDraftAndBack() throws Exception {
        ownSeed(s -> { // delivery note 321 of a client the server does not know
            signing(s);
            // A copy of note 320 as 321 for company 599, which has no record in the seed, with
            // appointment 631 pointed at it.
            s.getJSONArray("documents").put(new JSONObject(s.getJSONArray("documents").getJSONObject(3).toString())
                    .put("id", 321).put("companyid", "599"));
            s.getJSONArray("tasks").getJSONObject(3).getJSONArray("appointments").getJSONObject(1).put("transactionid", "321");
        });
        usePrinter();
        login("1111");
        PrintDocumentActivity doc = fromMenu("631", R.id.print, PrintDocumentActivity.class);
        waitForText(doc, R.id.printBtn, "Print\n1");
        click(doc, R.id.printBtn);
        waitFor("the refusal", () -> refusal() != null);
        AlertDialog refused = refusal();
        assertEquals("unknown company: 599", shadowOf(refused).getMessage().toString());
        assertEquals("Retry|Save and print draft|Back", refused.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "|"
                + refused.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "|" + refused.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        tap(refused.getButton(AlertDialog.BUTTON_POSITIVE));
        // Retry must bring up a new dialog object, so the wait compares it with the first refusal.
        waitFor("the second refusal", () -> refusal() != null && refusal() != refused);
        tap(refusal().getButton(AlertDialog.BUTTON_NEGATIVE));
        // The draft keeps doc_no -1, so it prints as R-1 and takes no number.
        assertPrinted("DELIVERY NOTE\n", "AA: R-1\n", "K-501. Washing. 26.04\n");
        assertFalse(printed().contains("ΠΑΗΨΣ"));
        // The queued packet holds the draft, marked SAVED, with the refusal message stored
        // alongside it.
        JSONObject draft = new JSONObject(pending().get(0).get_packet());
        assertEquals("321 SAVED unknown company: 599", draft.getString("id") + " " + draft.getString("status") + " "
                + draft.getString("message"));
        click(doc, R.id.cancelBtn);
        returnTo(main, doc);
        waitForSync();
        // The sync sends the draft again and is refused again, so the packet stays in the queue.
        assertEquals(1, pending().size()); // still refused, so it stays queued
    }

    /**
     * A payment of 0 disables printing. Paying 12.5 with 1 point prints two copies, and the
     * client's debt on the server drops from 30 to 17.5 and its points from 2 to 1.
     */
    @Test
    public void paymentReceipt() throws Exception {
        ownSeed(null);
        usePrinter();
        login("1111");
        PrintPaymentActivity pay = fromMenu("630", R.id.receipt, PrintPaymentActivity.class);
        assertEquals("Bluebell Spa", text(pay, R.id.clientName));
        type(pay, R.id.payment, "5");
        type(pay, R.id.payment, "0"); // nothing to pay after all
        assertFalse(pay.findViewById(R.id.printBtn).isEnabled());
        assertEquals("Add payment", text(pay, R.id.printBtn));
        type(pay, R.id.payment, "12.5");
        type(pay, R.id.points, "1");
        // The button label joins the points and euro amounts: 1.0 points and 12.5 gives
        // "Print\n1.0Pnts12.5E".
        waitForText(pay, R.id.printBtn, "Print\n1.0Pnts12.5E");
        click(pay, R.id.printBtn);
        assertPrinted("Payment receipt\n", "BLUEBELL SPA\n", "PAYMENT: 12.5\nPOINTS: 1\n");
        // The title appears at two different positions, so two copies were printed.
        assertTrue(printed().indexOf("Payment receipt") < printed().lastIndexOf("Payment receipt")); // two copies
        returnTo(main, pay);
        waitFor("the payment on the server", () -> stored("payments", "companyid", "520") != null);
        JSONObject c = stored("companies", "id", "520");
        assertEquals("17.5 1.0", c.getDouble("debt") + " " + c.getDouble("debt_points"));
    }

    /**
     * Search lists only closed documents, so SAVED note 320 does not appear, and a search can
     * match either the number or the client name. Reprinting uses each document's own products:
     * R/41 prints a rug, and R/43 (a copy of 322 with carpet 220) prints a carpet and no rug.
     */
    @Test
    public void findAndReprint() throws Exception {
        ownSeed(s -> s.getJSONArray("documents").put(new JSONObject(s.getJSONArray("documents").getJSONObject(4).toString())
                .put("id", 323).put("doc_no", "43").put("companyid", "501") // R/43 of another client: a carpet
                .put("products", new JSONArray("[{productid:'220'}]"))));
        usePrinter();
        login("1111");
        shadowOf(main).clickMenuItem(R.id.documents);
        SearchDocActivity search = next(main, SearchDocActivity.class);
        waitForText(search, R.id.okBtn, "Select a document");
        ListView list = search.findViewById(R.id.listview);
        for (String q : new String[]{"41", "bluebell"}) { // by number, by client name (the SAVED 320 is not listed)
            type(search, R.id.searchtxt, q);
            click(search, R.id.searchBtn);
            // The wait ends when any result arrives, and the next line then requires exactly one.
            waitFor("results for " + q, () -> list.getAdapter().getCount() > 0);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("RN R 41", ((ListItem) list.getAdapter().getItem(0)).get_title());
        }
        tap(row(search, R.id.listview, 0));
        assertTrue(search.findViewById(R.id.okBtn).isEnabled());
        click(search, R.id.okBtn);
        assertPrinted("Receipt of goods\n", "AA: R41\n", "Rug:    1\n", "  K-502. Washing\n");
        // The length of the printout so far marks where the second receipt starts, so only its own
        // text is checked.
        int first = printed().length(); // then R/43, which has no rug
        type(search, R.id.searchtxt, "43");
        click(search, R.id.searchBtn);
        waitFor("R/43", () -> list.getAdapter().getCount() == 1
                && ((ListItem) list.getAdapter().getItem(0)).get_title().equals("RN R 43"));
        tap(row(search, R.id.listview, 0));
        click(search, R.id.okBtn);
        waitFor("its receipt", () -> printed().indexOf("------------------------\n\n", first) > 0);
        String second = printed().substring(first);
        assertTrue(second, second.contains("Carpet:    1\n") && !second.contains("Rug:"));
    }

    /**
     * A printer out of reach shows "Connect printer". A failed retry keeps the count and queues
     * nothing. With no printer address set, the payment screen stays open and keeps the amount.
     */
    @Test
    public void noPrinter() throws Exception {
        ownSeed(null);
        usePrinter();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER_MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Closing a socket to the printer's address makes the app's connection attempts fail.
        socket.close(); // out of reach
        login("1111");
        PrintDocumentActivity doc = receive(1);
        waitForText(doc, R.id.printBtn, "Connect printer");
        // The toast count is taken before the click, so the wait ends only on a toast raised by
        // this attempt.
        int toasts = ShadowToast.shownToastCount();
        click(doc, R.id.printBtn);
        waitFor("the second attempt to fail", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect printer", text(doc, R.id.printBtn));
        // The product count of 1 typed before the failed print is still on the screen.
        assertEquals(1, ((ProductType) ((ListView) doc.findViewById(R.id.productlst)).getAdapter().getItem(0)).get_count());
        assertEquals(0, pending().size());
        assertEquals(1, nextDocNo());
        click(doc, R.id.cancelBtn);
        returnTo(main, doc);
        // Removing the address leaves no printer to connect to, which is what the payment screen
        // is tested against next.
        prefs().edit().remove("PrinterMACPref").commit();
        PrintPaymentActivity pay = fromMenu("630", R.id.receipt, PrintPaymentActivity.class);
        type(pay, R.id.payment, "5");
        assertEquals("Connect printer", text(pay, R.id.printBtn));
        click(pay, R.id.printBtn);
        assertFalse(pay.isFinishing());
        assertEquals("5", text(pay, R.id.payment));
        assertEquals(0, pending().size());
    }

    /**
     * The connection is lost during the write. The app warns that the printer is not connected,
     * returns to "Connect printer", and still queues the document, which reaches the server.
     */
    @Test
    public void printerLostWhilePrintingKeepsTheDocument() throws Exception {
        ownSeed(null);
        usePrinter();
        login("1111");
        PrintDocumentActivity doc = receive(1);
        waitForText(doc, R.id.printBtn, "Print\n1");
        // Closing the sink that receives the socket's output makes the app's writes fail after the
        // screen has connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER_MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .getOutputStreamSink().close(); // the printer goes off
        click(doc, R.id.printBtn);
        assertTrue(ShadowToast.showedToast("Printer not connected"));
        waitForText(doc, R.id.printBtn, "Connect printer");
        click(doc, R.id.cancelBtn);
        returnTo(main, doc);
        waitFor("the document on the server", () -> stored("documents", "doc_no", "1") != null);
        assertEquals("520", stored("documents", "doc_no", "1").getString("companyid"));
    }

    /**
     * With the server down, two receipts are printed and queued: the second has no payment field
     * at all. Restarting the server on the same port and file lets the app's saved URL work again,
     * and a manual sync sends both in the order they were made.
     */
    @Test
    public void offlineDocumentsGoOutInOrderAtTheNextSync() throws Exception {
        ownSeed(null);
        usePrinter();
        login("1111");
        // The greedy ".*:" strips everything up to the last colon, so a URL ending in ":8080"
        // leaves "8080".
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();
        for (int n = 1; n <= 2; n++) {
            PrintDocumentActivity doc = receive(n);
            waitForText(doc, R.id.printBtn, "Print\n" + n);
            if (n == 2) type(doc, R.id.payment, ""); // no payment at all
            click(doc, R.id.printBtn);
            click(doc, R.id.cancelBtn);
            returnTo(main, doc);
            // While the server is down the sync fails, and both packets stay queued.
            waitForSync();
        }
        assertEquals(2, pending().size());
        server = WaveServer.start(port, seedFile.getPath());
        shadowOf(main).clickMenuItem(R.id.sync);
        waitFor("the pending documents to go out", () -> pending().isEmpty());
        JSONObject first = stored("documents", "doc_no", "1"), second = stored("documents", "doc_no", "2");
        assertEquals(1, first.getJSONArray("products").length());
        assertEquals(2, second.getJSONArray("products").length());
        // An empty payment field is sent as a payment_value of 0.
        assertEquals(0, second.getDouble("payment_value"), 0);
        // The server assigns ids as documents arrive, so the lower id shows the first receipt was
        // sent first.
        assertTrue(first.getInt("id") < second.getInt("id"));
    }
}
