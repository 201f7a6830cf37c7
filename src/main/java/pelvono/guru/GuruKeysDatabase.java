/*
 * Wraps the SQLite file guruKeys.sqlite in the given directory, which holds entity–attribute rows
 * (entityID, name, value, indexID, sequence) in tables such as main, history and deletes. The
 * constructor builds the database with GuruBootIndexer when the file is absent, opens one shared
 * connection, and seeds the entity-id counter from the largest entity id on a 'ri.sys.Cid' row in
 * main. Lookups prepare a statement per call, bind values as parameters, close the result set in
 * finally, and return null or an empty list when nothing matches. Some methods print SQL errors
 * and return null, while others throw them to the caller; all of them need openDatabase to have
 * connected.
 */
package pelvono.guru;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.sqlite.SQLiteJDBCLoader;

import welvevo.MakeQuery;
import welvevo.WelvevoParseException;

///////////////////////////////////////////////////////////////////////////////
/**
 * guru keys database backed by sqlite
 */

public class GuruKeysDatabase
{
    /**
     * Directory given to the constructor; the database file guruKeys.sqlite sits directly inside
     * it.
     */
    public File _guruDirectory = null;
    /**
     * Single connection opened by openDatabase and used by every query method; it stays null if
     * the connection could not be made.
     */
    private Connection _guruKeys = null;

    /**
     * Holds the last id handed out. The constructor sets it to max+1 and getEntityId increments
     * before returning, so with a stored max of 41 the counter becomes 42 and the first call
     * returns 43.
     */
    public AtomicLong _entityId = new AtomicLong(0);

    /**
     * Insert into main with six bound columns, prepared once when the database opens.
     */
    private PreparedStatement _narrowPrepStatement = null;

    private GuruKeysPortal _portal;

    public GuruKeysDatabase(String dir,
                            GuruKeysPortal portal
                            )
    {
        _guruDirectory = new File(dir);
        _portal = portal;
        _portal.log(" guru repo: " + _guruDirectory.getAbsolutePath() );

        // Only the file's presence is checked. When it is missing, the whole repo subdirectory is
        // indexed before the connection is opened.
        if ( !(new File( dir + File.separator + "guruKeys.sqlite").exists() )) {
            _portal.log("creating new guru keys database");
            GuruBootIndexer.indexRepo( dir, dir + File.separator + "repo") ;
        }

        // Must run before the max query below, which needs the connection.
        openDatabase();

        ResultSet results = null;
        try {
            results = _guruKeys.createStatement().executeQuery( "select max(entityID) from main where name='ri.sys.Cid';");
            // max over no rows gives SQL NULL, which getLong reads as 0, so an empty main table
            // seeds the counter with 1.
            long maxEntityId = results.getLong(1);
            _entityId.getAndSet( maxEntityId+1);

            _portal.logDebug("last ID " + maxEntityId);
            results.close();
        } catch (SQLException e) {
            // On failure the counter keeps its initial 0.
            e.printStackTrace();
        }
    }

    /**
     * Reports whether any row in the given table has the name attrFileName with this value. Only
     * the first row is read. The table name goes into the SQL text, while the hash is bound.
     */
    public  boolean doesAttrExist( String hash, String table)
        throws SQLException
    {
        ResultSet rs = null;

        try {

            PreparedStatement stmt = _guruKeys.prepareStatement(
                                                        "SELECT entityID FROM " + table +
                                                        " WHERE name='attrFileName' AND value=?" );
            stmt.setString(1, hash);
            // With closeOnCompletion, closing the result set in finally also closes the statement.
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();
            return rs.next();

        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }
    }

    /**
     * Same test as doesAttrExist, but on rows named ri.sys.Cid.
     */
    public boolean doesCidExist( String cid, String table)
        throws SQLException
    {
        ResultSet rs = null;

        try {

            PreparedStatement stmt = _guruKeys.prepareStatement(
                                                        "SELECT entityID FROM " + table +
                                                        " WHERE name='ri.sys.Cid' AND value=?;" );
            stmt.setString(1, cid);
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();
            return rs.next();

        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }
    }

