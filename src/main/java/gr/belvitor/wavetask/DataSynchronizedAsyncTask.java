/*
 * Runs a list of named server requests on a worker thread. Each request posts JSON to an endpoint
 * under a base URL, and the reply is either stored in the local database and shared preferences or
 * handed back as JSON text. onPreExecute builds the database adapter. doInBackground opens it,
 * walks the request names in order, dispatches each to its request method and then closes it, and
 * onPostExecute passes the last reply to the callback. Progress texts reach the same callback
 * through publishProgress. The customer id set by CUSTOMERINFO is kept in a field and gates many
 * later requests in the run, and the base URL is static, so a new URL sent by the server is seen
 * by later tasks.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task for all APP <--> SERVER communication
 */
public class DataSynchronizedAsyncTask extends AsyncTask<String, String, String> {

    /**
     * Interface to signal that task has completed
     */
    public interface taskCompleted {
        /**
         * Called on the UI thread with each progress text published during the run and, at the
         * end, with the final reply, such as "SUCCESS", "FAILED", "CHANGE_SERVER" or a JSON
         * string.
         */
        void status(String sts);
    }

    /**
     * Used to read string resources and shared preferences and to build the database adapter.
     */
    private Context _ctx;
    /**
     * Created in onPreExecute, opened at the start of doInBackground and closed at its end; every
     * request method that stores data writes through it.
     */
    private DBAdapter _db;
    private  taskCompleted _taskCompleted;
    /**
     * Request names are processed in array order; a name that matches no branch is ignored.
     */
    private String[] _reqlst;
    /**
     * Static, so each constructor call replaces it for all instances, and a new URL stored by
     * requestCustomerInfo is used by the rest of this run and by tasks created later.
     */
    private static String _urltxt;
    private HttpURLConnection _connection;
    private String resp;

    /**
     * Starts as the constructor value; CUSTOMERINFO overwrites it, and an empty value makes
     * doInBackground skip every request that needs a customer.
     */
    private String _customerid;

    /**
     * custid may be empty when the request list starts with CUSTOMERINFO, which fills it in;
     * reqlst decides which requests run and tc receives progress texts and the result.
     */
    public DataSynchronizedAsyncTask(Context c, String urltxt, String custid, String[] reqlst, taskCompleted tc) {
        _ctx = c;
        _taskCompleted = tc;
        _reqlst = reqlst;
        _urltxt = urltxt;
        _customerid = custid;
    }

