/*
 * Turns an attribute record into a string map and stores each pair as a row in an SQLite table. A
 * record is either CBOR, when its first byte is 0xD8, or a byte stream of key=value pairs split by
 * 0x1C or 0x1D. addTimeAndIndex builds the map and insertAttributes writes it through the
 * statement from getInsertStatement, giving each row a key from the shared static sequence
 * counter. initializeTables runs a maintenance pass: it indexes main, then moves expired,
 * superseded and obsoleted entities into trash, history and deletes, and vacuums. createTable
 * turns autocommit off, so the move methods commit the work themselves.
 */
package pelvono.guru;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.sqlite.SQLiteJDBCLoader;

import pelvono.util.GuruUtilities;

public class GuruAttributesIndexer {
  /**
   * Shared row-key counter. Its value in millions is seconds since 1990-01-01 GMT, and its lower
   * six digits count rows issued since seeding.
   */
  private static AtomicLong _sequence = new AtomicLong(0);
  private static long _lastArrival = 0;

  /**
   * Seeds the counter on first use when it reads zero, then returns the next value. Example:
   * 1,000,000,000 seconds after the epoch the seed is 1,000,000,000,000,000 and the first value
   * returned is 1,000,000,000,000,001.
   */
  public static long getSequence() {
    if (_sequence.get() == 0) {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

      epoch.set(Calendar.YEAR, 1990);
      epoch.set(Calendar.MONTH, Calendar.JANUARY);
      epoch.set(Calendar.DAY_OF_MONTH, 1);
      epoch.set(Calendar.HOUR_OF_DAY, 0);
      epoch.set(Calendar.MINUTE, 0);
      epoch.set(Calendar.SECOND, 0);
      epoch.set(Calendar.MILLISECOND, 0);

      // Whole seconds between now and the epoch, because the millisecond difference is divided by
      // 1000.
      long delta = (cal.getTimeInMillis()-epoch.getTimeInMillis())/1000;
      _sequence.set(delta*1000000);
    }

    return _sequence.incrementAndGet();
  }

  public static void setSequenceFloor(long floor) {
  }

  public static HashMap<String, String> addTimeAndIndex(byte[] gat, File attrFile) {
    
    // Returns early on empty input, because convertGatToMap reads gat[0] without checking the
    // length.
    if (gat.length == 0) {
      return null;
    }
    HashMap<String, String> guruKeyMap = GuruAttributesIndexer.convertGatToMap(gat);

    if (guruKeyMap == null) {
      return null;
    }

    if (attrFile != null) {
      guruKeyMap.put("attrPath", attrFile.getAbsolutePath());
      String attrName = attrFile.getName();
      // Strips the extension, so "/data/0123456789abcdef.gat" gives attrFileName
      // "0123456789abcdef".
      String attrFileName = attrName.substring(0, attrName.lastIndexOf('.'));
      guruKeyMap.put("attrFileName", attrFileName);

      // populate obj path key
      if (attrFileName.length() == 16) {
        String basename = attrFile.getAbsolutePath();
        String baseFileName = basename.substring(0, basename.lastIndexOf('.'));
        guruKeyMap.put("objPath", baseFileName + ".gob");
      } else {
        guruKeyMap.put("objPath", attrFile.getParent()+"/"+guruKeyMap.get("ObjHash"));
      }
    }

    guruKeyMap.put("arrivalTime", GuruAttributesIndexer.arrivalTime());

    // The CBOR path of convertGatToMap may leave Permission unset. The byte path always sets it.
    if (!guruKeyMap.containsKey("Permission")) {
      guruKeyMap.put("Permission", "ALL");
    }
    return(guruKeyMap);
  }

