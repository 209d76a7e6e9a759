/*
 * Wraps the app's SQLite database behind one adapter, storing and reading employees, customer
 * info, catalog data, appointments, transactions, queued HTTP packets and logged position packets.
 * A DBHelper built in the constructor supplies the database, and open() must run before any other
 * data method because every query goes through the db field that only open() sets. Most writes
 * bind values as strings and report success as a boolean, turning SQLException into false. Most
 * list readers return null both on an empty result and on an SQL error. Several readers and
 * deleters splice a caller-built condition string directly into their SQL.
 */
package gr.belvitor.wavetask;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

class DBAdapter {
    /**
     * Column names of the positions table that insertPacket writes to.
     */
    static final String KEY_ROWID = "_id";
    static final String KEY_DATE = "dateTimeLogged";
    static final String KEY_PACKET = "packet";
    static final String KEY_SENT = "isSent";

    static final String TAG = "DBAdapter";

    static final String DATABASE_NAME = "wavetask";
    static final String DATABASE_TABLE = "positions";
    static final int DATABASE_VERSION = 1;

    /**
     * Every date column is written and parsed with this one pattern, so stored times are
     * zero-padded text that sorts chronologically as plain strings, which the ORDER BY on
     * task_time, appoint_time and trans_time relies on.
     */
    private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Null until open() assigns it; each data method dereferences it, so calling one before open()
     * throws NullPointerException.
     */
    SQLiteDatabase db;
    DBHelper dbHelper;

    /**
     * With prepare true the helper's prepareDatabase runs at once; an IOException from it is
     * swallowed, so the adapter is still built and the failure shows only later when queries fail.
     */
    public DBAdapter(Context ctx, boolean prepare) {
        dbHelper = new DBHelper(ctx);
        if (prepare) {
            try {
                dbHelper.prepareDatabase();
            } catch (IOException iox) {
            }
        }
    }

