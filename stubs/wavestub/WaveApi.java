/*
 * Part of the stand-in for the WaveTask app's JSON server (see WaveServer): the endpoints, computed
 * over the live state (the seed data plus everything posted). Uses only the org.json API that
 * Android's org.json and org.json:json share; values the app reads with getString are sent as
 * JSON strings.
 */
package wavestub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class WaveApi {

    private static final String[] COMPINFO_KEYS = {"address", "number", "level", "postal_code", "area", "city",
            "phone1", "phone2", "phone3", "profession", "vat_no", "vat_office"};

    private final JSONObject _s;
    private final String _url;
    private final String _serverUrl;
    private final Map<String, byte[]> _uploads = new HashMap<>();

    WaveApi(JSONObject seed, String url, String serverUrl) throws JSONException {
        _s = seed;
        _url = url;
        _serverUrl = serverUrl;
        for (String k : new String[]{"payments", "actions", "checks", "status_updates", "uploads", "devices", "positions"})
            if (!_s.has(k)) _s.put(k, new JSONArray());
        long today = System.currentTimeMillis() / 86400000L * 86400000L;
        String now = now();
        JSONArray tasks = _s.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            long day = today + t.getInt("day") * 86400000L;
            t.put("start_time", at(day, s(t, "time"), "yyyy-MM-dd HH:mm:ss"));
            JSONArray apps = t.getJSONArray("appointments");
            for (int j = 0; j < apps.length(); j++) {
                JSONObject a = apps.getJSONObject(j);
                a.put("appoint_time", at(day, s(a, "time"), "yyyy-MM-dd HH:mm:ss"));
                if (!s(a, "status").equals("PENDING")) a.put("status_time", now);
                JSONObject trip = a.optJSONObject("trip");
                JSONArray steps = trip != null ? trip.optJSONArray("steps") : null;
                for (int k = 0; steps != null && k < steps.length(); k++) {
                    JSONObject st = steps.getJSONObject(k);
                    if (st.has("time")) st.put("ETA", at(day, s(st, "time"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).remove("time");
                }
            }
        }
        JSONArray docs = _s.getJSONArray("documents");
        for (int i = 0; i < docs.length(); i++) buildSeedDocument(docs.getJSONObject(i), today);
    }

    synchronized JSONObject state() {
        return _s;
    }

    synchronized byte[] upload(String name) {
        return _uploads.get(name);
    }

    /** The reply for POST /services/?q=q, or null for an unknown q. */
    synchronized JSONObject call(String q, JSONObject req, Map<String, String> query) throws JSONException {
        JSONObject cust = _s.getJSONObject("customer");
        if (req.has("customerid") && !s(req, "customerid").equals(s(cust, "id")))
            return error("unknown customerid");
        switch (q) {
            case "emplogin": return emplogin(req);
            case "custinfo": return custinfo(req);
            case "producttypes": return ok(new JSONObject().put("info", list("product_types", "id", "name", "valid")));
            case "emplist": return ok(list("employees", "id", "pin", "surname", "name", "role"));
            case "services": return ok(new JSONObject().put("info", services()));
            case "conslist": return ok(new JSONObject().put("data", list("consumables", "id", "code", "name",
                    "customer_product_type_serviceid", "quantity")));
            case "checktemplates": return ok(list("check_templates", "id", "name", "details", "comments", "enabled"));
            case "paymethods": return ok(paymethods());
            case "gettasks": return gettasks(req);
            case "taskorder": return taskorder(req);
            case "taskinfo": return taskinfo(req);
            case "nearest": return nearest(req);
            case "multisrc": {
                // nothing found is an error answer, which the app shows as "no results"
                JSONArray found = multisrc(s(req, "text"));
                return found.length() > 0 ? ok(found) : error("nothing found");
            }
            case "compinfo": return compinfo(req);
            case "prodinfo": return prodinfo(req);
            case "translist": return translist(req);
            case "transinfo": return transinfo(req);
            case "transedit": return transedit(req);
            case "pmnt": return pmnt(req);
            case "actionedit": return actionedit(req);
            case "prodchkedit": return prodchkedit(req);
            case "apmntstatus": return apmntstatus(req);
            case "signercommand": return signercommand(req);
            default: return null;
        }
    }

    // ---- lists --------------------------------------------------------------------------------

    /** Copies the named keys of each item of a state array, as strings (JSON values as their text). */
    private JSONArray list(String array, String... keys) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray in = _s.getJSONArray(array);
        for (int i = 0; i < in.length(); i++) {
            JSONObject o = new JSONObject();
            for (String k : keys) o.put(k, v(in.getJSONObject(i), k));
            out.put(o);
        }
        return out;
    }

    private JSONArray services() throws JSONException {
        JSONArray out = list("services", "id", "product_typeid", "name", "isdefault", "customer_jobid", "unit",
                "unit_name", "calc_type");
        JSONArray in = _s.getJSONArray("services");
        for (int i = 0; i < in.length(); i++) {
            JSONObject sv = in.getJSONObject(i);
            out.getJSONObject(i).put("unit_price", String.valueOf(d(sv, "unit_price")));
            if (sv.has("group_name")) out.getJSONObject(i).put("group_name", s(sv, "group_name"));
        }
        return out;
    }

    private JSONArray paymethods() throws JSONException {
        JSONArray out = list("payment_methods", "method", "name", "details");
        JSONArray in = _s.getJSONArray("payment_methods");
        for (int i = 0; i < in.length(); i++) out.getJSONObject(i).put("id", Integer.parseInt(s(in.getJSONObject(i), "id")));
        return out;
    }

    // ---- login and customer -------------------------------------------------------------------

    private JSONObject emplogin(JSONObject req) throws JSONException {
        if (!s(req, "customercode").equals(s(_s.getJSONObject("customer"), "code")))
            return new JSONObject().put("status", "error").put("message", "unknown customer code");
        JSONObject emp = find("employees", "pin", s(req, "pin"));
        if (emp == null || s(req, "pin").isEmpty())
            return new JSONObject().put("status", "error").put("message", "wrong PIN");
        JSONArray devices = _s.getJSONArray("devices");
        String sn = s(req, "sn");
        if (sn.isEmpty() || sn.equals("0") || sn.equals("null")) sn = String.valueOf(1001 + devices.length());
        devices.put(new JSONObject().put("sn", sn).put("deviceid", s(req, "deviceid")).put("employeeid", s(emp, "id"))
                .put("version", s(req, "version")).put("deviceapp", s(req, "deviceapp")).put("time", now()));
        JSONObject info = new JSONObject();
        for (String k : new String[]{"id", "surname", "name", "pin", "role"}) info.put(k, s(emp, k));
        if (emp.has("vehiclecode")) info.put("vehiclecode", s(emp, "vehiclecode"));
        return new JSONObject().put("status", "success").put("message", "")
                .put("result", new JSONObject().put("info", info))
                .put("appversion", s(_s, "appversion")).put("dbversion", s(_s, "dbversion")).put("sn", sn);
    }

    private JSONObject custinfo(JSONObject req) throws JSONException {
        JSONObject c = _s.getJSONObject("customer");
        if (!s(req, "customercode").equals(s(c, "code"))) return error("unknown customer code");
        JSONObject r = new JSONObject();
        for (String k : new String[]{"id", "code", "surname", "name", "address", "number", "area", "postal_code", "city",
                "phone1", "phone2", "phone3", "professional", "vat_no", "vat_office"})
            r.put(k, v(c, k));
        r.put("server_url", _serverUrl);
        if (c.has("custom_settings")) r.put("custom_settings", s(c, "custom_settings"));
        return ok(r);
    }

    // ---- tasks --------------------------------------------------------------------------------

    private JSONObject gettasks(JSONObject req) throws JSONException {
        String emp = s(req, "employeeid");
        String from = s(req, "from"), to = s(req, "to"), lastsync = s(req, "lastsync");
        if (from.length() == 10) from += " 00:00:00";
        if (to.length() == 10) to += " 23:59:59";
        if (to.isEmpty()) to = "9999";
        if (req.has("coords"))
            _s.getJSONArray("positions").put(new JSONObject(req.getJSONObject("coords").toString())
                    .put("employeeid", emp).put("received", now()));
        JSONArray result = new JSONArray();
        JSONArray tasks = _s.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            String start = s(t, "start_time");
            if (!s(t, "employeeid").equals(emp) || start.compareTo(from) < 0 || start.compareTo(to) > 0) continue;
            JSONArray apps = new JSONArray(), canceled = new JSONArray();
            JSONArray all = t.getJSONArray("appointments");
            for (int j = 0; j < all.length(); j++) {
                JSONObject a = all.getJSONObject(j);
                if (s(a, "status").equals("PENDING")) apps.put(appointment(a));
                else if (lastsync.isEmpty() || s(a, "status_time").compareTo(lastsync) >= 0)
                    canceled.put(new JSONObject().put("id", s(a, "id")).put("status", s(a, "status")));
            }
            JSONObject rt = new JSONObject().put("id", s(t, "id")).put("start_time", start).put("appointments", apps);
            if (canceled.length() > 0) rt.put("canceled_appointments", canceled);
            result.put(rt);
        }
        return ok(result);
    }

    private JSONObject appointment(JSONObject a) throws JSONException {
        JSONObject c = find("companies", "id", s(a, "companyid"));
        if (c == null) c = new JSONObject();
        String type = s(a, "type");
        JSONObject o = new JSONObject()
                .put("id", s(a, "id")).put("name", s(a, "name")).put("type", type)
                .put("address", (s(c, "address") + " " + s(c, "number") + ", " + s(c, "city")).trim())
                .put("appoint_time", s(a, "appoint_time"))
                .put("companyid", s(a, "companyid")).put("companyname", companyName(c))
                .put("comments_public", s(a, "comments_public")).put("status", s(a, "status"))
                .put("lat", v(c, "lat")).put("lon", v(c, "lon"))
                .put("task_order", s(a, "order"));
        JSONObject ci = new JSONObject()
                .put("debt", money(d(c, "debt"))).put("debt_points", money(d(c, "debt_points")));
        for (String k : COMPINFO_KEYS) ci.put(k, v(c, k));
        o.put("compinfo", ci);
        if (a.has("phone")) o.put("phone", s(a, "phone"));
        if (type.equals("SERVICE") || type.equals("CHECK")) o.put("relative_products", s(a, "productid"));
        else if (a.has("transactionid")) o.put("customer_transactionid", s(a, "transactionid"));
        JSONObject product = find("products", "id", s(a, "productid"));
        if (type.equals("DELIVER")) {
            JSONArray codes = a.optJSONArray("codes");
            JSONObject doc = find("documents", "id", s(a, "transactionid"));
            if (doc != null) {
                codes = new JSONArray();
                JSONArray ps = doc.getJSONArray("products");
                for (int i = 0; i < ps.length(); i++) codes.put(s(ps.getJSONObject(i), "code"));
            }
            // the app wraps the text as {"codes":[TEXT]}, so the list goes without its brackets
            if (codes != null) o.put("codes", codes.toString().replaceAll("^\\[|\\]$", ""));
        } else if (type.equals("SERVICE") && product != null) {
            JSONArray ids = new JSONArray();
            JSONArray ps = product.getJSONArray("services");
            for (int i = 0; i < ps.length(); i++)
                if (s(ps.getJSONObject(i), "status").equals("PENDING")) ids.put(s(ps.getJSONObject(i), "serviceid"));
            o.put("services", new JSONObject().put("services", ids).toString());
        } else if (type.equals("CHECK")) {
            o.put("services", s(a, "checkid"));
        } else if (type.equals("TRIP") && a.has("trip")) {
            o.put("services", new JSONObject().put("trip", a.getJSONObject("trip")).toString());
        }
        return o;
    }

    private JSONObject taskorder(JSONObject req) throws JSONException {
        JSONObject t = find("tasks", "id", s(req, "taskid"));
        if (t == null) return error("unknown task");
        List<JSONObject> apps = sortedAppointments(t);
        JSONObject a = null;
        for (JSONObject x : apps) if (s(x, "id").equals(s(req, "apmntid"))) a = x;
        if (a == null) return error("unknown appointment in this task");
        int order;
        try {
            order = Integer.parseInt(s(req, "order"));
        } catch (NumberFormatException e) {
            return error("order is not a number");
        }
        apps.remove(a);
        apps.add(Math.max(0, Math.min(order - 1, apps.size())), a);
        JSONArray orders = new JSONArray();
        for (int i = 0; i < apps.size(); i++) {
            apps.get(i).put("order", i + 1);
            orders.put(new JSONObject().put("id", s(apps.get(i), "id")).put("task_order", String.valueOf(i + 1)));
        }
        JSONObject message = new JSONObject().put("taskid", s(t, "id")).put("apmntid", s(a, "id"))
                .put("order", s(a, "order")).put("appointments", orders);
        return new JSONObject().put("status", "SUCCESS").put("message", message);
    }

    private JSONObject taskinfo(JSONObject req) throws JSONException {
        JSONObject t = find("tasks", "id", s(req, "id"));
        if (t == null) return error("unknown task");
        int pending = 0, done = 0, canceled = 0;
        JSONArray list = new JSONArray();
        for (JSONObject a : sortedAppointments(t)) {
            String st = s(a, "status");
            if (st.equals("PENDING")) pending++;
            else if (st.equals("DONE")) done++;
            else canceled++;
            JSONObject c = find("companies", "id", s(a, "companyid"));
            list.put(new JSONObject().put("id", s(a, "id")).put("type", s(a, "type")).put("status", st)
                    .put("task_order", s(a, "order")).put("companyname", c != null ? companyName(c) : ""));
        }
        JSONObject info = new JSONObject().put("id", s(t, "id")).put("start_time", s(t, "start_time"))
                .put("employeeid", s(t, "employeeid")).put("total", String.valueOf(list.length()))
                .put("pending", String.valueOf(pending)).put("done", String.valueOf(done))
                .put("canceled", String.valueOf(canceled)).put("appointments", list);
        return ok(new JSONObject().put("info", info));
    }

    private JSONObject apmntstatus(JSONObject req) throws JSONException {
        String status = s(req, "status");
        if (!status.equals("DONE") && !status.equals("CANCELED")) return error("status must be DONE or CANCELED");
        JSONArray tasks = _s.getJSONArray("tasks");
        JSONObject task = null, a = null;
        for (int i = 0; i < tasks.length() && a == null; i++) {
            task = tasks.getJSONObject(i);
            a = find(task.getJSONArray("appointments"), "id", s(req, "id"));
        }
        if (a == null) return error("unknown appointment");
        a.put("status", status).put("status_time", now()).put("empl_comments", s(req, "comments"));
        _s.getJSONArray("status_updates").put(new JSONObject(req.toString()).put("received", now()));
        JSONObject r = new JSONObject().put("id", s(a, "id")).put("status", status);
        if (s(req, "new_appointment").equals("1")) {
            JSONObject copy = new JSONObject(a.toString());
            copy.remove("status_time");
            copy.remove("empl_comments");
            List<JSONObject> apps = sortedAppointments(task);
            copy.put("id", String.valueOf(nextAppointmentId())).put("status", "PENDING")
                    .put("order", apps.isEmpty() ? 1 : Integer.parseInt(s(apps.get(apps.size() - 1), "order")) + 1);
            task.getJSONArray("appointments").put(copy);
            r.put("new_appointment", s(copy, "id"));
        }
        return ok(r);
    }

    private List<JSONObject> sortedAppointments(JSONObject t) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray apps = t.getJSONArray("appointments");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            int k = out.size();
            while (k > 0 && d(out.get(k - 1), "order") > d(a, "order")) k--;
            out.add(k, a);
        }
        return out;
    }

    private int nextAppointmentId() throws JSONException {
        int max = 0;
        JSONArray tasks = _s.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++)
            max = Math.max(max, nextId(tasks.getJSONObject(i).getJSONArray("appointments")) - 1);
        return max + 1;
    }

    // ---- search -------------------------------------------------------------------------------

    private JSONObject nearest(JSONObject req) throws JSONException {
        double lat, lon;
        try {
            lat = Double.parseDouble(s(req, "lat"));
            lon = Double.parseDouble(s(req, "lon"));
        } catch (NumberFormatException e) {
            return error("lat and lon must be numbers");
        }
        List<JSONObject> rows = new ArrayList<>();
        List<Double> dist = new ArrayList<>();
        JSONArray cs = _s.getJSONArray("companies"), ps = _s.getJSONArray("products");
        for (int i = 0; i < cs.length() + ps.length(); i++) {
            boolean isCompany = i < cs.length();
            JSONObject item = isCompany ? cs.getJSONObject(i) : ps.getJSONObject(i - cs.length());
            JSONObject c = isCompany ? item : find("companies", "id", s(item, "companyid"));
            if (c == null || !c.has("lat") || !c.has("lon")) continue;
            double m = metres(lat, lon, d(c, "lat"), d(c, "lon"));
            int k = dist.size();
            while (k > 0 && dist.get(k - 1) > m) k--;
            dist.add(k, m);
            rows.add(k, new JSONObject().put("group", isCompany ? "COMPANIES" : "PRODUCTS").put("extid", s(item, "id"))
                    .put("name", isCompany ? companyName(c) : s(item, "code") + " - " + s(item, "alias"))
                    .put("distance", String.format(Locale.ROOT, "%.2f", m)));
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.size() && i < 20; i++) result.put(rows.get(i));
        return ok(result);
    }

    private JSONArray multisrc(String text) throws JSONException {
        String t = text.trim().toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        if (t.isEmpty()) return out;
        JSONArray cs = _s.getJSONArray("companies");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            String[][] fields = {{"NAME", companyName(c)}, {"PHONE", s(c, "phone1")}, {"PHONE", s(c, "phone2")},
                    {"PHONE", s(c, "phone3")}, {"VAT_NO", s(c, "vat_no")}};
            for (String[] f : fields) {
                if (!f[1].toLowerCase(Locale.ROOT).contains(t)) continue;
                out.put(new JSONObject().put("field", f[0]).put("companyid", s(c, "id")).put("alias", companyName(c))
                        .put("location", (s(c, "address") + " " + s(c, "number") + ", " + s(c, "city")).trim())
                        .put("field_value", f[1]));
            }
        }
        JSONArray ps = _s.getJSONArray("products");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            if (!s(p, "code").toLowerCase(Locale.ROOT).contains(t)) continue;
            JSONObject c = find("companies", "id", s(p, "companyid"));
            out.put(new JSONObject().put("field", "PRODUCT").put("productid", s(p, "id")).put("companyid", s(p, "companyid"))
                    .put("alias", s(p, "alias")).put("location", c != null ? companyName(c) : "")
                    .put("field_value", s(p, "code")));
        }
        return out;
    }

    private JSONObject compinfo(JSONObject req) throws JSONException {
        JSONObject c = find("companies", "id", s(req, "id"));
        if (c == null) return error("unknown company");
        JSONObject info = new JSONObject();
        for (String k : new String[]{"id", "code", "surname", "name", "address", "number", "area", "postal_code", "city",
                "phone1", "phone2", "phone3", "profession", "vat_no", "vat_office"})
            info.put(k, v(c, k));
        return ok(new JSONObject().put("info", info));
    }

    private JSONObject prodinfo(JSONObject req) throws JSONException {
        JSONObject p = find("products", "id", s(req, "id"));
        if (p == null) return error("unknown product");
        JSONObject info = new JSONObject().put("id", s(p, "id")).put("alias", s(p, "alias")).put("code", s(p, "code"))
                .put("typeid", s(p, "typeid")).put("services", p.getJSONArray("services").toString())
                .put("companyid", s(p, "companyid"));
        return ok(new JSONObject().put("info", info));
    }

    // ---- documents ----------------------------------------------------------------------------

    private JSONObject translist(JSONObject req) throws JSONException {
        String docno = s(req, "docno"), series = s(req, "doc_series"), name = s(req, "company_name").toLowerCase(Locale.ROOT);
        JSONArray order = req.optJSONArray("order");
        boolean desc = order != null && order.length() > 0 && s(order.getJSONObject(0), "type").equals("1");
        int limit = req.has("limit") ? req.getInt("limit") : 10;
        List<JSONObject> rows = new ArrayList<>();
        JSONArray docs = _s.getJSONArray("documents");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            JSONObject c = find("companies", "id", s(doc, "companyid"));
            String cname = c != null ? companyName(c) : "";
            if (!docno.isEmpty() && !s(doc, "doc_no").equals(docno)) continue;
            if (!series.isEmpty() && !s(doc, "doc_seira").equals(series)) continue;
            if (!name.isEmpty() && !cname.toLowerCase(Locale.ROOT).contains(name)) continue;
            JSONObject row = new JSONObject().put("id", s(doc, "id")).put("doc_nick", s(doc, "doc_nick"))
                    .put("doc_seira", s(doc, "doc_seira")).put("doc_no", s(doc, "doc_no"))
                    .put("trans_time", s(doc, "trans_time")).put("companyname", cname).put("status", s(doc, "status"));
            int k = rows.size();
            while (k > 0 && (s(rows.get(k - 1), "trans_time").compareTo(s(row, "trans_time")) > 0) != desc) k--;
            rows.add(k, row);
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < rows.size() && i < limit; i++) data.put(rows.get(i));
        return ok(new JSONObject().put("data", data));
    }

    private JSONObject transinfo(JSONObject req) throws JSONException {
        JSONObject doc = find("documents", "id", s(req, "id"));
        if (doc == null) return error("unknown document");
        JSONObject info = new JSONObject(doc.toString());
        JSONObject c = find("companies", "id", s(doc, "companyid"));
        if (c == null) c = new JSONObject();
        info.put("companyname", companyName(c)).put("city", v(c, "city")).put("country", v(c, "country"))
                .put("phoneno", v(c, "phone1")).put("professional", v(c, "professional"))
                .put("profession", v(c, "profession")).put("vat_no", v(c, "vat_no")).put("vat_office", v(c, "vat_office"))
                .put("current_debt", d(c, "debt")).put("current_debt_points", d(c, "debt_points"));
        return ok(new JSONObject().put("info", info));
    }

    /** transedit: stores the posted Transaction.toJSON() body in the layout transinfo answers with. */
    private JSONObject transedit(JSONObject req) throws JSONException {
        JSONObject c = find("companies", "id", s(req, "companyid"));
        if (c == null) return error("unknown company: " + s(req, "companyid"));
        JSONArray products = req.optJSONArray("products");
        if (products == null || products.length() == 0) return error("the document has no products");
        boolean draft = s(req, "status").equals("SAVED");
        JSONArray docs = _s.getJSONArray("documents");
        JSONObject doc = find("documents", "id", s(req, "id"));
        boolean wasClosed = doc != null && s(doc, "status").equals("CLOSED");
        if (doc == null) {
            doc = new JSONObject().put("id", nextId(docs));
            docs.put(doc);
        }
        JSONObject type = req.optJSONObject("doc_type");
        if (type == null) type = new JSONObject();
        JSONObject pm = req.optJSONObject("payment_method");
        doc.put("companyid", s(req, "companyid")).put("trans_type", s(req, "trans_type"))
                .put("trans_time", s(req, "trans_time")).put("status", draft ? "SAVED" : "CLOSED")
                .put("comments", s(req, "comments")).put("doc_seira", s(req, "doc_seira"))
                .put("doc_typeid", s(type, "document_typeid")).put("documentid", s(type, "document_typeid"))
                .put("doc_nick", s(type, "nickname")).put("doc_name", s(type, "name"))
                .put("doc_template", s(type, "template")).put("doc_factor", s(type, "factor"))
                .put("payment_methodid", pm != null && !s(pm, "id").isEmpty() ? s(pm, "id") : "-1")
                .put("origin", s(req, "origin")).put("destination", s(req, "destination"))
                .put("transferreason", s(req, "transferreason")).put("empid", s(req, "empid"))
                .put("message", s(req, "message"));
        if (type.has("mydata_code")) doc.put("mydata_code", s(type, "mydata_code"));
        for (String k : new String[]{"total_start", "total_discount", "total_clear", "total_vat", "total_full",
                "points", "payment_value", "points_value"})
            doc.put(k, d(req, k));
        if (req.has("lat")) doc.put("lat", d(req, "lat")).put("lon", d(req, "lon"));
        JSONArray stored = new JSONArray();
        for (int i = 0; i < products.length(); i++)
            stored.put(storedProduct(products.getJSONObject(i), s(req, "companyid"), !draft));
        doc.put("products", stored);
        if (draft) {
            doc.put("doc_no", "-1");
            return ok(new JSONObject().put("id", s(doc, "id")));
        }
        doc.put("doc_no", docNumber(doc, s(req, "document_no")));
        if (!wasClosed) {
            c.put("debt", d(c, "debt") + d(doc, "total_full"));
            c.put("debt_points", d(c, "debt_points") + d(doc, "points"));
            if (s(doc, "trans_type").equals("DELIVER"))
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject p = find("products", "id", s(stored.getJSONObject(i), "id"));
                    if (p != null) p.put("status", "DELIVERED");
                }
        }
        JSONObject reply = ok(new JSONObject().put("id", s(doc, "id")).put("docno", s(doc, "doc_no")))
                .put("message", "").put("docno", s(doc, "doc_no"))
                .put("debts", new JSONObject().put("debt", d(c, "debt")).put("debt_points", d(c, "debt_points")));
        if (needSignature()) {
            doc.put("need_signature", "1").put("signature", signature(doc, c).toString());
            reply.put("signature", s(doc, "signature"));
        }
        return reply;
    }

    /** One posted product (Product.toJSON) as transinfo's Product/CustService parsers read it. */
    private JSONObject storedProduct(JSONObject p, String companyid, boolean create) throws JSONException {
        JSONObject np = new JSONObject(p.toString());
        JSONArray services = p.optJSONArray("services");
        if (services == null) services = new JSONArray();
        int id = (int) d(p, "id");
        if (id <= 0 && create) {
            JSONArray all = _s.getJSONArray("products");
            JSONArray pending = new JSONArray();
            for (int i = 0; i < services.length(); i++)
                pending.put(new JSONObject().put("serviceid", s(services.getJSONObject(i), "serviceid")).put("status", "PENDING"));
            id = nextId(all);
            all.put(new JSONObject().put("id", String.valueOf(id)).put("code", s(p, "code")).put("alias", s(p, "name"))
                    .put("typeid", s(p, "typeid")).put("companyid", companyid).put("status", "RECEIVED")
                    .put("color", s(p, "color")).put("width", d(p, "width")).put("length", d(p, "length"))
                    .put("services", pending));
        }
        np.put("id", id).put("typeid", (int) d(p, "typeid"));
        if (!np.has("name")) np.put("name", "");
        JSONArray ns = new JSONArray();
        for (int i = 0; i < services.length(); i++) {
            JSONObject sv = new JSONObject(services.getJSONObject(i).toString());
            sv.put("id", (int) d(sv, "id"));
            if (!sv.has("total_price")) sv.put("total_price", d(sv, "full_price"));
            if (!sv.has("unitname") && sv.has("unit_name")) sv.put("unitname", s(sv, "unit_name"));
            if (!sv.has("unit")) sv.put("unit", "");
            ns.put(sv);
        }
        return np.put("services", ns);
    }

    /** The posted number if it is free in the document's series, else the series' next number. */
    private String docNumber(JSONObject doc, String wanted) throws JSONException {
        int max = 0;
        boolean taken = false;
        JSONArray docs = _s.getJSONArray("documents");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject o = docs.getJSONObject(i);
            if (o == doc || !s(o, "doc_seira").equals(s(doc, "doc_seira"))) continue;
            max = Math.max(max, (int) d(o, "doc_no"));
            taken |= s(o, "doc_no").equals(wanted);
        }
        return wanted.matches("[1-9][0-9]*") && !taken ? wanted : String.valueOf(max + 1);
    }

    private boolean needSignature() throws JSONException {
        String cs = s(_s.getJSONObject("customer"), "custom_settings");
        return !cs.isEmpty() && s(new JSONObject(cs), "needSignature").equals("1");
    }

    /**
     * A made-up stand-in for what a signing service returns: 12 entries computed from the document.
     * The app prints [5] and [6] on one line, [7] as the provider's code and [11] as a QR code.
     */
    private JSONArray signature(JSONObject doc, JSONObject c) throws JSONException {
        String h = sha256(s(doc, "id") + "|" + s(doc, "doc_seira") + "|" + s(doc, "doc_no") + "|" + s(doc, "companyid")
                + "|" + money(d(doc, "total_full")) + "|" + s(doc, "trans_time"));
        return new JSONArray().put("STUB-SIGNER").put(s(doc, "id")).put(s(doc, "doc_seira")).put(s(doc, "doc_no"))
                .put(s(doc, "trans_time")).put("MARK " + (400000000L + (long) d(doc, "id")))
                .put("UID " + h.substring(0, 16).toUpperCase(Locale.ROOT)).put(h.substring(16, 24).toUpperCase(Locale.ROOT))
                .put(s(c, "vat_no")).put(s(_s.getJSONObject("customer"), "vat_no")).put(money(d(doc, "total_full")))
                .put(_url + "/files/signed/" + h.substring(0, 32));
    }

    /** Seed documents name their products; the lines and totals are priced here as the app prices them. */
    private void buildSeedDocument(JSONObject doc, long today) throws JSONException {
        doc.put("trans_time", at(today + doc.getInt("day") * 86400000L, s(doc, "time"), "yyyy-MM-dd HH:mm:ss"));
        double factor = d(doc, "doc_factor");
        double[] tot = new double[5];
        JSONArray lines = new JSONArray();
        JSONArray refs = doc.getJSONArray("products");
        for (int i = 0; i < refs.length(); i++) {
            JSONObject p = find("products", "id", s(refs.getJSONObject(i), "productid"));
            double w = d(p, "width"), l = d(p, "length");
            double[] pt = new double[5];
            JSONArray svs = new JSONArray();
            JSONArray ps = p.getJSONArray("services");
            for (int j = 0; j < ps.length(); j++) {
                JSONObject def = find("services", "id", s(ps.getJSONObject(j), "serviceid"));
                String calc = s(def, "calc_type");
                double q = calc.equals("AREA") ? w * l : calc.equals("LENGTH") ? l : calc.equals("WIDTH") ? w : 1;
                double start = Math.round(q * d(def, "unit_price") * 100) / 100d;
                double rate = def.has("vat") ? d(def, "vat") : 24; // the service's VAT rate, 24 unless it names one
                double vat = Math.round(start * rate) / 100d;
                double[] line = {start, 0, start, vat, start + vat};
                for (int k = 0; k < 5; k++) pt[k] += line[k];
                svs.put(new JSONObject().put("id", i * 100 + j + 1).put("serviceid", s(def, "id"))
                        .put("status", s(ps.getJSONObject(j), "status")).put("name", s(def, "name"))
                        .put("calc_type", calc).put("quantity", q).put("unit_price", d(def, "unit_price"))
                        .put("start_price", start).put("discount", 0).put("discount_price", 0).put("clear_price", start)
                        .put("vat", rate).put("vat_price", vat).put("total_price", start + vat)
                        .put("unit", s(def, "unit")).put("unitname", s(def, "unit_name"))
                        .put("customer_jobid", s(def, "customer_jobid")).put("isdefault", s(def, "isdefault")));
            }
            for (int k = 0; k < 5; k++) {
                pt[k] = Math.round(pt[k] * 100) / 100d;
                tot[k] += pt[k];
            }
            lines.put(new JSONObject().put("id", Integer.parseInt(s(p, "id"))).put("code", s(p, "code"))
                    .put("name", s(p, "alias")).put("typeid", Integer.parseInt(s(p, "typeid"))).put("color", s(p, "color"))
                    .put("status", s(p, "status")).put("width", w).put("length", l).put("area", w * l)
                    .put("total_start", pt[0]).put("total_discount", pt[1]).put("total_clear", pt[2])
                    .put("total_vat", pt[3]).put("total_full", pt[4]).put("services", svs));
        }
        for (int k = 0; k < 5; k++) tot[k] = Math.round(tot[k] * 100) / 100d;
        doc.put("products", lines).put("total_start", tot[0]).put("total_discount", tot[1])
                .put("total_clear", tot[2] * factor).put("total_vat", tot[3] * factor).put("total_full", tot[4] * factor)
                .put("payment_value", tot[4] * factor).put("points", 0).put("points_value", 0)
                .put("documentid", s(doc, "doc_typeid")).put("origin", "").put("destination", "").put("transferreason", "");
        if (!doc.has("need_signature")) doc.put("need_signature", "0");
        if (s(doc, "need_signature").equals("1") && !s(doc, "status").equals("SAVED")) {
            JSONObject c = find("companies", "id", s(doc, "companyid"));
            doc.put("signature", signature(doc, c != null ? c : new JSONObject()).toString());
        }
    }

    // ---- payments, actions, checks, images ----------------------------------------------------

    private JSONObject pmnt(JSONObject req) throws JSONException {
        JSONObject c = find("companies", "id", s(req, "companyid"));
        if (c == null) return error("unknown company: " + s(req, "companyid"));
        JSONArray payments = _s.getJSONArray("payments");
        JSONObject rec = new JSONObject(req.toString()).put("id", String.valueOf(nextId(payments)));
        payments.put(rec);
        c.put("debt", d(c, "debt") - d(req, "payment_value"));
        c.put("debt_points", d(c, "debt_points") - d(req, "payment_points"));
        return ok(new JSONObject().put("id", s(rec, "id")).put("debt", d(c, "debt")).put("debt_points", d(c, "debt_points")));
    }

    /**
     * The Action JSON layout is the app's Action.toJSON (not in the first commit). The product is
     * found by "customer_productid", "prodid" or "productid", else by code ("productcode"/"code");
     * each item of "services" ({serviceid, status}) sets that service's status on the product.
     * With "ServiceOnProduct" "0" and no match, the product is new and is registered here.
     */
    private JSONObject actionedit(JSONObject req) throws JSONException {
        JSONArray actions = _s.getJSONArray("actions");
        JSONObject rec = new JSONObject(req.toString()).put("stub_id", String.valueOf(actions.length() + 1));
        actions.put(rec);
        JSONObject p = null;
        for (String k : new String[]{"customer_productid", "prodid", "productid"})
            if (p == null && !s(req, k).isEmpty()) p = find("products", "id", s(req, k));
        for (String k : new String[]{"productcode", "code"})
            if (p == null && !s(req, k).isEmpty()) p = find("products", "code", s(req, k));
        if (p == null && s(req, "ServiceOnProduct").equals("0")) { // a new product: registered, its services set below
            JSONArray all = _s.getJSONArray("products");
            p = new JSONObject().put("id", String.valueOf(nextId(all))).put("code", s(req, "productcode"))
                    .put("alias", s(req, "productalias")).put("typeid", s(req, "typeid"))
                    .put("companyid", s(req, "clientid")).put("services", new JSONArray());
            all.put(p);
        }
        JSONArray services = req.optJSONArray("services");
        for (int i = 0; p != null && services != null && i < services.length(); i++) {
            JSONObject sv = services.getJSONObject(i);
            String st = s(sv, "status");
            if (!st.equals("DONE") && !st.equals("PENDING")) continue;
            JSONObject have = find(p.getJSONArray("services"), "serviceid", s(sv, "serviceid"));
            if (have != null) have.put("status", st);
            else p.getJSONArray("services").put(new JSONObject().put("serviceid", s(sv, "serviceid")).put("status", st));
        }
        return ok(new JSONObject().put("id", s(rec, "stub_id")).put("productid", p != null ? s(p, "id") : ""));
    }

    /** A step answered CHECKED or DONE takes the services of its connected jobs off the product's pending list. */
    private JSONObject prodchkedit(JSONObject req) throws JSONException {
        JSONArray checks = _s.getJSONArray("checks");
        JSONObject rec = new JSONObject(req.toString()).put("id", String.valueOf(checks.length() + 1));
        checks.put(rec);
        JSONObject p = find("products", "id", s(req, "customer_productid"));
        JSONArray details = req.optJSONArray("details");
        JSONArray defs = _s.getJSONArray("services");
        for (int i = 0; p != null && details != null && i < details.length(); i++) {
            JSONObject step = details.getJSONObject(i);
            String res = s(step, "responce");
            JSONArray jobs = step.optJSONArray("connected_jobs");
            if ((!res.equals("CHECKED") && !res.equals("DONE")) || jobs == null) continue;
            for (int j = 0; j < jobs.length(); j++)
                for (int k = 0; k < defs.length(); k++) {
                    JSONObject def = defs.getJSONObject(k);
                    if (!s(def, "customer_jobid").equals(String.valueOf(jobs.get(j)))
                            || !s(def, "product_typeid").equals(s(p, "typeid"))) continue;
                    JSONObject have = find(p.getJSONArray("services"), "serviceid", s(def, "id"));
                    if (have != null && s(have, "status").equals("PENDING")) have.put("status", "DONE");
                }
        }
        return ok(new JSONObject().put("id", s(rec, "id")));
    }

    /** updimg: multipart/form-data with one part named "file" carrying the file name. */
    synchronized JSONObject updimg(String code, String contentType, byte[] body) throws JSONException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return error("multipart/form-data expected");
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) break;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            String name = param(head, "name"), filename = param(head, "filename");
            if ("file".equals(name) && filename != null && !filename.isEmpty()) {
                byte[] data = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                _uploads.put(filename, data);
                String path = code + "/imgs/" + filename;
                _s.getJSONArray("uploads").put(new JSONObject().put("name", filename).put("code", code == null ? "" : code)
                        .put("path", path).put("size", data.length).put("received", now()));
                return ok(new JSONObject().put("name", filename).put("path", path));
            }
            pos = next + 2;
        }
        return error("no part named file with a file name");
    }

    private static String param(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private JSONObject signercommand(JSONObject req) throws JSONException {
        int signed = 0;
        JSONArray docs = _s.getJSONArray("documents");
        for (int i = 0; i < docs.length(); i++) if (!s(docs.getJSONObject(i), "signature").isEmpty()) signed++;
        JSONObject info = new JSONObject().put("cmd", s(req, "cmd")).put("need_signature", needSignature() ? "1" : "0")
                .put("signed_documents", String.valueOf(signed)).put("time", now());
        return ok(new JSONObject().put("info", info));
    }

    // ---- helpers ------------------------------------------------------------------------------

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "ERROR").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("status", "SUCCESS").put("result", result);
    }

    /** The value as text: "" when absent or null; objects and arrays as their JSON text. */
    static String s(JSONObject o, String k) throws JSONException {
        return o.has(k) && !o.isNull(k) ? String.valueOf(o.get(k)) : "";
    }

    /** The value as text, or JSON null when absent or null (what a real server sends). */
    private static Object v(JSONObject o, String k) throws JSONException {
        return o.has(k) && !o.isNull(k) ? String.valueOf(o.get(k)) : JSONObject.NULL;
    }

    private static double d(JSONObject o, String k) throws JSONException {
        try {
            return Double.parseDouble(s(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double x) {
        return String.format(Locale.ROOT, "%.2f", x);
    }

    private static String companyName(JSONObject c) throws JSONException {
        return (s(c, "surname") + " " + s(c, "name")).trim();
    }

    private JSONObject find(String array, String key, String value) throws JSONException {
        return find(_s.getJSONArray(array), key, value);
    }

    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++)
            if (s(a.getJSONObject(i), key).equals(value)) return a.getJSONObject(i);
        return null;
    }

    private static int nextId(JSONArray a) throws JSONException {
        int max = 0;
        for (int i = 0; i < a.length(); i++) max = Math.max(max, (int) d(a.getJSONObject(i), "id"));
        return max + 1;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String at(long dayStart, String time, String pattern) {
        String[] t = (time.isEmpty() ? "00:00:00" : time).split(":");
        long ms = dayStart + (Integer.parseInt(t[0]) * 3600L + Integer.parseInt(t[1]) * 60L
                + (t.length > 2 ? Integer.parseInt(t[2]) : 0)) * 1000L;
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