  /**
   * Writes one row per non-null key/value pair with columns sequence, entity id, index, name,
   * value and category. Each row is sent on its own, and a failed row is printed and skipped, so
   * the rest of the map is still written.
   */
  public static void insertAttributes(HashMap<String, String> guruKeys, PreparedStatement ps,
      long eid) throws SQLException {
    Iterator<String> iter = guruKeys.keySet().iterator();
    Long index=null;
    String valueCategory=null;

    // set sequence to contain creator cid
    Long cidSeq = GuruUtilities.convertBase36(GuruUtilities.asBytes(guruKeys.get("Sequence")));

    while (iter.hasNext()) {
      String key = iter.next();
      String val = guruKeys.get(key);

      // Keys that convertGatBytesToMap copied from absent ri.sys attributes, such as Obsoleted or
      // RevisionOf, hold null and produce no row.
      if (key == null || val == null)
        continue;

      // get the right index values (need to do something else for nominalIDs,
      // that maps to guid names
      // but for now, all timestamp should be an actual numeric value
      index=0L;

      if (key.equalsIgnoreCase("ri.sys.Cid")
          || key.equalsIgnoreCase("attrPath")
          || key.equalsIgnoreCase("Cid") 
          || key.equalsIgnoreCase("RevisionOf")
          || key.equalsIgnoreCase("Creator") 
          || key.equalsIgnoreCase("Sequence")) {
        index = cidSeq;
      }

      if (key.equalsIgnoreCase("ri.sys.ExpireOn")) {
        Long expire = 0L;
        // Values longer than 8 characters are read as a decimal number. Shorter ones are read as
        // base 36 from their first 6 characters, so they need at least 6. moveExpires compares
        // this index against its cutoff.
        if (val.length() > 8) {
          expire = Long.valueOf(val);
        } else {
          expire = GuruUtilities.convertBase36(GuruUtilities.asBytes(val.substring(0, 6)));

        }
        index = expire;
      }

      if (key.equalsIgnoreCase("arrivalTime")) {
        // Stores the seconds part of the current counter. For example, a counter of
        // 1,000,000,000,000,005 gives 1,000,000,000.
        index = _sequence.get()/1000000;
        _lastArrival = index;
      }

      // don't add sequence here, as it might conflict time;
      String first = key.substring(0, 1);

      // The category, written to the value2 column, depends on the key's first character and on
      // whether the key contains a dot.
      if (first == first.toUpperCase()) {
        valueCategory = "identity";
      } else if (key.contains(".")) {
        valueCategory = "object";
      } else {
        valueCategory = "info";
      }

      if (key.equalsIgnoreCase("ObjClass") || key.equalsIgnoreCase("Title")) {
        // ObjClass and Title rows carry the record's Permission value as their category instead.
        valueCategory = guruKeys.get("Permission");
      }

      try {
        if (key != null && val != null) {
          // The row key comes from the shared counter, so it stays unique within the process as
          // long as it is only issued here.
          ps.setLong(1, GuruAttributesIndexer.getSequence());
          ps.setLong(2, eid);
          ps.setLong(3, index);
          ps.setString(4, key);
          ps.setString(5, val);
          ps.setString(6, valueCategory);
          ps.addBatch();
          // Runs the batch right after adding the row, so each pair goes to the database
          // immediately. It stays uncommitted while autocommit is off.
          ps.executeBatch();
        }
      } catch (SQLException e) {
        System.out.println("Error in performing GuruKeys table insert: " + e);
      }
    }
  }

  /**
   * Current GMT time in yyyy-MM-ddTHH:mm:ss form, with no zone suffix.
   */
  private static String arrivalTime() {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    SimpleDateFormat df =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    df.setTimeZone(cal.getTimeZone());
    return df.format(cal.getTime());
  }