    //---opens the database---
    public DBAdapter open() throws SQLException {
        // Returns this so construction and opening can be chained.
        db = dbHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---
    public void close() {
        // Closes through the helper; the db field keeps its old reference, so open() must be
        // called again before further queries.
        dbHelper.close();
    }

    public void restoreBackup() throws IOException {
        dbHelper.restoreDatabase();
    }

    public boolean existsBackup() {
        return dbHelper.existsBackup();
    }

    //---insert a row into the database---
    public long insertPacket(String dateTimeLogged, byte[] packet, int sent) {
        // The statement is compiled on every call and closed right after, so nothing is cached
        // between inserts.
        SQLiteStatement stmt = db.compileStatement("INSERT INTO " + DATABASE_TABLE +
                " (" + KEY_DATE + "," + KEY_PACKET + "," + KEY_SENT + ") " +
                "VALUES(?,?,?)");
        stmt.clearBindings();
        stmt.bindString(1, dateTimeLogged);
        stmt.bindBlob(2, packet);
        stmt.bindLong(3, sent);
        // Returns the rowid of the new positions row; sent is stored as an integer flag in isSent.
        long id = stmt.executeInsert();
        stmt.close();
        return id;
    }

    public boolean insertEmployee(String id, String name, String pin, String role) {
        // checkEmployee returns the stored id when the row exists and an empty string otherwise,
        // so equality with id selects update versus insert; an empty id also matches the not-found
        // result and takes the update branch.
        String sqlInsert, sqlCheck = checkEmployee(id);
        Object[] args;
        if (sqlCheck.equals(id)) {
            sqlInsert = "UPDATE employees SET name = ?," + "pin = ?,role = ? " +
                    "WHERE id = ?";
            // String.valueOf turns a null argument into the text "null", which is what gets stored
            // for any missing field.
            args = new Object[]{String.valueOf(name), String.valueOf(pin), String.valueOf(role), String.valueOf(id)};
        } else {
            sqlInsert = "INSERT INTO employees (id, name, pin, role) " +
                    "VALUES(?,?,?,?)";
            args = new Object[]{String.valueOf(id), String.valueOf(name), String.valueOf(pin), String.valueOf(role)};
        }
        boolean result = true;
        try {
            db.execSQL(sqlInsert, args);
        } catch (SQLException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the id text of the matching employee, or an empty string when none matches or the
     * query fails.
     */
    public String checkEmployee(String id) {
        String sql = "SELECT id from employees WHERE id = ?";
        Cursor cur = null;
        try {
            cur = db.rawQuery(sql, new String[]{String.valueOf(id)});
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return "";
        }

        String ret = "";
        // Only the first row matters, since matching on id gives at most one employee per id for
        // the upsert check.
        if (cur.moveToFirst())
            ret = cur.getString(0);
        cur.close();
        return ret;
    }

    /**
     * Looks an employee up by PIN and returns the id as an int: 0 means no match or a query error.
     * If several employees share a PIN, whichever row the cursor yields first wins, since the
     * query has no ORDER BY.
     */
    public int validateEmployee(String pin) {
        String sql = "SELECT id from employees WHERE pin = ?";
        Cursor cur = null;
        try {
            cur = db.rawQuery(sql, new String[]{String.valueOf(pin)});
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return 0;
        }

        int ret = 0;
        if (cur.moveToFirst())
            ret = cur.getInt(0);
        cur.close();
        return ret;
    }

    /**
     * Returns the first employee whose PIN matches, or null when none matches or the query fails;
     * the finally block closes the cursor on every path, including the early returns.
     */
    public Employee getEmployee(String pin) {
        String sql = "SELECT id, name, pin, role FROM employees WHERE pin = ? limit 1";
        Cursor cur = null;
        try {
            cur = db.rawQuery(sql, new String[]{String.valueOf(pin)});
            if (cur.moveToFirst()) {
                return new Employee(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3));
            } else
                return null;
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return null;
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * Reads all employees in table order; an empty table yields null rather than an empty list, so
     * callers must check for null.
     */
    public ArrayList<Employee> getEmployees() {
        Cursor cur = null;
        ArrayList<Employee> empl = new ArrayList<Employee>();
        try {
            cur = db.rawQuery("SELECT id, name, PIN, role FROM employees", null);
            if (cur.moveToFirst()) {
                do {
                    Employee emp = new Employee(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3));
                    empl.add(emp);
                } while (cur.moveToNext());
            } else
                return null;
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return null;
        }

        return empl;
    }

    public boolean clearEmployees() {
        try {
            // The always-true condition 1=1 removes every row of the table.
            db.delete("employees", "1=1", null);
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Keeps customer_info to a single row by deleting everything and inserting the new record. The
     * two steps are not in a transaction, so if the insert fails after the delete the table is
     * left empty and false is returned.
     */
    public boolean updateCustomerInfo(String id, String code, String surname, String name, String address, String addr2, String phones, String profession, String vatno, String vatoffice) {
        String sqlInsert = "INSERT INTO customer_info (id,code, name, surname, address, address2, phones, profession, afm, vat_office) " +
                "                   VALUES (?,?,?,?,?,?,?,?,?,?)";
        // Arguments follow the column order of the INSERT, not the parameter order: name comes
        // before surname here, and vatno and vatoffice fill the afm and vat_office columns.
        Object[] args = new Object[]{String.valueOf(id), String.valueOf(code), String.valueOf(name), String.valueOf(surname),
                String.valueOf(address), String.valueOf(addr2), String.valueOf(phones), String.valueOf(profession),
                String.valueOf(vatno), String.valueOf(vatoffice)};
        boolean result = true;
        try {
            db.delete("customer_info", "1=1", null);
            db.execSQL(sqlInsert, args);
        } catch (SQLException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Reads the single customer record written by updateCustomerInfo, or null when the table is
     * empty or the query fails.
     */
    public CustomerInfo getCustomerInfo() {
        String sql = String.format("SELECT id,code, name, surname, address, address2, phones, profession, afm, vat_office FROM customer_info limit 1");
        Cursor cur = null;
        try {
            cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                CustomerInfo ci = new CustomerInfo();
                ci.set_id(cur.getString(0));
                ci.set_code(cur.getString(1));
                ci.set_name(cur.getString(2));
                ci.set_surname(cur.getString(3));
                ci.set_address(cur.getString(4));
                ci.set_address2(cur.getString(5));
                ci.set_phones(cur.getString(6));
                ci.set_profession(cur.getString(7));
                ci.set_vatno(cur.getString(8));
                ci.set_vatoffice(cur.getString(9));
                return ci;
            } else
                return null;
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return null;
        }
    }

    /**
     * Empties the six downloaded reference tables in this order; an SQLException stops at the
     * failing table, leaving earlier tables already cleared. Appointments, transactions, pending
     * packets and customer info are not touched.
     */
    public boolean clearData() {
        try {
            db.delete("product_types", "1=1", null);
            db.delete("product_services", "1=1", null);
            db.delete("consumables", "1=1", null);
            db.delete("check_templates", "1=1", null);
            db.delete("employees", "1=1", null);
            db.delete("payment_methods", "1=1", null);
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Plain insert of one catalog row; a duplicate or constraint failure surfaces as false.
     */
    public boolean insertProductType(String id, String name) {
        String sqlInsert = "INSERT INTO product_types (id,name) " +
                "                   VALUES (?,?)";
        Object[] args = new Object[]{String.valueOf(id), String.valueOf(name)};
        boolean result = true;
        try {
            db.execSQL(sqlInsert, args);
        } catch (SQLException ex) {
            result = false;
        }

        return result;
    }

    public boolean insertService(CustService cs) {
        // group is an SQL keyword, so the column name is bracket-quoted here and in getServices.
        String sqlInsert = "INSERT INTO product_services (id, product_typeid, name, isdefault, jobid, unit, unit_name, unit_price, calc_type, [group]) " +
                        "                   VALUES (?,?,?,?,?,?,?,?,?,?)";
        Object[] args = new Object[]{String.valueOf(cs.get_serviceid()),
                String.valueOf(cs.get_typeid()), String.valueOf(cs.get_name()),
                String.valueOf(cs.get_isdefault()), String.valueOf(cs.get_jobid()), String.valueOf(cs.get_unitid()),
                String.valueOf(cs.get_unitname()), String.valueOf(cs.get_unitprice()), String.valueOf(cs.get_calctype()),
                String.valueOf(cs.get_group())};
        boolean result = true;
        try {
            db.execSQL(sqlInsert, args);
        } catch (SQLException ex) {
            result = false;
        }

        return result;
    }

    /**
     * Stores one consumable linked to a service through product_serviceid; quantity is written as
     * its string form.
     */
    public boolean insertConsumable(Consumable cn) {
        String sqlInsert = "INSERT INTO consumables (id, product_serviceid, name, code, quantity) " +
                        "                   VALUES (?,?,?,?,?)";
        Object[] args = new Object[]{String.valueOf(cn.get_id()),
                String.valueOf(cn.get_serviceid()),
                String.valueOf(cn.get_name()), String.valueOf(cn.get_code()),
                String.valueOf(cn.get_quantity())};
        boolean result = true;
        try {
            db.execSQL(sqlInsert, args);
        } catch (SQLException ex) {
            result = false;
        }

        return result;
    }

    /**
     * cond is passed as the raw WHERE clause with no bind arguments; SQLiteDatabase.delete removes
     * every row when it is null.
     */
    public boolean deleteAppointments(String cond) {
        try {
            db.delete("appointments", cond, null);
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Replaces an appointment by id: any existing row is deleted first, then the appointment is
     * inserted again only when its status is PENDING. A non-pending appointment therefore just
     * removes the local copy, and the method returns true for it.
     */
    public boolean insertAppointment(Appointment apt) {
        try {
            // The id is concatenated into the condition unquoted, so it is compared as a bare SQL
            // value.
            db.delete("appointments", "id=" + apt.get_id(), null);
        } catch (SQLException ex) {
            return false;
        }
        boolean ok = true;
        // only pending appointments are stored again
        if (apt.get_status().equals("PENDING")) {
            String sqlInsert;
            // Twenty-three placeholders match the argument array; doc_no, relatives_codes and
            // lastchange_time are stored as empty strings and issent is fixed to '1' rather than
            // taken from the appointment.
            sqlInsert = "INSERT INTO appointments (\n" +
                    "id,\n" +
                    "employee_id,\n" +
                    "appoint_time,\n" +
                    "name,\n" +
                    "address,\n" +
                    "taskid,\n" +
                    "client_id,\n" +
                    "client_name,\n" +
                    "client_address,\n" +
                    "client_phones,\n" +
                    "client_extra,\n" +
                    "client_debt,\n" +
                    "client_points,\n" +
                    "lat,\n" +
                    "lon,\n" +
                    "comments,\n" +
                    "empl_comments,\n" +
                    "ext_transid,\n" +
                    "doc_no,\n" +
                    "relatives_codes,\n" +
                    "lastchange_time,\n" +
                    "status,\n" +
                    "issent,\n" +
                    "orderintask, task_time, type, details) VALUES (\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "?,\n" +
                    "'',\n" +
                    "'',\n" +
                    "'',\n" +
                    "?,\n" +
                    "'1',\n" +
                    "?,?,?,?)";
            // Both times are formatted with the shared pattern so getAppointments can parse them
            // back; lat and lon are stored as their Double string form.
            Object[] args = new Object[]{
                    String.valueOf(apt.get_id()),
                    String.valueOf(apt.get_emplid()),
                    dateformat.format(apt.get_appoint_time()),
                    apt.get_name(),
                    apt.get_address(),
                    String.valueOf(apt.get_taskid()),
                    String.valueOf(apt.get_clientid()),
                    apt.get_clientname(),
                    apt.get_clientaddress(),
                    apt.get_clientcontacts(),
                    apt.get_clientextra(),
                    String.valueOf(apt.get_clientdebt()),
                    String.valueOf(apt.get_clientpoints()),
                    String.valueOf(apt.get_lat()),
                    String.valueOf(apt.get_lon()),
                    apt.get_comments(),
                    apt.get_emplcomments(),
                    String.valueOf(apt.get_transid()),
                    String.valueOf(apt.get_status()),
                    String.valueOf(apt.get_order()), dateformat.format(apt.get_tasktime()), String.valueOf(apt.get_type()), apt.get_services()};
            try {
                db.execSQL(sqlInsert, args);
            } catch (SQLException ex) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Moves one appointment within its task's sequence in three steps: set its new position, close
     * the gap at the old position, then open a gap at the new one. Example with orders 1 to 5,
     * moving the item at 2 to 4: it becomes 4, the others above 2 drop to 2, 3, 4, and those at 4
     * or more rise, giving 1, 2, 3, 4, 5 with the moved item at 4.
     */
    public boolean changeTaskOrder(String appid, String taskid, String oldorder, String neworder) {
        try {
            // Values are formatted into the SQL unquoted, so they must be numeric text; the three
            // updates run separately, so a failure part way leaves the earlier ones applied.
            String sqlUpdate = String.format("UPDATE appointments SET orderintask=%s WHERE id=%s", neworder, appid);
            db.execSQL(sqlUpdate);

            // Closing the old gap must run before the increment below; in the reverse order the
            // shifts overlap and two appointments end up with the same position.
            sqlUpdate = String.format("UPDATE appointments SET orderintask=orderintask-1 WHERE taskid=%s and orderintask>%s and id!=%s", taskid, oldorder, appid);
            db.execSQL(sqlUpdate);

            sqlUpdate = String.format("UPDATE appointments SET orderintask=orderintask+1 WHERE taskid=%s and orderintask>=%s and id!=%s", taskid, neworder, appid);
            db.execSQL(sqlUpdate);
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * cond becomes the WHERE clause verbatim, so it must be a complete boolean expression. Rows
     * come back by task_time and then orderintask.
     */
    public ArrayList<Appointment> getAppointments(String cond) {
        Cursor cur = null;
        ArrayList<Appointment> appos = new ArrayList<Appointment>();
        String sql = String.format("SELECT id, employee_id,\n" +
                "       appoint_time,\n" +
                "       taskid,\n" +
                "       client_id,\n" +
                "       client_name,\n" +
                "       client_address,\n" +
                "       client_phones,\n" +
                "       client_extra,\n" +
                "       client_debt,\n" +
                "       client_points,\n" +
                "       lat,\n" +
                "       lon,\n" +
                "       comments,\n" +
                "       ext_transid,\n" +
                "       status,\n" +
                "       orderintask,\n" +
                "       task_time, type, name, address, details FROM appointments WHERE %s order by task_time, orderintask", cond);
        try {
            cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    Appointment appo = new Appointment();
                    appo.set_id(cur.getString(0));
                    appo.set_emplid(cur.getString(1));
                    // Times are parsed with the same pattern insertAppointment writes; a row with
                    // text in another format throws ParseException.
                    appo.set_appoint_time(dateformat.parse(cur.getString(2)));
                    appo.set_taskid(cur.getString(3));
                    appo.set_clientid(cur.getString(4));
                    appo.set_clientname(cur.getString(5));
                    appo.set_clientaddress(cur.getString(6));
                    appo.set_clientcontacts(cur.getString(7));
                    appo.set_clientextra(cur.getString(8));
                    appo.set_clientdebt(cur.getString(9));
                    appo.set_clientpoints(cur.getString(10));
                    // lat and lon are stored as text and converted back with Double.valueOf.
                    appo.set_lat(Double.valueOf(cur.getString(11)));
                    appo.set_lon(Double.valueOf(cur.getString(12)));
                    appo.set_comments(cur.getString(13));
                    appo.set_transid(cur.getString(14));
                    appo.set_status(cur.getString(15));
                    appo.set_order(cur.getInt(16));
                    appo.set_tasktime(dateformat.parse(cur.getString(17)));
                    appo.set_type(cur.getString(18));
                    appo.set_name(cur.getString(19));
                    appo.set_address(cur.getString(20));
                    appo.set_services(cur.getString(21));
                    appos.add(appo);
                } while (cur.moveToNext());
            } else
                return null;
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) cur.close();
        }
        return appos;
    }

    /**
     * Collects the distinct calendar days that have matching appointments as date() text, in
     * appoint_time order. Unlike the other readers it returns an empty list, never null, both when
     * nothing matches and on a query error.
     */
    public ArrayList<String> getAppointmentDays(String cond) {
        Cursor cur = null;
        ArrayList<String> days = new ArrayList<String>();
        String sql = String.format("SELECT DISTINCT date(appoint_time)\n" +
                " FROM appointments WHERE %s order by appoint_time", cond);
        try {
            cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    days.add(cur.getString(0));
                } while (cur.moveToNext());
            }
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return days;
        }
        return days;
    }

    /**
     * Reads transactions matching cond ordered by trans_time; null on an empty result or SQL
     * error, and a ParseException stops the loop and returns the rows read so far.
     */
    public ArrayList<Transaction> getTransactions(String cond) {
        Cursor cur = null;
        ArrayList<Transaction> trans = new ArrayList<Transaction>();
        String sql = String.format("SELECT trans_time,doc_no," +
                "client_id,client_name,client_address,client_extra, " +
                "code_from, code_to,product_count,payment_value,comments,extra FROM transactions WHERE %s order by trans_time", cond);
        try {
            cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    Transaction tn = new Transaction();
                    tn.set_transtime(dateformat.parse(cur.getString(0)));
                    tn.setDoc_no(cur.getInt(1));
                    tn.set_clientid(cur.getString(2));
                    tn.set_clientname(cur.getString(3));
                    tn.set_client_address(cur.getString(4));
                    tn.set_clientextra(cur.getString(5));
                    tn.set_codefrom(cur.getString(6));
                    tn.set_codeto(cur.getString(7));
                    // product_count and payment_value are handed over as text, as they were stored
                    // by insertTransaction.
                    tn.set_count(cur.getString(8));
                    tn.set_payment(cur.getString(9));
                    tn.set_comments(cur.getString(10));
                    tn.set_extra(cur.getString(11));
                    trans.add(tn);
                } while (cur.moveToNext());
            } else
                return null;
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) cur.close();
        }
        return trans;
    }

    public boolean deleteAppointment(String id) {
        try {
            db.delete("appointments", "id=" + id, null);
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Queues an outgoing HTTP request with its type, external id, URL text and body in
     * pending_packets.
     */
    public boolean insertHttpPacket(Packet pck) {
        String sqlInsert = "INSERT INTO pending_packets (type,ext_id,urltxt,packet) \n" +
                "VALUES (?,?,?,?)";
        Object[] args = new Object[]{String.valueOf(pck.get_type()), String.valueOf(pck.get_extid()),
                String.valueOf(pck.get_url()), String.valueOf(pck.get_packet())};
        boolean result = true;
        try {
            db.execSQL(sqlInsert, args);
        } catch (SQLException ex) {
            result = false;
        }

        return result;
    }

    /**
     * cond follows a fixed WHERE keyword, so it must be a bare condition. Returns null for no rows
     * or an SQL error; each packet keeps its row id so deleteHttpPacket can remove it after
     * sending.
     */
    public ArrayList<Packet> getHttpPackets(String cond) {
        Cursor cur = null;
        ArrayList<Packet> packs = new ArrayList<Packet>();
        String sql = String.format("SELECT id,type,ext_id,urltxt,packet from pending_packets where %s", cond);
        try {
            cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    Packet pck = new Packet();
                    pck.set_id(cur.getInt(0));
                    pck.set_type(cur.getString(1));
                    pck.set_extid(cur.getString(2));
                    pck.set_url(cur.getString(3));
                    pck.set_packet(cur.getString(4));
                    packs.add(pck);
                } while (cur.moveToNext());
            } else
                return null;
        } catch (SQLException sex) {
            return null;
        }
        return packs;
    }

    /**
     * The id is concatenated unquoted into the condition, matching the integer id read by
     * getHttpPackets.
     */
    public boolean deleteHttpPacket(String id) {
        try {
            db.delete("pending_packets", "id=" + id, null);
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Returns the highest stored doc_no plus one, or 1 for an empty table or a query error; for
     * example, a highest value of 41 gives 42.
     */
    public int getNextDocumentNo() {
        int ret = 1;
        Cursor cur = null;
        try {
            cur = db.rawQuery("SELECT doc_no from transactions order by doc_no desc limit 1", null);
            if (cur.moveToFirst())
                ret = cur.getInt(0) + 1;
            cur.close();
            return ret;
        } catch (SQLException sex) {
            return 1;
        }
    }

    /**
     * Inserts one transaction with twelve bound values; the time uses the shared date pattern so
     * getTransactions can parse it.
     */
    public boolean insertTransaction(Transaction tn) {
        String sqlInsert = "INSERT INTO transactions " +
                "(trans_time,doc_no," +
                "client_id,client_name,client_address,client_extra, " +
                "code_from, code_to,product_count,payment_value,comments,extra) VALUES (" + "?,?,?,?,?,?,?,?,?,?,?,?";
        sqlInsert += ")";
        Object[] args = new Object[]{
                dateformat.format(tn.get_transtime()),
                String.valueOf(tn.getDoc_no()),
                String.valueOf(tn.get_clientid()), String.valueOf(tn.get_clientname()), String.valueOf(tn.get_client_address()), tn.get_clientphones() + "\n" + tn.get_clientextra(),
                String.valueOf(tn.get_codefrom()), String.valueOf(tn.get_codeto()), String.valueOf(tn.get_count()),
                String.valueOf(tn.get_payment()), String.valueOf(tn.get_comments()), String.valueOf(tn.get_extra())};
        boolean result = true;
        try {
            db.execSQL(sqlInsert, args);
        } catch (SQLException ex) {
            result = false;
        }

        return result;
    }

    /**
     * Returns every product type, with ids parsed from text by Integer.parseInt, or null when the
     * table is empty or the query fails.
     */
    public ArrayList<ProductType> getProductTypes() {
        Cursor cur = null;
        ArrayList<ProductType> ret = new ArrayList<ProductType>();
        String sql = String.format("SELECT id, name FROM product_types");
        try {
            cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    ProductType pt = new ProductType(Integer.parseInt(cur.getString(0)), cur.getString(1));
                    ret.add(pt);
                } while (cur.moveToNext());
            } else
                return null;
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return null;
        }

        return ret;
    }

    /**
     * Returns every payment method, or null when the table is empty or the query fails.
     */
    public ArrayList<PaymentMethod> getPaymentMethods() {
        Cursor cur = null;
        ArrayList<PaymentMethod> ret = new ArrayList<PaymentMethod>();
        String sql = String.format("SELECT id, name, details, method FROM payment_methods");
        try {
            cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    PaymentMethod pm = new PaymentMethod();
                    pm.set_id(cur.getInt(0));
                    pm.set_name(cur.getString(1));
                    pm.set_details(cur.getString(2));
                    pm.set_method(cur.getString(3));
                    ret.add(pm);
                } while (cur.moveToNext());
            } else
                return null;
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return null;
        }

        return ret;
    }

    /**
     * Column order here is id, name, method, details, which differs from the select order in
     * getPaymentMethods; the binding follows this column list.
     */
    public boolean insertPaymentMethod(PaymentMethod pm) {
        String sqlInsert = "INSERT INTO payment_methods (id, name, method, details) " +
                "                   VALUES (?,?,?,?)";
        Object[] args = new Object[]{String.valueOf(pm.get_id()),
                String.valueOf(pm.get_name()), String.valueOf(pm.get_method()), String.valueOf(pm.get_details())};
        boolean result = true;
        try {
            db.execSQL(sqlInsert, args);
        } catch (SQLException ex) {
            result = false;
        }

        return result;
    }

    /**
     * cond is appended after the join, so it must be empty or start with its own WHERE or ORDER
     * BY. The inner join drops services whose product_typeid has no matching product type, and
     * each result carries the type name as typename.
     */
    public ArrayList<CustService> getServices(String cond) {
        Cursor cur = null;
        ArrayList<CustService> ret = new ArrayList<CustService>();
        String sql = String.format("SELECT product_services.id, product_services.product_typeid, product_services.name, product_services.isdefault, product_services.jobid, product_services.unit, product_services.unit_name, product_services.unit_price, product_services.calc_type, product_services.[group], product_types.name FROM product_services INNER JOIN product_types ON product_services.product_typeid = product_types.id %s", cond);
        try {
            cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    CustService cs = new CustService();
                    // Every service read here gets id -1, while the catalog id goes into
                    // serviceid.
                    cs.set_id(-1);
                    cs.set_serviceid(cur.getString(0));
                    cs.set_typeid(Integer.parseInt(cur.getString(1)));
                    cs.set_name(cur.getString(2));
                    cs.set_isdefault(cur.getString(3));
                    cs.set_jobid(cur.getString(4));
                    cs.set_unitid(cur.getString(5));
                    cs.set_unitname(cur.getString(6));
                    cs.set_unitprice(cur.getString(7));
                    cs.set_calctype(cur.getString(8));
                    cs.set_group(cur.getString(9));
                    cs.set_typename(cur.getString(10));
                    ret.add(cs);
                } while (cur.moveToNext());
            } else
                return null;
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return null;
        }

        return ret;
    }

    /**
     * With bgroup true the query selects distinct id, code and name only, so rows that differ just
     * in quantity collapse and quantity is left unset; with false each row's quantity is read as
     * well. Results are ordered by name; cond sits before ORDER BY and must be empty or a full
     * clause.
     */
    public ArrayList<Consumable> getConsumables(String cond, boolean bgroup) {
        Cursor cur = null;
        ArrayList<Consumable> ret = new ArrayList<Consumable>();
        String sql = String.format((bgroup?"SELECT DISTINCT id, code, name FROM consumables %s ":"SELECT id, code, name, quantity FROM consumables %s") +
                " ORDER BY name ASC", cond);
        try {
            cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    // The constructor takes id, code and name in that order, matching both select
                    // lists; the id text is parsed with Integer.parseInt.
                    Consumable cn = new Consumable(Integer.parseInt(cur.getString(0)), cur.getString(1), cur.getString(2));
                    if (!bgroup)
                        cn.set_quantity(cur.getFloat(3));
                    ret.add(cn);
                } while (cur.moveToNext());
            } else
                return null;
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return null;
        }

        return ret;
    }