    /**
     * All requests share one params array, so what each position means depends on the request
     * name: CUSTOMERINFO reads a customer code from params[0], TASKS reads employee id, from, to
     * and last-sync time from params[0..3] plus optional GPS values, and NEAREST reads lon then
     * lat. Returns the reply of the last request run, or the reply that stopped the loop.
     */
    @Override
    protected String doInBackground(String... params) {
        // Opened on the worker thread, and closed after the loop whichever request ended it.
        _db.open();
        // holds the result of the last executed request
        String reply = "SUCCESS";
        // Names are distinct, so each name runs at most one branch. A FAILED reply from a
        // customer-gated request or from SEND_PENDINGS ends the loop, while the lookups (SEARCH,
        // CLIENT_INFO, PRODUCT_INFO, NEAREST, TASKINFO) turn an empty answer into "FAILED" without
        // stopping, and the next request then overwrites it.
        for (String r : _reqlst) {
            if (r.equals("CUSTOMERINFO")) {
                // The returned value replaces the customer id for the remaining names;
                // "CHANGE_SERVER" is a marker, not an id, so the loop stops before any request can
                // use it.
                _customerid = requestCustomerInfo(params[0]);
                if (_customerid.equals("")) {reply = "FAILED"; break;}
                if (_customerid.equals("CHANGE_SERVER")) {reply = "CHANGE_SERVER";  break;}
            }
            // Gated requests are skipped without touching reply when the customer id is empty, so
            // such a run ends with "SUCCESS" unless an ungated request set something else.
            if (r.equals("PRODUCT_TYPES") && !_customerid.equals("")) {
                reply = requestProductTypes(_customerid);
                if (reply.equals("FAILED")) break;
            }
            if (r.equals("EMPLOYEES") && !_customerid.equals("")) {
                reply = requestEmployees(_customerid);
                if (reply.equals("FAILED")) break;
            }
            if (r.equals("SERVICES") && !_customerid.equals("")) {
                reply = requestServices(_customerid);
                if (reply.equals("FAILED")) break;
            }
            if (r.equals("CONSUMABLES") && !_customerid.equals("")) {
                reply = requestConsumables(_customerid);
                if (reply.equals("FAILED")) break;
            }
            if (r.equals("CHECK_TEMPLATES") && !_customerid.equals("")) {
                reply = requestCheckTemplates(_customerid);
                if (reply.equals("FAILED")) break;
            }
            if (r.equals("PAYMENT_METHODS") && !_customerid.equals("")) {
                reply = requestPaymentMethods(_customerid);
                if (reply.equals("FAILED")) break;
            }
            // Not gated on the customer id, because each stored packet carries its own full URL.
            if (r.equals("SEND_PENDINGS")) {
                reply = sendPendings(); if (reply.equals("FAILED")) break;
            }
            if (r.equals("TASKS") && !_customerid.equals("")) {
                // The first four positions are required for TASKS; the seven GPS and device values
                // are read only when the array is long enough and otherwise stay empty, and an
                // empty gps_time makes requestTasks leave out the coords object.
                String employeeid = params[0], from = params[1], to = params[2],
                        lastsync = params[3], gps_time = "", lat = "", lon = "",
                        speed = "", orientation = "", height = "", deviceid = "";
                // With exactly five params only gps_time is filled, so coords is still sent, with
                // empty strings for the other six values.
                if (params.length >= 5) gps_time = params[4];
                if (params.length >= 6) lat = params[5];
                if (params.length >= 7) lon = params[6];
                if (params.length >= 8) speed = params[7];
                if (params.length >= 9) orientation = params[8];
                if (params.length >= 10) height = params[9];
                if (params.length >= 11) deviceid = params[10];
                reply = requestTasks(_customerid, employeeid, from, to, lastsync,
                        gps_time, lat, lon, speed, orientation, height, deviceid);
                if (reply.equals("FAILED")) break;
            }
            if (r.equals("SEARCH")) {
                // Lookup replies are JSON text on success; an empty string from the request method
                // becomes "FAILED", so the callback gets one failure marker.
                reply = searchText(params[0]);
                if (reply.equals("")) reply = "FAILED";
            }
            if (r.equals("CLIENT_INFO")) {
                reply = requestClientInfo(params[0]);
                if (reply.equals("")) reply = "FAILED";
            }
            if (r.equals("PRODUCT_INFO")) {
                reply = requestProductInfo(params[0]);
                if (reply.equals("")) reply = "FAILED";
            }
            if (r.equals("NEAREST")) {
                // params[0] is passed as longitude and params[1] as latitude, matching
                // requestNearest's argument order.
                reply = requestNearest(params[0], params[1]);
                if (reply.equals("")) reply = "FAILED";
            }
            if (r.equals("TASKINFO")) {
                reply = requestTaskInfo(params[0]);
                if (reply.equals("")) reply = "FAILED";
            }
            if (r.equals("TASK_ORDER") && !_customerid.equals("")) {
                // Positions are appointment id, task id, comments, order and employee id, in that
                // order.
                reply = requestTaskOrder(params[0], params[1], params[2], params[3], params[4]);
                if (reply.equals("FAILED")) break;
            }
            if (r.equals("TRANSACTIONINFO") && !_customerid.equals("")) {
                reply = requestTransactionInfo(params[0]);
                if (reply.equals("FAILED")) break;
            }
            if (r.equals("TRANSACTION") && !_customerid.equals("")) {
                // params[0] is the complete request body and is posted unchanged.
                reply = sendTransaction(params[0]);
                if (reply.equals("FAILED")) break;
            }
            if (r.equals("TRANSACTIONS") && !_customerid.equals("")) {
                // Positions are document number, document series and client name; an empty string
                // leaves that filter out.
                reply = requestTransactions(params[0], params[1], params[2]);
                if (reply.equals("FAILED")) break;
            }
            if (r.equals("SIGNER_CMD") && !_customerid.equals("")) {
                reply = requestSignerCmd(params[0]);
                if (reply.equals("FAILED")) break;
            }
        }
        _db.close();
        return reply;
    }

    @Override
    protected void onPostExecute(String res) {
        // Runs on the UI thread with the value doInBackground returned.
        _taskCompleted.status(res);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so _db exists by the time the worker opens
        // it.
        _db = new DBAdapter(_ctx, false);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first value is forwarded; every publishProgress call in this class passes a
        // single string.
        _taskCompleted.status(values[0]);
    }