  /*
   * Create an sqlitedatabase for the guruKeys table if it does not exist (and location)
   */
  public static Connection createDatabase(String dbPath) {
    // Returns null when the connection fails, so callers must check the result before use.
    Connection db = null;

    try {
      Class.forName("org.sqlite.JDBC");
    } catch (ClassNotFoundException e1) {
      e1.printStackTrace();
    }
    // The database file is always named guruKeys.sqlite inside dbPath.
    String dbName = dbPath + File.separator + "guruKeys.sqlite";

    try {
      db = DriverManager.getConnection("jdbc:sqlite:"+dbName);

    } catch (Exception e) {
      System.out.println("Error. Unable to connect to database " + dbName
          + " because: " + e);
      return(db);
    }

    System.out.println("sqlite ver " + SQLiteJDBCLoader.getVersion());

    return(db);
  }

  /*
   * Create table if it doesn't exist
   */
  public static void createTable(Connection db, String tableName) {
    Statement statement;

    try {
      statement = db.createStatement();

      // sequence is given a value, which overrides the autoinc
      statement.executeUpdate("create table if not exists " + tableName + " ("
          + "sequence INTEGER PRIMARY KEY,"
          + "entityID INTEGER,"
          + "indexID INTEGER,"
          + "name TEXT collate nocase,"
          + "value TEXT collate nocase," + "value2 NONE);");

      try {
        statement.executeUpdate("PRAGMA synchronous = OFF;");
        statement.executeUpdate("PRAGMA journal_mode = OFF;");
        statement.close();
      } catch (Exception e) {
      }

      // Turns autocommit off, so later inserts and moves accumulate until commit is called.
      // moveExpires, moveHistory and moveDeletes commit and then switch autocommit back on.
      db.setAutoCommit(false);

    } catch (SQLException e) {
      e.printStackTrace();
    }

  }

  public static void indexTable(Connection db, String tableName) throws SQLException {
    Statement statement = db.createStatement();

    // The name and value columns use nocase collation, so lookups on them ignore case.
    statement.executeUpdate("create index if not exists val on " + tableName + " (entityID DESC, name DESC);");
    statement.executeUpdate("create index if not exists entity on " + tableName
        + " (name DESC, value DESC);");

    // ANALYZE collects statistics that SQLite's query planner uses to choose among the new
    // indexes.
    statement.execute("analyze");

    statement.close();

    return;
  }

