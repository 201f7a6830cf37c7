package pelvono.guru;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Guru Indexer
 *
 * Main program to scan a guru repository and create a database
 * containing all the Guru records and other metadata that should be indexed.
 */
public class GuruBootIndexer {

    /**
     * Entity ids start at 1 and are shared by every file of a run. The field is static, so another
     * indexRepo call in the same JVM continues the numbering instead of restarting it.
     */
    private static long _entityID = 1L;

    /**
     * indexRepo
     *
     * Guru Repository scanner that looks for .gat files in the given location
     * and its immediate subdirectories and indexes them.
     *
     * @param location
     */
    public static void indexRepo(File location, PreparedStatement narrowPrepStatement) {
        if (location == null) {
            return;
        }

        if (!location.isDirectory()) {
            return;
        }

        /*
         * Ok This location is a directory
         */
        File[] list = location.listFiles();
        int len = (list == null) ? 0 : list.length;

        if (len == 0) {
            return;
        }

        /*
        For each entry in this location we either look at its .gat files if its 
        a directory. If its a file we check to see if the name ends with 
        .gat. If so. then we process this file. Either way we go to the next
        enrty and keep on crawling.
         */
        for (int i = 0; i < len; i++) {
            // Only one level below the location is searched: a subdirectory contributes its own
            // matching files, but its subdirectories are never visited.
            if (list[i].isDirectory()) {
                File[] chkList = list[i].listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // The match ignores case, so names ending in ".GAT" are indexed too.
                        return name.toLowerCase().endsWith(".gat");
                    }
                });
                int cLen = (chkList == null) ? 0 : chkList.length;

                if (cLen == 0) {
                    continue;
                }
                for (int j = 0; j < cLen; j++) {
                    GuruBootIndexer.processGatFile(chkList[j], narrowPrepStatement);
                }
            } else if (list[i].getName().toLowerCase().endsWith(".gat")) {
                GuruBootIndexer.processGatFile(list[i], narrowPrepStatement);
            }//end if
        }//end for loop

    }//end indexRepo

    /**
     * Read a .gat file from disk and insert its attributes into the database.
     *
     * @param source
     */
    private static void processGatFile(File source, PreparedStatement narrowPrepStatement) {
        try {
            byte[] data = getFile(source);
            HashMap<String, String> map = GuruAttributesIndexer.addTimeAndIndex(data, source);
            // A null map means the data could not be indexed. The file is reported and skipped,
            // and it uses up no entity id.
            if (map == null) {
                System.out.println("bad cid " + source.getAbsolutePath());
            } else {
                //This gets inserted into any tables where the attribute 
                //is named in the map.
                long eid =  _entityID++;
                GuruAttributesIndexer.insertAttributes(map, narrowPrepStatement,eid);
               
            }
        } catch (SQLException ex) {
            // A database error on one file is only logged, and the crawl goes on with the next
            // entry.
            System.out.println("Error accessing dbase in " + source.getName() + ".processFile(): " + ex);
        }//end try
    }//end method

       
    /**
     *
     * @param source
     * @return
     */
    private static byte[] getFile(File source) {
        if (source == null) {
            return null;
        }
        if (!source.exists()) {
            return null;
        }
        //Array to store data read from source file - 
        byte out[];
        InputStream fis = null;

        try {
            //Lets read the file into this array:
            int flen = (int) source.length();
            fis = new FileInputStream(source);
            out = new byte[flen];
            // readNBytes reads until the array is full or the file ends.
            int cnt = fis.readNBytes(out, 0, flen);
            if (cnt != flen) {
                System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
            }//end if
        } catch (Exception e) {
            // Any read error turns into a null result rather than an exception.
            return null;
        } finally {
            try {
                // fis is still null if opening the file threw; the resulting exception is
                // swallowed here.
                fis.close();
            } catch (Exception ign) {
            }
        }
        return out;
    }//end getFile

    public static void indexRepo(String dbName, String guruRoot) {
        Connection db = null;
        try {
            System.out.println("create database " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            db = GuruAttributesIndexer.createDatabase(dbName);
            GuruAttributesIndexer.createTable(db, "main");

            GuruBootIndexer.indexRepo(new File(guruRoot), 
                            GuruAttributesIndexer.getInsertStatement(db, "main"));
            // The rows inserted during the crawl are committed together, before autocommit is
            // switched on for the table initialization that follows.
            db.commit();
            db.setAutoCommit(true);
            GuruAttributesIndexer.initializeTables(db, "main");
            System.out.println("All done " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Unable to access database [" + dbName + "]" + " because: " + ex);
            // Exit code 3 marks a database failure; main uses 1 for missing arguments.
            System.exit(3);
        } finally {
            try {
                // db is null if createDatabase threw; that exception is swallowed too.
                db.close();
            } catch (Exception ign) {
            }
        }
    }
    
    /**
     * Build a database containing all the attributes from all the guru
     * files in a particular repository.
     *
     * Input parameters are the path/name for the db you want to create. The
     * second parameter is the path to the guru files that should be encoded.
     * This can an entire repository or a single directory.
     */
    public static void main(String[] args) {
        String dbName = null;
        String guruRoot = null;

        /*
            If have invoked without any command line parameters just use the defaults.
         */
        if (args.length == 0) {
            // The first value is the database name and the second is the repository root.
            args = new String[]{
                "C:\\RiGuru",
                "C:\\RiGuru\\repository"};
        }

        boolean gotDbName = false;
        boolean gotGuruRoot = false;
        // Only the first two arguments are used, and any extra ones are ignored.
        for (String arg : args) {
            if (!gotDbName) {
                dbName = arg;
                gotDbName = true;
            } else if (!gotGuruRoot) {
                guruRoot = arg;
                gotGuruRoot = true;
            }
        }//end for loop

        // Because empty args get defaults, this is reached only with exactly one argument.
        if (!gotDbName || !gotGuruRoot) {
            System.exit(1);
        }
        GuruBootIndexer.indexRepo(dbName,guruRoot);
      
    }//end main 


}