    /**
     * Returns the indexID of the first RevisionOf row whose value equals rid, or null when no row
     * matches.
     */
    public Long doesRidExist( String rid, String table)
        throws SQLException
    {
        ResultSet rs = null;

        try {

            PreparedStatement stmt = _guruKeys.prepareStatement(
                                                        "SELECT indexID FROM " + table +
                                                        " WHERE name='RevisionOf' AND value=?;" );
            stmt.setString(1, rid);
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            else {
                return rs.getLong(1);
            }
        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }
    }

    /**
     * Joins main with itself three times on entityID. n0 matches the caller's name/value pair, and
     * n1 and n2 give the same entity's attrPath and objPath. For example, entity 7 with Cid=abc,
     * attrPath=a/p (indexID 12) and objPath=o/p yields {"a/p","o/p","12"}.
     */
    public String[] querySingleKey(String name, String val) {

        ResultSet rs = null;
        String[] rtn = null;

        try {

            PreparedStatement stmt = _guruKeys.prepareStatement(
                                                        "SELECT n1.value, n2.value, n1.indexID FROM main n0, main n1, main n2 " +
                                                        "WHERE n0.entityID=n1.entityID AND n0.entityID=n2.entityID " +
                                                        "AND n0.name=?" +
                                                        " AND n1.name='attrPath' AND n2.name='objPath' AND n0.value=?" +
                                                        " ORDER BY n1.indexID DESC"
                                                        );
            stmt.setString(1, name);
            stmt.setString(2, val);
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();

            // the newest entry comes first
            if (rs.next()) {
                rtn = new String[3];
                rtn[0] = rs.getString(1);
                rtn[1] = rs.getString(2);
                rtn[2] = Long.toString( rs.getLong(3));
            }
            rs.close();

        } catch (SQLException e) {
            // On an SQL error the message is printed and null is returned.
            System.out.println("Error in performing GuruKeys rid query: " + e);
        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }
        return rtn;
    }

    /**
     * Checks main, history and deletes in that order. Each later hit overwrites table, so deletes
     * outranks history, which outranks main. The three-way join then runs within the chosen table
     * only, with n0 matched on the name 'Cid'.
     */
    public String[] queryByCid(String val) {

        String table = null;
        ResultSet rs = null;
        String[] rtn = null;

        try {
            // later tables take precedence
            if (doesCidExist(val, "main"))
                table = "main";
            if (doesCidExist(val, "history"))
                table = "history";
            if (doesCidExist(val, "deletes"))
                table = "deletes";

            // No table holds the cid, so null is returned before any statement is prepared.
            if (table==null)
                return null;

            PreparedStatement stmt = _guruKeys.prepareStatement(
                                                        "SELECT n1.value, n2.value, n1.indexID FROM " + table + " n0, " + table + " n1, "
                                                        + table + " n2 " +
                                                        "WHERE n0.entityID=n1.entityID AND n0.entityID=n2.entityID " +
                                                        "AND n0.name='Cid' " +
                                                        "AND n1.name='attrPath' AND n2.name='objPath' AND n0.value=?" +
                                                        " ORDER BY n1.indexID DESC"
                                                        );
            stmt.setString(1, val);
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();

            // the newest entry comes first
            if (rs.next()) {
                rtn = new String[3];
                rtn[0] = rs.getString(1);
                rtn[1] = rs.getString(2);
                rtn[2] = Long.toString( rs.getLong(3));
            }
            rs.close();

        } catch (SQLException e) {
            System.out.println("Error in performing GuruKeys CID query: " + e);
        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }
        return rtn;
    }