  public static PreparedStatement getInsertStatement(Connection db, String tableName) {
    PreparedStatement narrowPrepStatement = null;
    try {
      narrowPrepStatement =
          db.prepareStatement("insert into " + tableName + " values (?,?,?,?,?,?);");
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return(narrowPrepStatement);
  }

 /**
  * Copies every main row of one entity into the target table. The target needs main's column
  * layout. Returns null if preparation fails.
  */
 private static PreparedStatement getCopyStatement(Connection db, String tableName) {
   PreparedStatement narrowPrepStatement = null;
   try {
     narrowPrepStatement = db.prepareStatement("insert into " + tableName + " select * from main where entityID = (?);");
   } catch (SQLException e) {
     e.printStackTrace();
   }
   return(narrowPrepStatement);
 }

/**
 * Deletes every row of one entity from the named table. Returns null if preparation fails.
 */
private static PreparedStatement getRemoveStatement(Connection db, String tableName) {
  PreparedStatement narrowPrepStatement = null;
  try {
    narrowPrepStatement = db.prepareStatement("delete from " + tableName + " where entityID = (?);");
  } catch (SQLException e) {
    e.printStackTrace();
  }
  return(narrowPrepStatement);
}

 public static void moveDeletes(Connection db) {
   PreparedStatement insert = getCopyStatement(db, "deletes"); 
   PreparedStatement remove = getRemoveStatement(db, "main"); 
   Statement sqlStatement;
   try {
     sqlStatement = db.createStatement();
     ResultSet results = null;
     Long eid;

     // Selects entities whose ri.sys.Obsoleted value is 'true', in any case, because the value
     // column uses nocase collation.
     results = sqlStatement.executeQuery("select entityId from main where name='ri.sys.Obsoleted' and value='true';");

     while (results.next()) {
       eid = results.getLong(1);
       insert.setLong(1, eid);
       insert.addBatch();
       remove.setLong(1, eid);
       remove.addBatch();
     }

     // Runs the copy batch before the delete batch. In the other order the rows would be gone
     // before they could be copied.
     insert.executeBatch();
     remove.executeBatch();
     insert.close();
     remove.close();

     results.close();
     sqlStatement.close();
     db.commit();
     db.setAutoCommit(true);
   } catch (SQLException e) {
     e.printStackTrace();
   }


   return;
 }

 public static void moveExpires(Connection db, long cutoff) {
   System.out.println(cutoff);
   PreparedStatement insert = getCopyStatement(db, "trash"); 
   PreparedStatement remove = getRemoveStatement(db, "main"); 
   Statement sqlStatement;
   try {
     sqlStatement = db.createStatement();
     ResultSet results = null;
     Long eid;

     // indexID here holds the expiry value computed in insertAttributes. Each entity with an
     // expiry below the cutoff is moved whole to trash.
     results = sqlStatement.executeQuery("select entityId from main where name='ri.sys.ExpireOn' and indexID < " + cutoff + ";");

     while (results.next()) {
       eid = results.getLong(1);
       insert.setLong(1, eid);
       insert.addBatch();
       remove.setLong(1, eid);
       remove.addBatch();
     }

     insert.executeBatch();
     remove.executeBatch();

     insert.close();
     remove.close();

     results.close();
     sqlStatement.close();
     db.commit();
     db.setAutoCommit(true);
   } catch (SQLException e) {
     e.printStackTrace();
   }


   return;
 }

 /**
  * Moves every entity whose RevisionOf equals the map's RevisionOf, with no row kept back. It does
  * not commit, so the rows stay in the caller's open transaction.
  */
 public static void moveToHistory(HashMap<String,String> guruKeys, Connection db) {
   PreparedStatement insert = getCopyStatement(db, "history"); 
   PreparedStatement remove = getRemoveStatement(db, "main"); 
   PreparedStatement sqlStatement;
   ResultSet results = null;
   String rid  = guruKeys.get("RevisionOf");
   
   try {
     sqlStatement = db.prepareStatement("select entityId, indexID from main where name='RevisionOf' and value=? order by indexID DESC;");
     sqlStatement.setString(1, rid);
     results = sqlStatement.executeQuery();

     Long eid;
     while (results.next()) {
       eid = results.getLong(1);
       insert.setLong(1, eid);
       insert.addBatch();
       remove.setLong(1, eid);
       remove.addBatch();
     }
     
     insert.executeBatch();
     remove.executeBatch();

     results.close();
     sqlStatement.close();
     insert.close();
     remove.close();
   } catch (SQLException e) {
     e.printStackTrace();
   }

   return;
 }
 
 /**
  * Moves every entity whose Cid equals the map's Cid into deletes. Like moveToHistory, it leaves
  * the commit to the caller.
  */
 public static void moveToDeletes(HashMap<String,String> guruKeys, Connection db) {
   PreparedStatement insert = getCopyStatement(db, "deletes"); 
   PreparedStatement remove = getRemoveStatement(db, "main"); 
   PreparedStatement sqlStatement;
   ResultSet results = null;
   String cid  = guruKeys.get("Cid");
   
   try {
     sqlStatement = db.prepareStatement("select entityId, indexID from main where name='Cid' and value=? order by indexID DESC;");
     sqlStatement.setString(1, cid);
     results = sqlStatement.executeQuery();

     Long eid;
     while (results.next()) {
       eid = results.getLong(1);
       insert.setLong(1, eid);
       insert.addBatch();
       remove.setLong(1, eid);
       remove.addBatch();
     }
     
     insert.executeBatch();
     remove.executeBatch();

     results.close();
     sqlStatement.close();
     insert.close();
     remove.close();
   } catch (SQLException e) {
     e.printStackTrace();
   }

   return;
 }

 /**
  * For each RevisionOf value held by more than one row, keeps the row with the highest indexID and
  * moves every other entity to history. Example: indexes 30, 20 and 10 for one value keep 30 and
  * move the entities of 20 and 10.
  */
 public static void moveHistory(Connection db) {
   createTable(db, "history");
   PreparedStatement insert = getCopyStatement(db, "history"); 
   PreparedStatement remove = getRemoveStatement(db, "main"); 
   Statement sqlStatement;
   try {
     sqlStatement = db.createStatement();
     ResultSet results = null;
     ResultSet historyResults = null;
     // query for RevisionOf with more then 1 value
     results = sqlStatement.executeQuery("SELECT  n0.value, count(*) count FROM main n0 WHERE n0.name='RevisionOf' group by n0.value having count(*) > 1;");

     String rid;
     Long eid;
     while (results.next()) {
       rid = results.getString(1);
       PreparedStatement historyStatement = db.prepareStatement("select entityId, indexID from main where name='RevisionOf' and value=? order by indexID DESC;");
       historyStatement.setString(1, rid);
       historyResults = historyStatement.executeQuery();
       // skip first
       historyResults.next();
       while (historyResults.next()) {
         eid = historyResults.getLong(1);
         insert.setLong(1, eid);
         insert.addBatch();
         remove.setLong(1, eid);
         remove.addBatch();
       }
       
       // Batches run once per revision group. The shared copy and delete statements are reused for
       // the next group and closed after the loop.
       insert.executeBatch();
       remove.executeBatch();

       historyResults.close();
       historyStatement.close();
     }
     insert.close();
     remove.close();

     results.close();
     sqlStatement.close();
     db.commit();
     db.setAutoCommit(true);
   } catch (SQLException e) {
     e.printStackTrace();
   }


   return;
 }

 /**
  * The order matters: main is indexed before the move queries run, expired entities go to trash
  * before history and deletes, and each move commits its own work.
  */
 public static void initializeTables(Connection sqlConnection, String mainTableName) throws SQLException {
    createTable(sqlConnection, "local");

    System.out.println("indexing " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
    indexTable(sqlConnection, mainTableName);

    System.out.println("Moving Expires to Trash " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
    createTable(sqlConnection, "trash");
    // The cutoff comes from GuruUtilities.guruTime and is compared against the ExpireOn index
    // values.
    moveExpires(sqlConnection, GuruUtilities.guruTime());

    System.out.println("Moving History " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));

    createTable(sqlConnection, "history");
    moveHistory(sqlConnection);
    System.out.println("Moving Deletes " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
    createTable(sqlConnection, "deletes");
    moveDeletes(sqlConnection);
    // SQLite refuses VACUUM inside an open transaction, so autocommit is switched back on first.
    sqlConnection.setAutoCommit(true);
    try (Statement vacuum = sqlConnection.createStatement()) {
      vacuum.execute("vacuum");
    }
    
 }

  /**
   * Scans bytes as key=value items. Only the first '=' in an item ends the key, so any later '='
   * stays in the value. A 0x1C or 0x1D byte, or the last byte, ends the value. Items with an empty
   * key are dropped.
   */
  public static HashMap<String, String> convertGatBytesToMap(byte[] attribs, int length) {

    HashMap<String, String> guruKeys = new HashMap<String, String>(32, 0.90f);
    String key = null;
    StringBuffer sb = new StringBuffer();

    // A negative length, such as the "not found" result passed by convertGatToMap, makes the scan
    // cover the whole array.
    if (length < 0) length = (attribs == null) ? 0 : attribs.length;

    for (int i = 0; i < length; i++) {
      byte b = attribs[i];

      if (b == '=' && key == null) {
        key = sb.toString();
        sb.setLength(0);

      } else if (b == (byte) 0x1C || b == (byte) 0x1D || i == length - 1) {

        if (i == length - 1) {
          // The last byte is added to the value, because no separator follows it to end the item.
          sb.append((char) b);
        }

        // tweak time to be SQLite compatible
        if (key != null && key.equalsIgnoreCase("ri.sys.CreationDate")) {
          // Replaces the character at position 10, the one between date and time, with 'T' to
          // match the format of arrivalTime. The value needs at least 11 characters.
          sb.replace(10, 11, "T");
        }

        String val = sb.toString();

        if (key != null && key.length() > 0) {
          if (val == null) val = "";
          guruKeys.put(key, val);
        }

        sb.setLength(0);
        key = null;
      } else {
        sb.append((char) b);
      }
    }

    // Records without ri.sys.Cid are rejected, because the Sequence and Creator values below are
    // cut from the Cid.
    if (guruKeys.get("ri.sys.Cid") == null) return(null);

    guruKeys.put("ObjHash", GuruUtilities.findValueForKey(attribs, "ObjHash", 0x1D));
    guruKeys.put("Cid", guruKeys.get("ri.sys.Cid"));
    guruKeys.put("Obsoleted", guruKeys.get("ri.sys.Obsoleted"));

    if (guruKeys.containsKey("ri.sys.ObjClass"))
      guruKeys.put("ObjClass", guruKeys.get("ri.sys.ObjClass"));
    if (guruKeys.containsKey("ri.sys.Title"))
      guruKeys.put("Title", guruKeys.get("ri.sys.Title"));
    else
      guruKeys.put("Title", "no title");

    guruKeys.put("RevisionOf", guruKeys.get("ri.sys.RevisionOf"));
    // The Cid must be at least 16 characters long. Characters 8 to 15 become Sequence and
    // characters 0 to 7 become Creator.
    guruKeys.put("Sequence", guruKeys.get("ri.sys.Cid").substring(8, 16));
    guruKeys.put("Creator", guruKeys.get("ri.sys.Cid").substring(0, 8));

    if (guruKeys.containsKey("ri.sys.Owner"))
      guruKeys.put("Owner", guruKeys.get("ri.sys.Owner"));
    if (guruKeys.containsKey("ri.sys.ObjFormat"))
      guruKeys.put("ObjFormat", guruKeys.get("ri.sys.ObjFormat"));

    guruKeys.put("CreationDate", guruKeys.get("ri.sys.CreationDate"));

    // A 16-character permission starting with R becomes ALL, and any other 16-character value is
    // kept. Other lengths become ALL, and a non-empty value is kept as Category, so "public" gives
    // Permission ALL and Category public.
    if (guruKeys.containsKey("ri.sys.Permission")) {
      String permission = guruKeys.get("ri.sys.Permission");
      if (permission.length() == 16) {
        if (permission.startsWith("R"))
          guruKeys.put("Permission", "ALL");
        else
          guruKeys.put("Permission", permission);
      } else { // this should be sent to category attribute
        guruKeys.put("Permission", "ALL");
        if (permission.length() > 0)
          guruKeys.put("Category", permission);
      }
    } else guruKeys.put("Permission", "ALL");


    return(guruKeys);
  }

  public static HashMap<String, String> convertGatToMap(byte[] gat) {
    HashMap<String, String> guruKeyMap = null;

    // A leading byte of 0xD8 selects the CBOR decoder. The CBOR map gets ObjHash from
    // ri.sys.ObjHash when it lacks one.
    if (gat[0] == (byte) 0xD8) {
      guruKeyMap = GuruAttributesCreator.convertGatCborToMap(gat);
      if (!guruKeyMap.containsKey("ObjHash")) {
        guruKeyMap.put("ObjHash", guruKeyMap.get("ri.sys.ObjHash"));
      }
    }
    else {
      // The byte form is parsed only up to the first 0x1C byte, as found by
      // GuruUtilities.findFirstByte.
      guruKeyMap = GuruAttributesIndexer
          .convertGatBytesToMap(gat, GuruUtilities.findFirstByte(gat, (byte) 0x1C));

    }
    return(guruKeyMap);
  }
}