    public boolean insertCheckTemplate(CheckTemplate ct) {
        String sqlInsert = "INSERT INTO check_templates (id, name, details, comments) " +
                "                   VALUES (?,?,?,?)";
        Object[] args = new Object[]{String.valueOf(ct.get_id()),
                String.valueOf(ct.get_name()), String.valueOf(ct.get_details()), String.valueOf(ct.get_comments())};
        boolean result = true;
        try {
            db.execSQL(sqlInsert, args);
        } catch (SQLException ex) {
            result = false;
        }

        return result;
    }

    /**
     * cond is inserted before ORDER BY, so it must be empty or a full WHERE clause; returns null
     * when nothing matches or the query fails.
     */
    public ArrayList<CheckTemplate> getCheckTemplates(String cond) {
        Cursor cur;
        ArrayList<CheckTemplate> ret = new ArrayList<CheckTemplate>();
        String sql = String.format("SELECT id, name, details, comments FROM check_templates %s ORDER BY name ASC", cond);
        try {
            cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    CheckTemplate ct = new CheckTemplate();
                    ct.set_id(cur.getString(0));
                    ct.set_name(cur.getString(1));
                    ct.set_details(cur.getString(2));
                    ct.set_comments(cur.getString(3));
                    ret.add(ct);
                } while (cur.moveToNext());
            } else
                return null;
        } catch (SQLException sex) {
            Log.d("WaveTask", sex.toString());
            return null;
        }

        return ret;
    }

    /**
     * Doubles each single quote so text can sit inside a single-quoted SQL literal, for example
     * it's becomes it''s; null gives an empty string.
     */
    public static String escapeChars(String str) {
        if (str == null)
            return "";
        return str.replace("'", "''");
    }

}