    // get appointments from central server
    private String requestTasks(String customerid, String employeeid, String from, String to, String lastsync,
                                String gps_time, String lat, String lon, String speed,
                                String orientation, String height, String deviceid) {
        // Posts a gettasks request and mirrors the answer into the local appointment table. It
        // inserts each returned task's appointments, stores canceled ones with id and status, then
        // deletes this employee's local appointments in the from..to range whose task the server
        // no longer returned. Returns "SUCCESS" or "FAILED".
        publishProgress(_ctx.getResources().getString(R.string.download_tasks));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", customerid);
            jo.put("employeeid", employeeid);
            jo.put("from", from);
            jo.put("to", to);
            // lastsync is sent only when given; appointments and companyinfo are fixed flags
            // asking the server to include those sections.
            if (!lastsync.equals("")) jo.put("lastsync", lastsync);
            jo.put("appointments","1");
            jo.put("companyinfo","1");
            // Coordinates travel as one nested object, only when a GPS time exists, and every
            // value is sent as the string received.
            if (!gps_time.equals("")) {
                JSONObject coords = new JSONObject();
                coords.put("deviceid", deviceid);
                coords.put("lat", lat);
                coords.put("lon", lon);
                coords.put("speed", speed);
                coords.put("orientation", orientation);
                coords.put("height", height);
                coords.put("gps_time", gps_time);
                jo.put("coords", coords);
            }
        } catch (JSONException e) {
            return "FAILED";
        }
        // The whole reply text is parsed as one object; status is required and message is
        // optional.
        String reply = Utils.POST(_urltxt + "/services/?q=gettasks", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            // Any status other than SUCCESS returns before touching the database, so local
            // appointments stay as they were.
            if (!status.equals("SUCCESS")) return "FAILED";
            // result must be an array of tasks; each task needs an id and a start_time when it has
            // appointments, while its appointments and canceled_appointments arrays are optional.
            JSONArray tasks = jobj.getJSONArray("result");

            // Collects each returned task id, already quoted for SQL, for the final delete that
            // keeps only these tasks.
            String[] pending_tasks = new String[tasks.length()];

            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                String taskid = task.getString("id");
                // sqlEscapeString wraps the value in single quotes and doubles any quote inside
                // it, so id 42 becomes '42'.
                pending_tasks[i] = DatabaseUtils.sqlEscapeString(taskid);
                if (task.has("appointments")) {
                    JSONArray appointments = task.getJSONArray("appointments");
                    for (int j = 0; j < appointments.length(); j++) {
                        JSONObject appoint = appointments.getJSONObject(j);
                        Appointment appointment = new Appointment();
                        appointment.set_id(appoint.getString("id"));
                        appointment.set_address(appoint.getString("address"));
                        appointment.set_name(appoint.getString("name"));
                        appointment.set_taskid(task.getString("id"));
                        appointment.set_emplid(employeeid);
                        // Server times are UTC text in yyyy-MM-dd HH:mm:ss; the same formatter
                        // also parses the task start_time below.
                        SimpleDateFormat dstf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        dstf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        appointment.set_appoint_time(dstf.parse(appoint.getString("appoint_time")));
                        appointment.set_clientid(appoint.getString("companyid"));
                        appointment.set_clientname(appoint.getString("companyname"));
                        String info = "";
                        String contacts = "";
                        // Without compinfo the client address, extra text, debt and points are not
                        // set, and contacts start empty.
                        if (appoint.has("compinfo")) {
                            JSONObject compinfo = appoint.getJSONObject("compinfo");
                            appointment.set_clientdebt(compinfo.getString("debt"));
                            appointment.set_clientpoints(compinfo.getString("debt_points"));
                            String address = compinfo.getString("address");
                            String number = compinfo.getString("number");
                            String level = compinfo.getString("level");
                            String postal_code = compinfo.getString("postal_code");
                            String area = compinfo.getString("area");
                            String city = compinfo.getString("city");
                            String phone1 = compinfo.getString("phone1");
                            String phone2 = compinfo.getString("phone2");
                            String phone3 = compinfo.getString("phone3");
                            String profession = compinfo.getString("profession");
                            String vat_no = compinfo.getString("vat_no");
                            String vat_office = compinfo.getString("vat_office");
                            // Android's org.json getString returns the text "null" for a JSON
                            // null, hence the comparisons. For example address Main, number 5,
                            // area null, level null, postal_code 12345 and city Town give "Main 5,
                            // 12345, Town".
                            info += (address.equals("null") ? "" : address + " ") +
                                    (number.equals("null") ? "" : number + ", ") +
                                    (area.equals("null") ? "" : area + "\n") +
                                    (level.equals("null") ? "" : _ctx.getString(R.string.level) + ":" + level + "\n") +
                                    (postal_code.equals("null") ? "" : postal_code + ", ") +
                                    (city.equals("null") ? "" : city);
                            appointment.set_clientaddress(info);
                            // Phones are comma-joined: phone1 210, phone2 null and phone3 697 give
                            // "210,697", while a null phone1 with phone2 555 and phone3 null gives
                            // ",555".
                            contacts = (phone1.equals("null") ? "" : phone1) +
                                    (phone2.equals("null") ? "" : "," + phone2) +
                                    (phone3.equals("null") ? "" : "," + phone3);
                            info = "";
                            // For example profession Baker, vat_no 123 and vat_office Center give
                            // "Baker\n123 - Center".
                            info += (profession.equals("null") ? "" : profession + "\n") +
                                    (vat_no.equals("null") ? "" : vat_no + " - ") +
                                    (vat_office.equals("null") ? "" : vat_office);
                            appointment.set_clientextra(info);
                        } // if appoint.has("compinfo")
                        // The appointment's own phone, when present and not "null", is appended
                        // after a comma to whatever the company phones produced.
                        contacts += (appoint.has("phone") && !appoint.getString("phone").equals("null") ?
                                "," + appoint.getString("phone") : "");
                        appointment.set_clientcontacts(contacts);
                        // comments_public, status, lat, lon and type are required keys; a missing
                        // one ends the method with FAILED through the catch below.
                        appointment.set_comments(appoint.getString("comments_public"));
                        appointment.set_status(appoint.getString("status"));
                        // A null or empty coordinate is stored as 0, which the list reads as none.
                        String alat = appoint.getString("lat"), alon = appoint.getString("lon");
                        appointment.set_lat(alat.equals("null") || alat.isEmpty() ? 0 : Double.parseDouble(alat));
                        appointment.set_lon(alon.equals("null") || alon.isEmpty() ? 0 : Double.parseDouble(alon));
                        appointment.set_type(appoint.getString("type"));
                        // SERVICE and CHECK appointments keep relative_products in the
                        // transaction-id slot; other types use customer_transactionid, or "-1"
                        // when it is JSON null.
                        if (appointment.get_type().equals("SERVICE") || appointment.get_type().equals("CHECK")) {
                            appointment.set_transid(appoint.getString("relative_products"));
                        } else {
                            if (appoint.isNull("customer_transactionid"))
                                appointment.set_transid("-1");
                            else
                                appointment.set_transid(appoint.getString("customer_transactionid"));
                        }
                        // task_order arrives as text and is parsed to an int.
                        appointment.set_order(Integer.parseInt(appoint.getString("task_order")));
                        // Each appointment copies its task's start time, parsed with the same UTC
                        // formatter.
                        appointment.set_tasktime(dstf.parse(task.getString("start_time")));
                        // START_TIME Format yyyy-MM-dd HH:mm:ss
                        if (appointment.get_type().equals("DELIVER")) {
                            // For DELIVER the codes text is wrapped into a JSON object string with
                            // any "null" text removed, so codes 3,5 become {"codes":[3,5]}; other
                            // types keep the services text, or an empty string when it is absent.
                            appointment.set_services(appoint.has("codes") ? "{\"codes\":[" + (appoint.getString("codes")
                                    .replace("null","")) + "]}" : "");
                        } else
                            appointment.set_services(appoint.has("services") ? appoint.getString("services") : "");
                        // Each appointment is written as soon as it is parsed, so an error partway
                        // through leaves the earlier rows stored and skips the delete at the end.
                        _db.insertAppointment(appointment);
                    } // for appointments length
                } // if task has appointments

                // canceled appointments are stored with their status only
                if (task.has("canceled_appointments")) {
                    JSONArray canceled_appointments = task.getJSONArray("canceled_appointments");
                    for (int j = 0; j < canceled_appointments.length(); j++) {
                        JSONObject appoint = canceled_appointments.getJSONObject(j);
                        Appointment appointment = new Appointment();
                        // Only id and status are set; every other field keeps whatever a new
                        // Appointment holds.
                        appointment.set_id(appoint.getString("id"));
                        appointment.set_status(appoint.getString("status"));
                        _db.insertAppointment(appointment);
                    } // for canceled_appointments length
                } // if task has canceled_appointments

            } // for tasks length
            // For example, returned tasks 7 and 9 produce '7','9', so the delete condition ends
            // with taskid not in ('7','9').
            String reference_ids = String.join(",", Arrays.asList(pending_tasks));
            // Deletes local appointments of this employee whose task_time lies between from and to
            // inclusive and whose task the server did not list in this reply.
            _db.deleteAppointments("employee_id=" + DatabaseUtils.sqlEscapeString(employeeid) +
                    " and task_time>=" + DatabaseUtils.sqlEscapeString(from) +
                    " and task_time<=" + DatabaseUtils.sqlEscapeString(to) +
                    " and taskid not in (" + reference_ids + ")");
        } catch (JSONException e) {
            // Any missing key or wrong type in the reply ends up here, and rows inserted before
            // the error stay in the database.
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "FAILED";
        } catch (ParseException e) {
            e.printStackTrace();
            return "FAILED";
        }

        return "SUCCESS";
    }

    private String requestServices(String customerid) {
        // Posts the customer id to the services endpoint and inserts each entry of result.info as
        // a CustService. A non-SUCCESS status inserts nothing and still returns "SUCCESS"; only an
        // unparseable reply or a missing field gives "FAILED".
        publishProgress(_ctx.getResources().getString(R.string.download_services));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", customerid);
        } catch (JSONException e) {
            return "FAILED";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=services", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                JSONArray jarr = jobj.getJSONObject("result").getJSONArray("info");
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject jitm = jarr.getJSONObject(i);
                    CustService service = new CustService();
                    service.set_serviceid(jitm.getString("id"));
                    // product_typeid arrives as text and is parsed to an int; group_name is
                    // optional and left unset when absent.
                    service.set_typeid(Integer.parseInt(jitm.getString("product_typeid")));
                    service.set_name(jitm.getString("name"));
                    service.set_isdefault(jitm.getString("isdefault"));
                    service.set_jobid(jitm.getString("customer_jobid"));
                    service.set_unitid(jitm.getString("unit"));
                    service.set_unitname(jitm.getString("unit_name"));
                    service.set_unitprice(jitm.getString("unit_price"));
                    service.set_calctype(jitm.getString("calc_type"));
                    if (jitm.has("group_name")) service.set_group(jitm.getString("group_name"));
                    _db.insertService(service);
                }
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "FAILED";
        }
        return "SUCCESS";
    }

    private String requestConsumables(String customerid) {
        // Asks conslist for detailed entries and stores each item of result.data as a Consumable;
        // as in the other list requests, a non-SUCCESS status stores nothing but returns
        // "SUCCESS".
        publishProgress(_ctx.getResources().getString(R.string.download_consumables));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", customerid);
            jo.put("details", true);
        } catch (JSONException e) {
            return "FAILED";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=conslist", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                JSONArray jarr = jobj.getJSONObject("result").getJSONArray("data");
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject jitm = jarr.getJSONObject(i);
                    Consumable cons = new Consumable(Integer.parseInt(jitm.getString("id")),
                            jitm.getString("code"), jitm.getString("name"));
                    String str = jitm.getString("customer_product_type_serviceid");
                    String quantity = jitm.getString("quantity");
                    // A null service link is stored as -1 and a null quantity as 0, while quantity
                    // "2.5" becomes 2.5f.
                    cons.set_serviceid((str.equals("null")) ? -1 : Integer.parseInt(str));
                    cons.set_quantity(quantity.equals("null") ? 0 : Float.parseFloat(quantity));
                    _db.insertConsumable(cons);
                }
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "FAILED";
        }
        return "SUCCESS";
    }

    private String requestEmployees(String customerid) {
        // Stores each employee from emplist with a display name, pin and role.
        publishProgress(_ctx.getResources().getString(R.string.download_employees));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", customerid);
        } catch (JSONException e) {
            return "FAILED";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=emplist", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                JSONArray jarr = jobj.getJSONArray("result");
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject jitm = jarr.getJSONObject(i);
                    StringBuilder sb = new StringBuilder();
                    // The name is the surname, then a space and the first name, with null parts
                    // dropped: a null surname with name Ann gives " Ann", and a null name gives
                    // just the surname.
                    sb.append(jitm.isNull("surname") ? "" : jitm.getString("surname"))
                            .append(jitm.isNull("name") ? "" : " "+ jitm.getString("name"));
                    // role becomes empty when null; id and pin must be present, or the method
                    // returns FAILED after storing the employees already read.
                    _db.insertEmployee(jitm.getString("id"), sb.toString(), jitm.getString("pin"),
                            jitm.isNull("role") ? "" : jitm.getString("role"));
                }
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "FAILED";
        }
        return "SUCCESS";
    }

    private String requestProductTypes(String customerid) {
        // Stores the id and name of each product type in result.info.
        publishProgress(_ctx.getResources().getString(R.string.download_prod_types));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", customerid);
        } catch (JSONException e) {
            return "FAILED";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=producttypes", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                JSONArray jarr = jobj.getJSONObject("result").getJSONArray("info");
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject jitm = jarr.getJSONObject(i);
                    // Only entries whose valid field is the text "1" are stored; the rest are
                    // skipped without notice.
                    if (jitm.getString("valid").equals("1"))
                        _db.insertProductType(jitm.getString("id"), jitm.getString("name"));
                }
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "FAILED";
        }
        return "SUCCESS";
    }

    private String requestCheckTemplates(String customerid) {
        // Fetches check templates and stores those whose enabled field is "1", with name, details
        // and comments.
        publishProgress(_ctx.getResources().getString(R.string.download_check_templates));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", customerid);
        } catch (JSONException e) {
            return "FAILED";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=checktemplates", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                JSONArray jarr = jobj.getJSONArray("result");
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject jitm = jarr.getJSONObject(i);
                    if (jitm.getString("enabled").equals("1")) {
                        CheckTemplate template = new CheckTemplate();
                        template.set_id(jitm.getString("id"));
                        template.set_name(jitm.getString("name"));
                        template.set_details(jitm.getString("details"));
                        template.set_comments(jitm.getString("comments"));
                        _db.insertCheckTemplate(template);
                    }
                }
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "FAILED";
        }
        return "SUCCESS";
    }

    private String requestPaymentMethods(String customerid) {
        // Stores every payment method in result; id is read with getInt, which Android's org.json
        // also accepts as numeric text.
        publishProgress(_ctx.getResources().getString(R.string.download_payment_methods));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", customerid);
        } catch (JSONException e) {
            return "FAILED";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=paymethods", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                JSONArray jarr = jobj.getJSONArray("result");
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject jitm = jarr.getJSONObject(i);
                    PaymentMethod pmethod = new PaymentMethod();
                    pmethod.set_method(jitm.getString("method"));
                    pmethod.set_id(jitm.getInt("id"));
                    pmethod.set_name(jitm.getString("name"));
                    pmethod.set_details(jitm.getString("details"));
                    _db.insertPaymentMethod(pmethod);
                }
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "FAILED";
        }
        return "SUCCESS";
    }

    // request customer info based on customer code
    private String requestCustomerInfo(String customercode) {
        // Looks up the customer by code and returns its id, "" on failure, or "CHANGE_SERVER" when
        // the server names a different base URL. On success it saves the customer name and custom
        // settings in the appPreferences file and, when a server_url is given, updates the local
        // customer record.
        publishProgress(_ctx.getResources().getString(R.string.customerinfo));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customercode", customercode);
        } catch (JSONException e) {
            // An empty string is the failure value that doInBackground checks for.
            return "";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=custinfo", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                JSONObject customer = jobj.getJSONObject("result");
                // save values in preferences
                SharedPreferences appPreferences = _ctx.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = appPreferences.edit();
                // The name goes into the editor before the server check, so it is committed on the
                // CHANGE_SERVER path too.
                editor.putString("CustomerNamePref", customer.getString("surname") + " " + customer.getString("name"));
                String customerid = "";
                if (customer.has("server_url")) {
                    // changing server url, so we must clear employees
                    if (!_urltxt.equals(customer.getString("server_url"))) {
                        editor.putString("ServerUrlPref", customer.getString("server_url"));
                        _urltxt = customer.getString("server_url");
                        _db.clearEmployees();
                        editor.commit();
                        return "CHANGE_SERVER";
                    }
                    // Reached only when the server's URL equals the current one; address, city
                    // line and phones are joined with fixed separators, so null parts appear as
                    // the text "null".
                    customerid = customer.getString("id");
                    _db.updateCustomerInfo(customer.getString("id"), customer.getString("code"),
                            customer.getString("surname"), customer.getString("name"),
                            customer.getString("address")+" "+customer.getString("number")+", "+customer.getString("area"),
                            customer.getString("postal_code")+", "+customer.getString("city"),
                            customer.getString("phone1")+", "+customer.getString("phone2")+", "+customer.getString("phone3"),
                            customer.getString("professional"),
                            customer.getString("vat_no"), customer.getString("vat_office"));
                }
                if (customer.has("custom_settings")) {
                    // custom_settings is read as a string and parsed again as its own JSON object;
                    // each setting is written only when present and not null, so absent settings
                    // keep their earlier stored values.
                    JSONObject cust_settings = new JSONObject(customer.getString("custom_settings"));
                    if (cust_settings.has("printerSupport") && !cust_settings.isNull("printerSupport"))
                        editor.putBoolean("PrinterSupportPref", cust_settings.getString("printerSupport").equals("1"));
                    if (cust_settings.has("needSignature") && !cust_settings.isNull("needSignature"))
                        editor.putBoolean("NeedSignaturePref", cust_settings.getString("needSignature").equals("1"));
                    if (cust_settings.has("editDeliverDocuments") && !cust_settings.isNull("editDeliverDocuments"))
                        editor.putBoolean("EditDeliverDocumentsPref", cust_settings.getString("editDeliverDocuments").equals("1"));
                    if (cust_settings.has("deliverDocumentComments") && !cust_settings.isNull("deliverDocumentComments"))
                        editor.putString("DocumentCommentsPref", cust_settings.getString("deliverDocumentComments"));
                    if (cust_settings.has("menuItems") && !cust_settings.isNull("menuItems")) {
                        JSONArray menu_items = cust_settings.getJSONArray("menuItems");
                        String[] menu_items_str = new String[menu_items.length()];
                        for (int i = 0; i < menu_items.length(); i++) {
                            // Menu items are upper-cased and comma-joined, so ["tasks","search"]
                            // becomes "TASKS,SEARCH".
                            menu_items_str[i] = menu_items.getString(i).toUpperCase();
                        }
                        editor.putString("MenuItemsPref", String.join(",", menu_items_str));
                    }
                }
                // commit writes the preferences synchronously on this worker thread before the id
                // is returned.
                editor.commit();
                return customerid; // empty when the server gave no server_url
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "";
        }
        // Reached when the status is not SUCCESS.
        return "";
    }

    // request nearest locations from central server
    private String requestNearest(String lon, String lat) {
        // Sends the current customer id and a position to the nearest endpoint and returns the
        // result array as JSON text, or "" on any failure.
        publishProgress(_ctx.getResources().getString(R.string.search));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", _customerid);
            jo.put("lon", lon);
            jo.put("lat", lat);
        } catch (JSONException e) {
            return "";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=nearest", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                return jobj.getJSONArray("result").toString();
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "";
        }
        return "";
    }

    // request task order info
    private String requestTaskOrder(String apmntid, String taskid, String comments, String order, String emplid) {
        // Changes the local task order first, so the local change stays even when the server
        // request fails. Returns the reply's message object as JSON text, or "" on failure.
        publishProgress(_ctx.getResources().getString(R.string.search));
        _db.changeTaskOrder(apmntid, taskid, comments, order);
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", _customerid);
            jo.put("taskid", taskid);
            jo.put("apmntid", apmntid);
            jo.put("order", order);
            jo.put("emplid", emplid);
        } catch (JSONException e) {
            return "";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=taskorder", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                // On success the data sits in message, not result, and it must be a JSON object,
                // or the catch returns "".
                return jobj.getJSONObject("message").toString();
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "";
        }
        return "";
    }

    // get client info from central server
    private String requestClientInfo(String id) {
        // Returns result.info of the compinfo reply for the given company id as JSON text, or "".
        publishProgress(_ctx.getResources().getString(R.string.search));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", _customerid);
            jo.put("id", id);
        } catch (JSONException e) {
            return "";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=compinfo", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                return jobj.getJSONObject("result").getJSONObject("info").toString();
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "";
        }
        return "";
    }

    // get product info from central server
    private String requestProductInfo(String id) {
        // history is sent as the text "false"; returns result.info as JSON text, or "".
        publishProgress(_ctx.getResources().getString(R.string.search));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", _customerid);
            jo.put("id", id);
            jo.put("history", "false");
        } catch (JSONException e) {
            return "";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=prodinfo", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                return jobj.getJSONObject("result").getJSONObject("info").toString();
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "";
        }
        return "";
    }

    // get task info from central server
    private String requestTaskInfo(String id) {
        // Asks for the task with summary "1" and returns result.info as JSON text, or "".
        publishProgress(_ctx.getResources().getString(R.string.task_info));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", _customerid);
            jo.put("id", id);
            jo.put("summary", "1");
        } catch (JSONException e) {
            return "";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=taskinfo", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                return jobj.getJSONObject("result").getJSONObject("info").toString();
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "";
        }
        return "";
    }

    // perform search to central server
    private String searchText(String text) {
        // Sends free text to multisrc and returns the result array as JSON text, or "" when the
        // status is not SUCCESS or the reply cannot be parsed.
        publishProgress(_ctx.getResources().getString(R.string.search));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", _customerid);
            jo.put("text", text);
        } catch (JSONException e) {
            return "";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=multisrc", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) return jobj.getJSONArray("result").toString();
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "";
        }
        return "";
    }

    // send pending http packets
    private String sendPendings() {
        // Resends every stored HTTP packet in order, each to the URL stored with it rather than
        // the base URL. Progress shows a running count, so the third of ten packets is published
        // as the resource text followed by "(3/10)".
        String send_pen = _ctx.getResources().getString(R.string.send_pendings);
        // The selection "1=1" matches all stored packets.
        ArrayList<Packet> packets = _db.getHttpPackets("1=1");
        // A null list means nothing to send and counts as success.
        if (packets != null) {
            String reply;
            int total = packets.size(), cnt = 0;
            for (Packet pkt: packets) {
                publishProgress(send_pen + "(" + String.valueOf(++cnt) + "/" + String.valueOf(total) + ")");
                // Packets with no type, or any type other than IMAGE, are sent as plain POST
                // bodies; IMAGE packets go through POSTImage.
                if (pkt.get_type() == null) {
                    reply = Utils.POST(pkt.get_url(), pkt.get_packet());
                } else {
                    if (pkt.get_type().equals("IMAGE")) {
                        reply = Utils.POSTImage(pkt.get_url(), pkt.get_packet());
                    } else {
                        reply = Utils.POST(pkt.get_url(), pkt.get_packet());
                    }
                }
                try {
                    JSONObject jobj = new JSONObject(reply);
                    if (jobj.has("status")) {
                        // Status is compared case-insensitively by upper-casing it. Only
                        // acknowledged packets are removed, so a packet the server rejects stays
                        // stored and is sent again on the next run.
                        if (jobj.getString("status").toUpperCase().equals("SUCCESS")) {
                            // "APPOINTMENT".equals works for untyped packets too; an acknowledged
                            // APPOINTMENT packet also removes the local appointment named by its
                            // external id.
                            if ("APPOINTMENT".equals(pkt.get_type())) _db.deleteAppointment(pkt.get_extid());
                            _db.deleteHttpPacket(String.valueOf(pkt.get_id()));
                        }
                    }
                } catch (JSONException e) {
                    // An unparseable reply stops the loop and returns FAILED, leaving this packet
                    // and all later ones stored.
                    Log.d("WaveTask","Error parsing data " + e.toString());
                    return "FAILED";
                }
            }
        }
        return "SUCCESS";
    }

    // send http transaction request
    private String sendTransaction(String httpdata) {
        // Posts the caller's body unchanged to transedit and returns the whole reply as JSON text
        // whatever its status; reading status only makes a reply without that key fall into the
        // catch and give "FAILED".
        publishProgress(_ctx.getResources().getString(R.string.sending_data));
        String reply = Utils.POST(_urltxt + "/services/?q=transedit", httpdata);
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            return jobj.toString();
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "FAILED";
        }
    }

    // get transactions from central server
    // search parameters available so far:
    // doc no, document series, client name or part of it
    private String requestTransactions(String docno, String doc_series, String client_name) {
        // Asks translist for at most 10 transactions ordered by trans_time, filtered by whichever
        // of document number, series and client name are non-empty; returns result.data as JSON
        // text, or "".
        publishProgress(_ctx.getResources().getString(R.string.search));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", _customerid);
            // limit is sent as a number, and order as an array holding one field spec.
            jo.put("limit", 10);
            JSONArray ja = new JSONArray();
            JSONObject ord = new JSONObject();
            // Order by Object ( Order by field (name & type[0 ASC - 1 DESC]) )
            ord.put("name", "trans_time"); ord.put("type", 0);
            ja.put(ord);
            jo.put("order", ja);

            if (!docno.equals("")) jo.put("docno", docno);
            if (!doc_series.equals("")) jo.put("doc_series", doc_series);
            if (!client_name.equals("")) jo.put("company_name", client_name);
        } catch (JSONException e) {
            return "";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=translist", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                return jobj.getJSONObject("result").getJSONArray("data").toString();
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "";
        }
        return "";
    }

    // get transaction info based on transaction id
    private String requestTransactionInfo(String id) {
        // Returns result.info for the transaction with this id as JSON text, or "".
        publishProgress(_ctx.getResources().getString(R.string.search));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", _customerid);
            jo.put("id", id);
        } catch (JSONException e) {
            return "";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=transinfo", jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                return jobj.getJSONObject("result").getJSONObject("info").toString();
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "";
        }
        return "";
    }

    // get signer service command info from central server
    private String requestSignerCmd(String id) {
        // Sends the given value as cmd, with the customer id in both the query string and the
        // body; returns result.info as JSON text, or "".
        publishProgress(_ctx.getResources().getString(R.string.search));
        JSONObject jo = new JSONObject();
        try {
            jo.put("customerid", _customerid);
            jo.put("cmd", id);
        } catch (JSONException e) {
            return "";
        }
        String reply = Utils.POST(_urltxt + "/services/?q=signercommand&custid=" + _customerid, jo.toString());
        try {
            JSONObject jobj = new JSONObject(reply);
            String status = jobj.getString("status");
            String message = "";
            if (jobj.has("message")) message = jobj.getString("message");
            if (status.equals("SUCCESS")) {
                return jobj.getJSONObject("result").getJSONObject("info").toString();
            }
        } catch (JSONException e) {
            Log.d("WaveTask","Error parsing data " + e.toString());
            return "";
        }
        return "";
    }

}