    /**
     * Returns the entity id of the first ri.sys.Cid row with this value, as decimal text. It
     * returns null when the cid is absent or on an SQL error, which is printed.
     */
    public String eidForCid( String table, String cid) {

        ResultSet rs = null;
        try {
            // Runs the same filter first, so an absent cid costs one query and never reaches the
            // second statement.
            if (!doesCidExist(cid,table))
                return null;

            PreparedStatement stmt = _guruKeys.prepareStatement(
                                                        "SELECT n0.entityId FROM " + table + " n0 " +
                                                        "WHERE  n0.name='ri.sys.Cid' AND n0.value=?"  );
            stmt.setString(1, cid);
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The id is read with getInt, so it is rendered within int range.
                return Integer.toString(rs.getInt(1));
            }

            rs.close();

        } catch (SQLException e) {
            System.out.println("Error in performing GuruKeys CID query: " + e);
        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }
        return null;

    }

    /**
     * Returns, as text, the sequence column of the first row matching both the entity id and the
     * attribute name. It returns null when nothing matches or an error is printed.
     */
    public String seqForEidAndName( String table, String eid, String name) {

        ResultSet rs = null;
        try {

            PreparedStatement stmt = _guruKeys.prepareStatement(
                                                        "SELECT n0.sequence FROM " + table + " n0 " +
                                                        "WHERE n0.entityId = ?" +
                                                        " AND n0.name=?");
            stmt.setString(1, eid);
            stmt.setString(2, name);
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();
            if (rs.next()) {
                return Long.toString(rs.getLong(1));
            }

            rs.close();

        } catch (SQLException e) {
            System.out.println("Error in performing GuruKeys CID query: " + e);
        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }
        return null;

    }

    public ArrayList<String> getEidsForAttribute( String table, String query)
        throws  SQLException {

        // The query is split at '=', so "type=doc" gives the name "type" and the value "doc". A
        // query with no '=' makes kv[1] throw ArrayIndexOutOfBoundsException. With "a=b=c", only
        // "a" and "b" are used.
        String[] kv = query.split("=");
        ResultSet rs = null;
        ArrayList<String> answer = new ArrayList<String>();

        String sql = "SELECT n0.entityId FROM " + table + " n0 " +
            "WHERE n0.name=? AND n0.value=?";
        try {

            PreparedStatement stmt = _guruKeys.prepareStatement(sql);
            stmt.setString(1, kv[0]);
            stmt.setString(2, kv[1]);
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();
            // One entry per matching row; duplicates are kept.
            while ( rs.next()) {
                answer.add(rs.getString(1));
            }

        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }

        return answer;
    }

    /**
     * Returns those of the given values stored under key in the table, one entry per matching row.
     * A value present on several entities therefore repeats.
     */
    public ArrayList<String> checkForAttribute( String table, String key, ArrayList<String> values)
        throws SQLException
    {
        ResultSet rs = null;
        ArrayList<String> answer = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();

        // Adds one placeholder per value and trims the trailing comma, so three values give
        // "?,?,?". An empty list leaves the IN list empty.
        values.forEach( x -> builder.append("?,"));
        String inlist = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";

        String sql = "SELECT n0.value FROM " + table + " n0 " +
            "WHERE n0.name=? AND n0.value IN ( " + inlist + " )";

        try {
            PreparedStatement stmt = _guruKeys.prepareStatement(sql);
            stmt.setString(1, key);
            for (int i = 0; i < values.size(); i++) {
                // Parameter 1 is the key, so values bind from index 2.
                stmt.setString(i + 2, values.get(i));
            }
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();
            while ( rs.next()) {
                answer.add(rs.getString(1));
            }
        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }

        return answer;
    }

    /**
     * Collects the distinct values of key across the listed entities. The query sets no order.
     */
    public ArrayList<String> getAttributeValuesForEids( String table, String key, ArrayList<String> eids)
        throws SQLException
    {
        ResultSet rs = null;
        ArrayList<String> answer = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();

        eids.forEach( x -> builder.append("?,"));
        String inlist = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";

        String sql = "SELECT DISTINCT n0.value FROM " + table + " n0 " +
            "WHERE n0.name=? AND n0.entityId IN ( " + inlist + " )";

        try {
            PreparedStatement stmt = _guruKeys.prepareStatement(sql);
            stmt.setString(1, key);
            for (int i = 0; i < eids.size(); i++) {
                // Entity ids are bound as strings, after the key at parameter 1.
                stmt.setString(i + 2, eids.get(i));
            }
            stmt.closeOnCompletion();
            rs = stmt.executeQuery();
            while ( rs.next()) {
                answer.add(rs.getString(1));
            }
        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }

        return answer;
    }

    /**
     * Deletes every row of the listed entities from the table. SQL errors are printed and thrown
     * to the caller.
     */
    public void removeEntities( String table, ArrayList<String> eids)
        throws SQLException
    {
        StringBuilder builder = new StringBuilder();

        eids.forEach( x -> builder.append("?,"));
        // Builds the same placeholder list as the lookups. No other parameter comes first, so
        // binding starts at 1.
        String inlist = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";

        String sql = "DELETE FROM " + table + " WHERE entityId IN ( " + inlist + " )";
        // try-with-resources closes the statement whether or not execute succeeds.
        try (PreparedStatement stmt = _guruKeys.prepareStatement(sql)) {
            for (int i = 0; i < eids.size(); i++) {
                stmt.setString(i + 1, eids.get(i));
            }
            stmt.execute();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }

        return;
    }

    /**
     * Returns the largest indexID among main rows whose Creator equals guruId. It returns 0 when
     * no such row exists (NULL reads as 0) or after a printed SQL error.
     */
    public long getMaxTimestamp( String guruId) {
        ResultSet results = null;
        try {
            PreparedStatement stmt = _guruKeys.prepareStatement( "select max(indexID) from main where name='Creator' and value=?;");
            stmt.setString(1, guruId);
            stmt.closeOnCompletion();
            results = stmt.executeQuery();
            long maxTimeStamp = results.getLong(1);
            results.close();
            return maxTimeStamp;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Increments before returning, so each call yields a value one above the previous one.
     */
    public long getEntityId() {
        return _entityId.incrementAndGet();
    }

    /**
     * Hands out the shared connection. Closing it would stop every other method here from working.
     */
    public Connection getDatabase() {
        return _guruKeys;
    }

    /**
     * The caller owns the returned result set and the statement behind it.
     */
    public ResultSet executeQuery( String sql ) throws SQLException {
        return _guruKeys.createStatement().executeQuery( sql );
    }

    /**
     * Returns null when the rules cannot be turned into SQL. The rules' values are bound as
     * parameters.
     */
    public ResultSet executeQuery( MakeQuery rules ) throws SQLException {
        ResultSet results = null;
        try {
            // toSql can throw WelvevoParseException, which is printed below and leaves null as the
            // result.
            PreparedStatement stmt = _guruKeys.prepareStatement( rules.toSql() );
            ArrayList<String> values = rules.values();
            // Placeholders bind in the order of rules.values(), from 1, as strings.
            for (int i = 0; i < values.size(); i++) {
                stmt.setString(i + 1, values.get(i));
            }
            // The statement closes when the caller closes the returned result set.
            stmt.closeOnCompletion();
            results = stmt.executeQuery();
        } catch (WelvevoParseException e) {
            e.printStackTrace();
        }
        return results;
    }

    //////////////////////////////////////////////////////
    /**
     * Execute a key query and put resulting key names in a ArrayList.
     */
    public ArrayList<String> getKeyNames( ) {

        ResultSet rs = null;
        ArrayList<String> valList = new ArrayList<String>();

        try {

            // Lists each distinct attribute name in main. An SQL error is logged through the
            // portal, and the names gathered so far are returned.
            rs = executeQuery("SELECT DISTINCT main.name FROM main");

            while (rs.next())
            {
                valList.add(rs.getString(1));
            }

            rs.close();

        } catch (SQLException e) {
            _portal.logError("Error in performing GuruKeys KQ query: " + e);
        } finally {
            try { if(rs != null) rs.close(); }
            catch(Exception e) {}
        }

        return valList;
    }


    /**
     * Loads the SQLite driver by class name and connects to guruKeys.sqlite in the guru directory.
     * It then logs the driver version and prepares the insert statement. If the connection fails,
     * the error is logged and the method returns, leaving the connection null.
     */
    private void openDatabase() {

       try
        {
            // load the sqlite JDBC driver
            Class.forName("org.sqlite.JDBC");
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        // Concatenating a File uses its path as given to the constructor.
        String dbName = _guruDirectory + File.separator + "guruKeys.sqlite";
       try
       {
           _guruKeys = DriverManager.getConnection("jdbc:sqlite:" + dbName );
       }
       catch (Exception e)
       {
           _portal.logError("Error. Unable to connect to database " + dbName + " because: " + e);
           return;
       }

       _portal.logDebug("sqlite ver " + SQLiteJDBCLoader.getVersion());
       try {
           // Each row of main takes six values.
           _narrowPrepStatement = _guruKeys.prepareStatement("insert into main values (?,?,?,?,?,?);");
       }  catch (SQLException e) {
           e.printStackTrace();
       }

    }


}
