/*
 * Stores versioned objects as an attribute file (gat) plus an object file in a blob store, and
 * indexes each one as rows in three database tables: main, history and deletes. passSmToApp reads
 * the first ordered map of each message on the guru channel and dispatches on its name to a
 * handler. Handlers build MakeQuery rules, run them through the database, and answer with an
 * asynchronous reply (replyEvent, selector and cookie header) or a synchronous one. Every save,
 * import, delete and update-guru copy goes through insertObject, which drops duplicate Cids and
 * routes each entry by Sequence and Obsoleted. When an update guru is enabled, read handlers first
 * ask it for a version newer than the local one and insert any copy before replying.
 */
package pelvono.guru;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import welvevo.MakeQuery;
import welvevo.WelvevoParseException;

import pelvono.portal.NodeIdentifier;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

/**
 * Guru portal processes search and distributed management messages.
 * Data is saved into two places
 * a blob store that has files with verified Guru Attributes and Objects using a hash filename
 * a database which indexes the files and stores the tuples
 * Search messages are answered with the files rather than database calls.
 *
 * The guru data is divided into 3 tables (main, history, deletes).
 *
 * If an update guru is configured this guru instance will also request/receive newer versions
 * of an object from it and copy saved objects to it.
 */
public class GuruKeysPortal extends PelvonoAppPortal {
    /**
     * Set by the constructor to the most recently built instance, so code without a handle can
     * reach the portal.
     */
    public static GuruKeysPortal guruPortal = null;
    /**
     * Index database, opened in the constructor on the guru directory; every query, insert and
     * remove goes through it.
     */
    private GuruKeysDatabase _guruKeys = null;
    /**
     * Blob store holding gat and object files; both constructor arguments name the same "repo"
     * subdirectory.
     */
    private GuruObjectStore _store = null;
    /**
     * When false, each readXFromUpdateGuru method returns null and saveToUpdateGuru returns at
     * once, so handlers work on local data only.
     */
    private boolean hasUpdateGuru = false;

    /**
     * The repo directory falls back to home plus "guru": a home of "/srv/node" gives
     * "/srv/node/guru", with files kept under "/srv/node/guru/repo". checkGuruForCert calls
     * GuruIdentityManager.getGuruId and may save through insertObject, so it must run after the
     * store, database and identity manager exist.
     */
    public GuruKeysPortal(HashMap<String, String> map) {
        super();
        _channel = "guru";
        createConnection(map);
        String dir = map.get("repo");
        if (dir == null)
            dir = map.get("home") + File.separatorChar + "guru";
        logDebug("checking for guru database " + dir);
        _store = new GuruObjectStore(
                            dir + File.separatorChar + "repo",
                            dir + File.separatorChar + "repo");
        _guruKeys = new GuruKeysDatabase(dir, this);
        GuruKeysPortal.guruPortal = this;
        GuruIdentityManager.initialize(map, this);
        // Any value except "false" (case ignored) turns the update guru on, including an empty
        // string; a missing key leaves it off. setHasUpdateGuru can change it later.
        if (map.containsKey("updateGuruChannel") && !map.get("updateGuruChannel").equalsIgnoreCase("false"))
            this.hasUpdateGuru = true;
        checkGuruForCert(map);
        // The subscription is set up last, so messages that arrive on it find the store, database
        // and identity manager already built.
        _connection.subscribe("guru/#", 2);
    }

    /**
     * This handles request to save a new version of an object.
     *
     * @param gat guru attribute bytes
     * @param infoAttrs information attributes
     * @param object object bytes
     * @return cid of the saved object, or null if it was not saved
     */
    public String insertObject(byte[] gat, HashMap<String, String> infoAttrs, byte[] object) {
        // A null file means the gat was not stored, so nothing is indexed.
        File gatFile = _store.hashAndSaveGuruGat(gat);
        if (gatFile == null)
            return null;
        // Later steps read "Cid", "RevisionOf", "Sequence" and "Obsoleted" from this map;
        // "Obsoleted" must be present or the equalsIgnoreCase call throws.
        HashMap<String, String> guruKeyMap = GuruAttributesIndexer.addTimeAndIndex(gat, gatFile);
        try {
            /*
             * check if any of the main, history, delete tables has this cid,
             * if it does then it is a duplicate and is not saved again
             */
            if (_guruKeys.doesCidExist(guruKeyMap.get("Cid"), "main"))
                return null;
            if (_guruKeys.doesCidExist(guruKeyMap.get("Cid"), "history"))
                return null;
            if (_guruKeys.doesCidExist(guruKeyMap.get("Cid"), "deletes"))
                return null;
            // With a null object the method only continues if the map already holds an objPath;
            // otherwise the next check returns null.
            if(object != null)
                guruKeyMap.put("objPath", _store.hashAndSaveGuruObject(object));
            if (guruKeyMap.get("objPath") == null)
                return null;

            // "true" in any case sends the new entry to the deletes table instead of main.
            boolean isDelete = guruKeyMap.get("Obsoleted").equalsIgnoreCase("true");
            /*
             * need the RevisionOf cid to find out if an earlier instance exists,
             * in main or, once deleted, in deletes.
             */
            System.out.println("update cache");
            // Looks for an earlier entry with the same RevisionOf, first in main and then in
            // deletes. The Long it returns is compared with the new Sequence below; null means
            // this is the first version seen.
            Long oldSeq = _guruKeys.doesRidExist(guruKeyMap.get("RevisionOf"), "main");
            if (oldSeq == null)
                oldSeq = _guruKeys.doesRidExist(guruKeyMap.get("RevisionOf"), "deletes");
            // First version: it goes directly into deletes when obsoleted, and into main
            // otherwise. No history row is written.
            if (oldSeq == null) {
                if (isDelete)
                    GuruAttributesIndexer.insertAttributes(guruKeyMap,
                                GuruAttributesIndexer.getInsertStatement(_guruKeys.getDatabase(), "deletes"),
                                _guruKeys.getEntityId());
                else
                    GuruAttributesIndexer.insertAttributes(guruKeyMap,
                                GuruAttributesIndexer.getInsertStatement(_guruKeys.getDatabase(), "main"),
                                _guruKeys.getEntityId());
                return guruKeyMap.get("Cid");
            }
            // The Sequence text is turned into a number by convertBase36 so that it can be
            // compared with the stored value.
            Long newSeq = GuruUtilities.convertBase36(GuruUtilities.asBytes(guruKeyMap.get("Sequence")));
            // Strictly newer, for example 12 against 9: the current row moves to history and the
            // new entry takes its place in main or deletes. Equal or older, for example 9 against
            // 9: the new entry goes only to history, and the current row stays.
            if (newSeq > oldSeq) {
                GuruAttributesIndexer.moveToHistory(guruKeyMap,_guruKeys.getDatabase());
                if (isDelete)
                    GuruAttributesIndexer.insertAttributes(guruKeyMap,
                            GuruAttributesIndexer.getInsertStatement(_guruKeys.getDatabase(), "deletes"),
                            _guruKeys.getEntityId());
                else
                    GuruAttributesIndexer.insertAttributes(guruKeyMap,
                            GuruAttributesIndexer.getInsertStatement(_guruKeys.getDatabase(), "main"),
                            _guruKeys.getEntityId());
            }
            else
                GuruAttributesIndexer.insertAttributes(guruKeyMap,
                        GuruAttributesIndexer.getInsertStatement(_guruKeys.getDatabase(), "history"),
                        _guruKeys.getEntityId());
        } catch (SQLException e) {
            // An SQL failure returns null. Rows written before the failure are not undone here.
            e.printStackTrace();
            return null;
        }
        return guruKeyMap.get("Cid");
    }

    /**
     * Delegates to the database without change.
     */
    public long getMaxTimestamp(String guruId) {
        return _guruKeys.getMaxTimestamp(guruId);
    }


    /**
     * Lets the update-guru setting read from the constructor's settings be overridden at run time.
     */
    public void setHasUpdateGuru(boolean val) {
        hasUpdateGuru = val;
    }

    /**
     * SQLException is passed on to the caller.
     */
    public boolean doesAttrExist(String hash, String table) throws SQLException {
        return _guruKeys.doesAttrExist(hash, table);
    }

    /**
     * Messages on any other channel are ignored (the comparison ignores case). The command names
     * are all different, so at most one handler runs. An unknown name gets no handler and no
     * reply. OA and OP both go to processObjectAll.
     */
    @Override
    public void passSmToApp(SystemMessage sm){
        if (!sm.getChannel().equalsIgnoreCase(_channel)) {
            return;
        }
        // Rewinding before nextOmap puts the cursor just after the command map. processGuruSave
        // and processObjectSave depend on this to read the byte elements that follow it with
        // nextBytes.
        sm.rewind();
        SmOmap cmdAttrs = sm.nextOmap();
        String cmd = cmdAttrs.getName();
        logDebug(" msg recvd " + sm.getPrintTopic() + " " + cmdAttrs);
        if (cmd.equals("KV"))
            processKeyValues(sm, cmdAttrs);
        if (cmd.equals("KT"))
            processKeyTuples(sm, cmdAttrs);
        if (cmd.equals("KQ"))
            processKeyNames(sm, cmdAttrs);
        if (cmd.equals("KR"))
            processKeyRange(sm, cmdAttrs);
        if (cmd.equals("KA"))
            processKeysAll(sm, cmdAttrs);
        if (cmd.equals("KS"))
            processKeySet(sm, cmdAttrs);
        if (cmd.equals("KD"))
            processKeyRemove(sm, cmdAttrs);
        if (cmd.equals("OA"))
            processObjectAll(sm, cmdAttrs);
        if (cmd.equals("OP"))
            processObjectAll(sm, cmdAttrs);
        if (cmd.equals("OR"))
            processObjectRead(sm, cmdAttrs);
        if (cmd.equals("GR"))
            processGuruRead(sm, cmdAttrs);
        if (cmd.equals("OS"))
            processObjectSave(sm, cmdAttrs);
        if (cmd.equals("GS"))
            processGuruSave(sm, cmdAttrs);
        if (cmd.equals("OD"))
            processObjectDelete(sm, cmdAttrs);
        if (cmd.equals("TR"))
            processTargetedRemove(sm, cmdAttrs);
        if (cmd.equals("OX"))
            processObjectRemove(sm, cmdAttrs);
        if (cmd.equals("IE"))
            processImportExport(sm, cmdAttrs);
        if (cmd.equals("GU"))
            processGuruUpdate(sm, cmdAttrs);
        if (cmd.equals("AD"))
            processGuruAdmin(sm, cmdAttrs);
    }

    /**
     * search for key tuples that matches values, return tuples.
     * @param sm
     * @param omap
     */
    private void processKeyValues(SystemMessage sm, SmOmap omap) {
        HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
        ArrayList<String> keys = ((SmArray)omap.get("keys")).toList();
        ArrayList<String> results = this.queryKeyTuples(query, keys, false);
        SystemMessage reply;
        if (!sm.isSync()) {
            reply = sm.replyFrom("guru", "action", (String) omap.get("replyTo"));
            addAsyncResponse(reply.getPayload(), omap);
            reply.getPayload().put("keys");
            reply.getPayload().startArray();
            keys.forEach(y ->  { reply.getPayload().put(y);});
            reply.getPayload().end();
            reply.getPayload().put("values");
            reply.getPayload().startArray();
            // The async reply sends the values column by column. With keys [a,b] and results
            // [a1,b1,a2,b2], it sends "values" as [a1,a2,b1,b2].
            int size = keys.size();
            for (int j=0; j < size; j++) {
                for(int i=0; i < results.size(); i += size) {
                    reply.getPayload().put(results.get(i+j));
                }
            }
            reply.getPayload().end();
            // The second end closes the ordered map opened by addAsyncResponse.
            reply.getPayload().end();
        }
        else {
            reply = sm.syncReplyFrom("guru", "sync");
            SmCborBuffer bb = reply._payload;
            // The sync reply sends one array per key. The same input gives [[a1,a2],[b1,b2]].
            int size = keys.size();
            for (int j=0; j < size; j++) {
                bb.startArray();
                for(int i=0; i < results.size(); i += size) {
                    bb.put(results.get(i+j));
                }
                bb.end();
            }
        }
        this.sendSmToCell(reply);
    }

    /**
     * Scope defaults to "local". "update" asks only the update guru, "local" only the database,
     * and "all" both; any other scope yields an empty result. The HashSet merges names returned by
     * both sources, so each name appears once, in no defined order.
     */
    private void processKeyNames(SystemMessage sm, SmOmap omap) {
        HashSet<String> results = new HashSet<>();
        String scope = (String) omap.get("scope");
        if (scope == null)
            scope = "local";
        if (this.hasUpdateGuru && (scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("all"))) {
            ArrayList<String> updateResults = this.readKeyNamesFromUpdateGuru(omap);
            if (updateResults != null)
                results.addAll(updateResults);
        }
        HashMap<String,String> query = null;
        if (scope.equalsIgnoreCase("local") || scope.equalsIgnoreCase("all")) {
            SmOmap tquery = ((SmOmap)omap.get("query"));
            // With no query, no filter rules are added, so queryKeyNames returns every key name in
            // main.
            if (tquery == null)
                query = new HashMap<>();
            else
                query = tquery.toMap();
            results.addAll(this.queryKeyNames(query));
        }
        SystemMessage reply;
        if (!sm.isSync()) {
            reply = sm.replyFrom("guru", "action", (String) omap.get("replyTo"));
            addAsyncResponse(reply.getPayload(), omap);
            reply.getPayload().put("values");
            reply.getPayload().startArray();
            results.forEach(y ->  { reply.getPayload().put(y);});
            reply.getPayload().end();
            // Closes the ordered map opened by addAsyncResponse.
            reply.getPayload().end();
        }
        else {
            reply = sm.syncReplyFrom("guru", "sync");
            SmCborBuffer bb = reply.getPayload();
            bb.startArray();
            results.forEach(y -> {bb.put(y);});
            bb.end();
        }
        this.sendSmToCell(reply);
    }

    /**
     * search for key tuples that matches values, return tuples.
     * @param sm
     * @param omap
     */
    private void processKeyTuples(SystemMessage sm, SmOmap omap) {
        ArrayList<String> nkeys = new ArrayList<>();
        nkeys.add("ri.sys.Permission");
        nkeys.add("ri.sys.Cid");
        nkeys.add("ri.sys.RevisionOf");
        nkeys.addAll(((SmArray)omap.get("keys")).toList());
        int ksize = nkeys.size();
        ArrayList<String> results = null;
        String scope = (String) omap.get("scope");
        if (scope == null)
            scope = "local";
        if (this.hasUpdateGuru && (scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("all"))) {
            // The update-guru rows join the same row filter as local rows, so they must have the
            // same ksize layout for the positions to line up.
            ArrayList<String> updateResults = this.readKeyTuplesFromUpdateGuru(omap,nkeys);
            if (updateResults != null) {
                results = updateResults;
            }
        }
        if (results == null)
            results = new ArrayList<>();
        if (scope.equalsIgnoreCase("local") || scope.equalsIgnoreCase("all")) {
            HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
            // A sort value starting with "hist" queries the history table instead of main.
            if (omap.containsKey("sort") && ((String) omap.get("sort")).startsWith("hist"))
                results.addAll(this.queryKeyTuples(query, nkeys, true));
            else
                results.addAll(this.queryKeyTuples(query, nkeys, false));
        }
        SystemMessage reply;
        if (!sm.isSync()) {
            reply = sm.replyFrom("guru", "action", (String) omap.get("replyTo"));
            addAsyncResponse(reply.getPayload(), omap);
            reply.getPayload().put("keys");
            // Echoes the caller's key list, without the three system keys, so each group in
            // "values" lines up with it.
            reply.getPayload().put((SmArray)omap.get("keys"));
            reply.getPayload().put("values");
            Iterator<String> iter = results.iterator();
            // index counts 1..ksize within the current row. Position 2 (ri.sys.Cid) is the map key
            // rid. Position 3 (ri.sys.RevisionOf) is read from character 8 on as a number and must
            // be at least 8 characters long. Positions after 3 are the requested values.
            int index = 1;
            HashMap<String,Long> rids = new HashMap<>();
            HashMap<String,ArrayList<String>> values = new HashMap<>();
            String rid = null;
            boolean retain = false;
            ArrayList<String> tarray = new ArrayList<>();
            while(iter.hasNext()) {
                String value = iter.next();
                if (index == 2) {
                    rid = value;
                    // A rid not yet seen is kept, and its position-3 number is recorded. A later
                    // row with the same rid replaces the collected values only when its number is
                    // larger than that first recorded one.
                    if (!rids.containsKey(rid))
                        retain= true;
                }
                if (index == 3) {
                    Long tstamp = GuruUtilities.convertBase36(GuruUtilities.asBytes(value.substring(8)));
                    if (retain)
                        rids.put(rid, tstamp);
                    else if (tstamp > rids.get(rid))
                        retain = true;
                }
                if (index > 3 && retain)
                    tarray.add(value);
                // At the end of a row, a kept row's values are stored under its rid and a new list
                // is started. The flags reset for the next row. For example, with one requested
                // key, the rows [p,C1,…,v1] and [p,C1,…,v2] leave only one value for C1.
                if (index == ksize) {
                    index = 0;
                    if (retain) {
                        values.put(rid, tarray);
                        tarray = new ArrayList<>();
                    }
                    retain = false;
                    rid = null;
                }
                index++;
            }
            // Only the requested-key values are sent, row after row, in HashMap order of rid; the
            // three system columns are dropped.
            reply.getPayload().startArray();
            values.forEach((k, v) -> {
                v.forEach(a -> {reply.getPayload().put(a);});
            });
            reply.getPayload().end();
            reply.getPayload().end();
        }
        else {
            // The row filter works as in the async branch. The sync reply is a single flat array
            // with no ordered-map envelope.
            reply = sm.syncReplyFrom("guru", "sync");
            Iterator<String> iter = results.iterator();
            int index = 1;
            HashMap<String,Long> rids = new HashMap<>();
            HashMap<String,ArrayList<String>> values = new HashMap<>();
            String rid = null;
            boolean retain = false;
            ArrayList<String> tarray = new ArrayList<>();
            while(iter.hasNext()) {
                String value = iter.next();
                if (index == 2) {
                    rid = value;
                    if (!rids.containsKey(rid))
                        retain= true;
                }
                if (index == 3) {
                    Long tstamp = GuruUtilities.convertBase36(GuruUtilities.asBytes(value.substring(8)));
                    if (retain)
                        rids.put(rid, tstamp);
                    else if (tstamp > rids.get(rid))
                        retain = true;
                }
                if (index > 3 && retain)
                    tarray.add(value);
                if (index == ksize) {
                    index = 0;
                    if (retain) {
                        values.put(rid, tarray);
                        tarray = new ArrayList<>();
                    }
                    retain = false;
                    rid = null;
                }
                index++;
            }
            reply.getPayload().startArray();
            values.forEach((k, v) -> {
                v.forEach(a -> {reply.getPayload().put(a);});
            });
            reply.getPayload().end();
        }
        this.sendSmToCell(reply);
    }

    /**
     * search for entries that match the query, return the distinct values of the requested key.
     * @param sm
     * @param omap
     */
    private void processKeyRange(SystemMessage sm, SmOmap omap) {
        HashSet<String> results = new HashSet<>();
        String scope = (String) omap.get("scope");
        if (scope == null)
            scope = "local";
        if (this.hasUpdateGuru && (scope.equalsIgnoreCase("update") || scope.equalsIgnoreCase("all"))) {
            ArrayList<String> updateResults = this.readKeyRangeFromUpdateGuru(omap);
            if (updateResults != null)
                results.addAll(updateResults);
        }
        if (scope.equalsIgnoreCase("local") || scope.equalsIgnoreCase("all")) {
            HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
            ArrayList<String> keys = ((SmArray)omap.get("keys")).toList();
            results.addAll(this.queryKeyRange(query, keys.get(0)));
        }
        SystemMessage reply = null;
        if (!sm.isSync()) {
            reply = sm.replyFrom("guru", "action", (String)omap.get("replyTo"));
            this.addAsyncResponse(reply.getPayload(), omap);
            Iterator<String> iter = results.iterator();
            // The async reply sends the same set twice, once under "values" and once under "keys",
            // by iterating it twice.
            reply.getPayload().put("values");
            reply.getPayload().startArray();
            while (iter.hasNext()) {
                String value = iter.next();
                reply.getPayload().put(value);
            }
            reply.getPayload().end();
            reply.getPayload().put("keys");
            reply.getPayload().startArray();
            iter = results.iterator();
            while (iter.hasNext()) {
                String value = iter.next();
                reply.getPayload().put(value);
            }
            reply.getPayload().end();
            reply.getPayload().end();
        }
        else {
            reply = sm.syncReplyFrom("guru", "sync");
            reply.getPayload().startArray();
            Iterator<String> iter = results.iterator();
            while (iter.hasNext()) {
                String value = iter.next();
                reply.getPayload().put(value);
            }
            reply.getPayload().end();
        }
        this.sendSmToCell(reply);
    }

    /**
     * select * where keyvalues=query limit 1
     * @param sm
     * @param omap
     */
    private void processKeysAll(SystemMessage sm, SmOmap omap) {
        byte[][] item = null;
        HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
        String[] paths = queryObject(query);
        if (paths != null)
            item = this.readFromUpdateGuru(omap, paths[2]);
        else
            item = this.readFromUpdateGuru(omap, "0");
        if (item != null) {
            this.insertObject(item[0], null, item[1]);
            paths = queryObject(query);
        }
        SystemMessage reply;
        if(!sm.isSync()) {
            reply = sm.replyFrom("guru", "action", (String) omap.get("replyTo"));
            this.addAsyncResponse(reply.getPayload(),omap);
            if (paths == null) {
                reply.setError();
                reply.getPayload().end();
            }
            else {
                // paths[0] is the attribute file; its map is written key by key into an
                // "attributes" ordered map.
                HashMap<String, String> replyMap = GuruAttributesIndexer.convertGatToMap(GuruObjectStore.getVerifiedGatFile(paths[0]));
                reply.getPayload().put("attributes");
                reply.getPayload().startOmap(null);
                replyMap.forEach((k,v) -> { reply.getPayload().put(k,v);});
                reply.getPayload().end();
                reply.getPayload().end();
            }
        }
        else {
            if (paths == null) {
                reply = sm.syncReplyFrom("guru", "error");
                reply.setError("object not found");

            } else {
                reply = sm.syncReplyFrom("guru", "sync");
                HashMap<String,String> replyMap = GuruAttributesIndexer.convertGatToMap(GuruObjectStore.getVerifiedFile(paths[0]));
                reply.add(replyMap);
            }
        }
        sendSmToCell(reply);
    }

    /**
     * Sends a read to an update guru for attributes and object bytes.
     * @param req
     * @return an array size 2 with the first element containing the gat file and the second the object bytes
     */
    private byte[][] readFromUpdateGuru(SmOmap req, String after) {
        if (!this.hasUpdateGuru)
            return null;
        SystemMessage sm = new SystemMessage("updateGuru", "action", null, "guru");
        sm.getPayload().startOmap("GU");
        sm.getPayload().put("query");
        sm.getPayload().put((SmOmap) req.get("query"));
        sm.getPayload().put("sort","last");
        sm.getPayload().put("after", after);
        sm.getPayload().end();
        byte[][] ret = null;
        sm.setTimeOutSecs(30);
        SystemMessage reply = this.sendSyncSmToCell(sm, null);
        if (reply != null) {
            if (reply.isError())
                return null;
            HashMap<String, String> query = ((SmOmap) req.get("query")).toMap();
            logDebug("found newer " + query + " than " + after);
            ret = new byte[2][];
            // Rewinding makes the two nextBytes calls read from the first element of the reply.
            reply.rewind();
            ret[0] = reply.nextBytes();
            ret[1] = reply.nextBytes();
        }
        else
            logError("no response from updateGuru read request");
        return ret;
    }

    /**
     * Sends GS with an empty command map, then the gat bytes and then the object bytes.
     * processGuruSave reads them in that order with nextBytes. The send does not wait for an
     * answer, so a failed copy is not seen here.
     */
    private void saveToUpdateGuru(String [] paths) {
        if (!this.hasUpdateGuru || paths == null)
            return;
        SystemMessage sm = new SystemMessage("updateGuru", "action", "1", "guru");
        sm.getPayload().startOmap("GS");
        sm.getPayload().end();
        sm.add(GuruObjectStore.getVerifiedGatFile(paths[0]));
        sm.add(GuruObjectStore.getVerifiedFile(paths[1]));
        logDebug("copy to update guru");
        this.sendSmToCell(sm);
    }

    /**
     * Sends a key range request to an update guru
     * @param req
     * @return the values returned by the update guru, or null
     */
    private ArrayList<String> readKeyRangeFromUpdateGuru(SmOmap req) {
        if (!this.hasUpdateGuru)
            return null;
        SystemMessage sm = new SystemMessage("updateGuru", "action", null, "guru");
        sm.getPayload().startOmap("KR");
        sm.getPayload().put("query");
        sm.getPayload().put((SmOmap) req.get("query"));
        sm.getPayload().put("sort", "all");
        sm.getPayload().put("keys");
        sm.getPayload().put((SmArray) req.get("keys"));
        sm.getPayload().end();
        ArrayList<String> ret = null;
        logDebug("To update guru from:guru");
        sm.setTimeOutSecs(10);
        SystemMessage reply = this.sendSyncSmToCell(sm, null);
        if (reply != null) {
            if (reply.isError())
                return null;
            reply.rewind();
            ret = reply.nextByteStringList();
        }
        else
            System.out.println("no response from updateGuru key range request");
        return ret;
    }

    /**
     * Sends the full key list, including the three system keys added by processKeyTuples, as KT
     * with a 10-second wait. The flat list it returns becomes the head of the results used by the
     * row filter.
     */
    private ArrayList<String> readKeyTuplesFromUpdateGuru(SmOmap req, ArrayList<String> keys) {
        if (!this.hasUpdateGuru)
            return null;
        SystemMessage sm = new SystemMessage("updateGuru", "action", null, "guru");
        sm.getPayload().startOmap("KT");
        sm.getPayload().put("query");
        sm.getPayload().put((SmOmap) req.get("query"));
        sm.getPayload().put("sort", "all");
        sm.getPayload().put("keys");
        sm.getPayload().put(keys);
        sm.getPayload().end();
        ArrayList<String> ret = null;
        logDebug("To update guru from guru");
        sm.setTimeOutSecs(10);
        SystemMessage reply = this.sendSyncSmToCell(sm, null);
        if (reply != null) {
            if (reply.isError())
                return null;
            reply.rewind();
            ret = reply.nextByteStringList();
        }
        else
            System.out.println("no response from updateGuru key tuple request");
        return ret;
    }

    /**
     * Sends a key names request to an update guru.
     * @param req
     * @return the key names returned by the update guru, or null
     */
    private ArrayList<String> readKeyNamesFromUpdateGuru(SmOmap req) {
        if (!this.hasUpdateGuru)
            return null;
        SystemMessage sm = new SystemMessage("updateGuru", "action", null, "guru");
        sm.getPayload().startOmap("KQ");
        sm.getPayload().put("query");
        sm.getPayload().put((SmOmap) req.get("query"));
        sm.getPayload().put("sort", "all");
        sm.getPayload().end();
        ArrayList<String> ret = null;
        logDebug("To update guru from:guru");
        sm.setTimeOutSecs(10);
        SystemMessage reply = this.sendSyncSmToCell(sm, null);
        if (reply != null) {
            if (reply.isError())
                return null;
            reply.rewind();
            ret = reply.nextByteStringList();
        }
        else
            logError("no response from updateGuru key names request");
        return ret;
    }

    /**
     * select * where keyvalues=query limit 1 for scope parameter
     * @param sm
     * @param omap
     */
    private void processGuruRead(SystemMessage sm, SmOmap omap) {

        byte[][] item = null;
        HashMap<String, String> query = ((SmOmap) omap.get("query")).toMap();
        String[] paths = queryObject(query);
        if (paths != null)
            item = this.readFromUpdateGuru(omap, paths[2]);
        else
            item = this.readFromUpdateGuru(omap, "0");
        if (item != null) {
            this.insertObject(item[0], null, item[1]);
            paths = queryObject(query);
        }
        if (paths != null)
            logDebug(" file read " + paths[1]);
        SystemMessage reply = null;
        if (paths == null) {
            reply = sm.syncReplyFrom("guru", "error");
            reply.setError("object not found");
        }
        else {
            reply = sm.syncReplyFrom("guru", "sync");
            reply.add(GuruObjectStore.getVerifiedGatFile(paths[0]));
            reply.add(GuruObjectStore.getVerifiedFile(paths[1]));
        }
        this.sendSmToCell(reply);
    }

    /**
     * copies the files of the listed cids from the repo to the export directory,
     * or without a cid list imports the files of the import directory into the repo
     * @param sm
     * @param omap
     */
    private void processImportExport(SystemMessage sm, SmOmap omap) {
        SmArray cids = (SmArray)omap.get("cids");
        ArrayList<String> cidList = (cids == null) ? null : cids.toList();
        if (cidList == null) {
            File importDir = new File(_guruKeys._guruDirectory.getAbsolutePath() + File.separator + "import");
            File[] list = importDir.listFiles();
            int len = (list == null) ? 0 : list.length;
            // A missing or empty import directory gives a null or empty list, and nothing is
            // imported.
            if (len == 0)
                return;
            for (int i= 0; i < len; i++) {
                if (list[i].getName().toLowerCase().endsWith(".gat")) {
                    byte[] gat = GuruUtilities.getFile(list[i]);
                    HashMap<String,String> guruKeyMap = GuruAttributesIndexer.convertGatToMap(gat);
                    String attrName = list[i].getName();
                    String attrFileName = attrName.substring(0,attrName.lastIndexOf('.'));
                    String oFileName = null;
                    // A 16-character base name takes its object from the matching ".gob" file:
                    // "0123456789abcdef.gat" reads "0123456789abcdef.gob". Any other name takes
                    // the object file name from the gat's ObjHash value.
                    if (attrFileName.length() == 16) {
                        String basename = list[i].getAbsolutePath();
                        String baseFileName = basename.substring(0,basename.lastIndexOf('.'));
                        oFileName = baseFileName + ".gob";
                    }
                    else
                        oFileName = guruKeyMap.get("ObjHash");
                    File oFile = new File(_guruKeys._guruDirectory.getAbsolutePath() + File.separator + "import" + File.separator + oFileName);
                    byte[] obj = GuruUtilities.getFile(oFile);
                    // Each import goes through insertObject, so a gat whose Cid is already known
                    // is skipped.
                    this.insertObject(gat, null, obj);
                }
            }
            return;
        }

        File destDir = new File(_guruKeys._guruDirectory.getAbsolutePath() + File.separator + "export");
        // mkdirs does nothing when the directory already exists, so repeated exports reuse it.
        destDir.mkdirs();
        for (int i=0; i < cidList.size(); i++) {
            String [] paths = this._guruKeys.queryByCid(cidList.get(i));
            try {
            Path srcPath =  new File(paths[0]).toPath();
            int pos = paths[0].lastIndexOf(File.separator);
            Path destPath = new File(destDir.getAbsolutePath() + File.separator + paths[0].substring(pos + 1)).toPath();
            // Files.copy without options throws when the target file exists. The IOException is
            // printed and the loop moves on to the next cid, so files exported earlier are not
            // overwritten.
            Files.copy(srcPath,destPath);
            srcPath =  new File(paths[1]).toPath();
            pos = paths[1].lastIndexOf(File.separator);
            destPath = new File(destDir.getAbsolutePath() + File.separator + paths[1].substring(pos + 1)).toPath();
            Files.copy(srcPath,destPath);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * select * where keyvalues=query limit 1
     * @param sm
     * @param omap
     */
    private void processObjectAll(SystemMessage sm, SmOmap omap) {
        byte[][] item = null;
        HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
        String[] paths = queryObject(query);
        if (paths != null)
            item = this.readFromUpdateGuru(omap, paths[2]);
        else
            item = this.readFromUpdateGuru(omap, "0");
        if (item != null) {
            this.insertObject(item[0], null, item[1]);
            paths = queryObject(query);
        }
        if (paths != null)
            logDebug(" file read " + paths[1]);
        SystemMessage reply = null;
        if(!sm.isSync()) {
            reply = sm.replyFrom("guru", "action", (String) omap.get("replyTo"));
            this.addAsyncResponse(reply.getPayload(),omap);
            if (paths == null) {
                reply.setError();
                reply.getPayload().end();
            }
            else {
                HashMap<String, String> replyMap = GuruAttributesIndexer.convertGatToMap(GuruObjectStore.getVerifiedGatFile(paths[0]));
                reply.getPayload().put("attributes");
                reply.add(replyMap);
                reply.getPayload().end();
                reply.add(GuruObjectStore.getVerifiedFile(paths[1]));
            }
        }
        else {
            if (paths == null) {
                reply = sm.syncReplyFrom("guru", "error");
                reply.setError("object not found");

            } else {
                reply = sm.syncReplyFrom("guru", "sync");
                HashMap<String,String> replyMap = GuruAttributesIndexer.convertGatToMap(GuruObjectStore.getVerifiedGatFile(paths[0]));
                reply.add(replyMap);
                // The sync reply adds the body only when the verified read returns non-null, so a
                // reply can carry the attributes alone.
                byte[] body = GuruObjectStore.getVerifiedFile(paths[1]);
                if (body != null)
                    reply.add(body);
            }
        }
        this.sendSmToCell(reply);
    }

    /**
     * read the object body
     * @param sm
     * @param omap
     *
     */
    private void processObjectRead(SystemMessage sm, SmOmap omap) {
        byte[][] item = null;
        HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
        String[] paths = queryObject(query);
        if (paths != null)
            item = this.readFromUpdateGuru(omap, paths[2]);
        else
            item = this.readFromUpdateGuru(omap, "0");
        if (item != null) {
            this.insertObject(item[0], null, item[1]);
            paths = queryObject(query);
        }
        if (paths != null)
            logDebug(" file read " + paths[1]);
        SystemMessage reply = null;
        if(!sm.isSync()) {
            reply = sm.replyFrom("guru", "action", (String) omap.get("replyTo"));
            this.addAsyncResponse(reply.getPayload(),omap);
            if (paths == null) {
                reply.setError();
                reply.getPayload().end();
            }
            else {
                HashMap<String, String> replyMap = GuruAttributesIndexer.convertGatToMap(GuruObjectStore.getVerifiedGatFile(paths[0]));
                reply.getPayload().put("attributes");
                reply.add(replyMap);
                reply.getPayload().end();
                reply.add(GuruObjectStore.getVerifiedFile(paths[1]));
            }
        }
        else {
            if (paths == null) {
                reply = sm.syncReplyFrom("guru", "error");
                reply.setError("object not found");

            } else {
                reply = sm.syncReplyFrom("guru", "sync");

                byte[] body = GuruObjectStore.getVerifiedFile(paths[1]);
                if (body != null)
                    reply.add(body);
            }
        }
        this.sendSmToCell(reply);
    }

    /**
     * Returns the attributes and object of the local match if its sequence
     * is newer than the "after" value of the request
     * @param sm
     * @param omap
     */
    private void processGuruUpdate(SystemMessage sm, SmOmap omap) {
        byte[][] item = null;
        HashMap<String,String> replyMap = null;
        HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
        String[] paths = queryObject(query);
        Long remoteSeq = Long.parseLong((String) omap.get("after"));
        //check if returned item is newer than request
        if (paths != null) {
            replyMap = GuruAttributesIndexer.convertGatToMap(GuruObjectStore.getVerifiedGatFile(paths[0]));
            Long localSeq = GuruUtilities.convertBase36(GuruUtilities.asBytes(replyMap.get("Sequence")));
            if (localSeq <= remoteSeq)
                paths = null;
        }
        SystemMessage reply = null;
        if(!sm.isSync()) {
            reply = sm.replyFrom("guru", "action", (String) omap.get("replyTo"));
            this.addAsyncResponse(reply.getPayload(),omap);
            if (paths == null)
                reply.setError();
            else {
                reply.getPayload().put("attributes");
                reply.add(replyMap);
                reply.getPayload().end();
                byte[] body = GuruObjectStore.getVerifiedFile(paths[1]);
                if (body != null)
                    reply.add(body);
            }
        }
        else {
            if (paths == null) {
                reply = sm.syncReplyFrom("guru", "error");
                reply.setError("object not found");

            } else {
                reply = sm.syncReplyFrom("guru", "sync");
                reply.add(replyMap);
                byte[] body = GuruObjectStore.getVerifiedFile(paths[1]);
                if (body != null)
                    reply.add(body);
            }
        }
        this.sendSmToCell(reply);
    }


    /**
     * Reads the two byte elements that follow the command map, in the order saveToUpdateGuru
     * writes them. The reply acknowledges even when insertObject returns null, for example for a
     * duplicate Cid.
     */
    private void processGuruSave(SystemMessage sm, SmOmap omap) {
        byte[] gat = sm.nextBytes();
        byte[] object = sm.nextBytes();
        this.insertObject(gat, null, object);
        SystemMessage reply = null;
            if (!sm.isSync()) {
                reply = sm.replyFrom("guru", "action", (String) omap.get("replyTo"));
                this.addAsyncResponse(reply.getPayload(), omap);
                reply.getPayload().end();
            } else {
                reply = sm.syncReplyFrom("guru", "ack");
                reply.setAck("save accepted");
            }
        this.sendSmToCell(reply);
    }

    
    /**
     * Select revision then update with info attribute obsoleted true.
     * 
     */
    private void processObjectDelete(SystemMessage sm, SmOmap omap) {
        HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
        SystemMessage reply = null;
        String error = null;
        if (!query.containsKey("ri.sys.Cid"))
            error = "Must have ri.sys.Cid in query";
        else {
            String [] paths = this._guruKeys.querySingleKey("ri.sys.Cid", query.get("ri.sys.Cid"));
            HashMap<String,String> map = GuruAttributesIndexer.convertGatToMap(GuruObjectStore.getVerifiedGatFile(paths[0]));
            map.put("ri.sys.Obsoleted","true");
            // The first two maps from getAttributeMaps build the gat; the third is passed as the
            // info attributes.
            ArrayList<HashMap<String,String>> maps =  GuruAttributesCreator.getAttributeMaps(map);
            byte[] body = GuruObjectStore.getVerifiedFile(paths[1]);
            byte[] gat = GuruAttributesCreator.createGatBytes(maps.get(0), maps.get(1), body);
            insertObject(gat, maps.get(2), body);
        }
        if (!sm.isSync()) {
            reply = sm.replyFrom("guru", "error", (String) omap.get("replyTo"));
            this.addAsyncResponse(reply.getPayload(), omap);
            if (error != null) {
                reply.setError();
                reply.getPayload().put("error",error);
            }
            reply.getPayload().end();
        } else {
            if (error != null) {
                reply = sm.syncReplyFrom("guru", "error");
                reply.setError("object not found");

            } else {
                reply = sm.syncReplyFrom("guru", "sync");
                reply.setAck("OK");
            }
        }
        this.sendSmToCell(reply);
    }

    /**
     * Removes all entries with the same RevisionOf from the main, history and deletes tables
     * and deletes object files that are no longer referenced.
     *
     */
    private void processObjectRemove(SystemMessage sm, SmOmap omap) {
        HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
        String error = null;
        if (!query.containsKey("ri.sys.Cid"))
            error = "Must have ri.sys.Cid in query";
        else {
            String[] paths = this._guruKeys.queryByCid(query.get("ri.sys.Cid"));
            HashMap<String,String> map = GuruAttributesIndexer.convertGatToMap(GuruObjectStore.getVerifiedGatFile(paths[0]));
            String rid = map.get("ri.sys.RevisionOf");
            try {
                ArrayList<String> eids = _guruKeys.getEidsForAttribute("main","ri.sys.RevisionOf="+rid);
                // objPath values are collected before removeEntities in each table, because the
                // eids no longer resolve once their rows are gone.
                ArrayList<String> objs = _guruKeys.getAttributeValuesForEids("main", "objPath", eids);
                _guruKeys.removeEntities("main", eids);
                eids = _guruKeys.getEidsForAttribute("history","ri.sys.RevisionOf="+rid);
                objs.addAll(_guruKeys.getAttributeValuesForEids("history", "objPath", eids));
                _guruKeys.removeEntities("history", eids);
                eids = _guruKeys.getEidsForAttribute("deletes","ri.sys.RevisionOf="+rid);
                objs.addAll(_guruKeys.getAttributeValuesForEids("deletes", "objPath", eids));
                _guruKeys.removeEntities("deletes", eids);
                removeUnusedFiles(objs);
            }
            catch(SQLException e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Deletes those of the object files that no row of the main, history or deletes tables uses.
     */
    private void removeUnusedFiles(ArrayList<String> objs) throws SQLException {
        ArrayList<String> used = _guruKeys.checkForAttribute("main","objPath",objs);
        used.addAll(_guruKeys.checkForAttribute("history","objPath",objs));
        used.addAll(_guruKeys.checkForAttribute("deletes","objPath",objs));
        HashSet<String> keep = new HashSet<>(used);
        objs.forEach(a -> {this.removeUnusedFile(a, keep);});
    }

    /**
     * A name in keep is left alone, because another row still points at that file.
     */
    private void removeUnusedFile(String name, HashSet<String> keep) {
        if (!keep.contains(name))
            GuruObjectStore.removeFile(name);
    }

    /**
     * Removes only the entity of the query's ri.sys.Cid, from whichever table holds it, and its
     * object file when no other row uses it.
     */
    private void processTargetedRemove(SystemMessage sm, SmOmap omap) {
        HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
        if (!query.containsKey("ri.sys.Cid"))
            return;
        try {
            ArrayList<String> objs = new ArrayList<String>();
            for (String table : new String[] {"main", "history", "deletes"}) {
                ArrayList<String> eids = _guruKeys.getEidsForAttribute(table, "ri.sys.Cid=" + query.get("ri.sys.Cid"));
                objs.addAll(_guruKeys.getAttributeValuesForEids(table, "objPath", eids));
                _guruKeys.removeEntities(table, eids);
            }
            removeUnusedFiles(objs);
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only keys whose names start with "local" (case ignored), and only in main. Other
     * keys in the list are skipped, so system attributes cannot be removed this way. No reply is
     * sent.
     */
    private void processKeyRemove(SystemMessage sm, SmOmap omap) {
        //get omap cid and local: keys
        HashMap<String,String> map = ((SmOmap)omap.get("query")).toMap();
        // The entity id comes back as text and is parsed for each delete; a Cid with no main row
        // makes that parse fail.
        String eid = this._guruKeys.eidForCid("main", map.get("ri.sys.Cid"));
        ArrayList<String> keys = ((SmArray)omap.get("keys")).toList();
        try (PreparedStatement ps = this._guruKeys.getDatabase().prepareStatement("DELETE FROM main WHERE entityId = ? AND name = ?")) {
            for (int i=0; i < keys.size(); i++) {
                String key = keys.get(i);
                if (key.regionMatches(true, 0, "local", 0, 5)) {
                    ps.setLong(1, Long.parseLong(eid));
                    ps.setString(2, key);
                    ps.addBatch();
                }
            }
            // The batch runs even when it is empty. Try-with-resources closes the statement on
            // both paths.
            ps.executeBatch();
        }
        catch(SQLException e) {
           e.printStackTrace();
        }
    }

    /**
     * Writes only attributes whose names start with "local" (case ignored) into main, through
     * insert or replace. No reply is sent.
     */
    private void processKeySet(SystemMessage sm, SmOmap omap) {
        //get omap cid and local: keys
        HashMap<String,String> query = ((SmOmap)omap.get("query")).toMap();
        String eid = this._guruKeys.eidForCid("main", query.get("ri.sys.Cid"));
        HashMap<String,String> map = ((SmOmap)omap.get("attributes")).toMap();
        try (PreparedStatement ps = this._guruKeys.getDatabase().prepareStatement("insert or replace into main values (?,?,?,?,?,?);")) {
            Iterator<String> iter = map.keySet().iterator();
            while(iter.hasNext()) {
                String key = iter.next();
                if (key.regionMatches(true, 0, "local", 0, 5)) {
                    // An existing row keeps its stored sequence, so its ordering stays the same. A
                    // new key takes a fresh value from GuruAttributesIndexer.getSequence.
                    String seq = this._guruKeys.seqForEidAndName("main", eid, key);
                    if (seq == null)
                        ps.setLong(1, GuruAttributesIndexer.getSequence());
                    else
                        ps.setLong(1, Long.parseLong(seq));
                    // The values bound, in order, are sequence, entity id, 0, name, value and
                    // "info". For example, "localTag"="x" gives (seq, eid, 0, "localTag", "x",
                    // "info").
                    ps.setLong(2, Long.parseLong(eid));
                    ps.setLong(3, 0);
                    ps.setString(4, key);
                    ps.setString(5, map.get(key));
                    ps.setString(6, "info");
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
        catch(SQLException e) {
           e.printStackTrace();
        }
    }

    /**
     * Builds the gat from the "attributes" map and a body that is read from the srcPath file when
     * given, or taken as the next byte element otherwise. It inserts both, replies with the stored
     * attributes or an error, and finally copies the saved files to the update guru.
     */
    private void processObjectSave(SystemMessage sm, SmOmap omap) {
        //construct gat and body bytes from the sm elements or file if srcPath is set
        HashMap<String,String> map = ((SmOmap)omap.get("attributes")).toMap();
        ArrayList<HashMap<String,String>> maps =  GuruAttributesCreator.getAttributeMaps(map);
        byte[] msg = null;
        if (omap.containsKey("srcPath"))
            msg = GuruUtilities.getFile((String) omap.get("srcPath"));
        else
            msg = sm.nextBytes();
        byte[] gat = GuruAttributesCreator.createGatBytes( maps.get(0), maps.get(1), msg);
        String cid = insertObject(gat, maps.get(2), msg);

        // The lookup uses the Cid returned by insertObject, so the reply describes the row that
        // was just stored.
        String[] paths = this._guruKeys.querySingleKey("ri.sys.Cid", cid);
        // The srcPath file is deleted after the insert whatever insertObject returned.
        if (omap.containsKey("srcPath")) {
            File src = new File((String) omap.get("srcPath"));
            src.delete();
        }
        SystemMessage reply = null;
        if (!sm.isSync()) {
            reply = createAsyncResponse(sm, omap);
            // Without replyTo the method returns here, so no reply is sent and the update-guru
            // copy at the end is skipped as well.
            if (reply == null)
                return;
            if (paths == null)
                reply.setError();
            else {
                HashMap<String, String> replyMap = GuruAttributesIndexer.convertGatToMap(GuruObjectStore.getVerifiedGatFile(paths[0]));
                reply.getPayload().put("attributes");
                reply.add(replyMap);
            }
            reply.getPayload().end();
        }
        else {
            if (paths == null) {
                reply = sm.syncReplyFrom("guru", "error");
                reply.setError("object not found");

            } else {
                reply = sm.syncReplyFrom("guru", "sync");
                HashMap<String, String> replyMap = GuruAttributesIndexer.convertGatToMap(GuruObjectStore.getVerifiedGatFile(paths[0]));
                reply.add(replyMap);
            }
        }
        this.sendSmToCell(reply);
        // Runs after the reply has been sent; saveToUpdateGuru returns at once when paths is null.
        this.saveToUpdateGuru(paths);
    }

    /**
     * Saves a body under an attribute map without any message. The Cid returned by insertObject is
     * discarded, so callers cannot tell a duplicate from a save.
     */
    public void objectSave(HashMap<String, String> map, byte[] body) {
        //construct gat from the attribute map and save it with the body
        ArrayList<HashMap<String,String>> maps =  GuruAttributesCreator.getAttributeMaps(map);
        byte[] gat = GuruAttributesCreator.createGatBytes(maps.get(0), maps.get(1), body);
        insertObject(gat, maps.get(2), body);
    }

    /**
     * Looks up an object by cid if the query has one, otherwise by the attribute rules.
     * @param keyVals
     * @return the paths of the latest matching object, or null
     */
    private String [] queryObject(HashMap<String, String> keyVals)  {
        MakeQuery query = new MakeQuery();
        try {
            query.addNonRiri("find=~x~?attrPath~?objPath~?index");
            query.addNonRiri("tuple=~main~main.entityID~main.indexID~main.name~main.value");
            query.addNonRiri("range=last");
            query.addNonRiri("function=~x~sort~DESC~index");
            query.addNonRiri("rule=~set1~main~?eId:I~?index~attrPath~?attrPath");
            query.addNonRiri("rule=~set1~main~?eId:I~_~objPath~?objPath");
            String base = "rule=~set1~main~?eId:I~_~";
            Iterator<String> iter = keyVals.keySet().iterator();
            String cid =null;
            while (iter.hasNext()) {
                String key = iter.next();
                // Each entry becomes "key=value" for addKvToRule. An empty value gives "k=", which
                // splits to one part and adds no rule.
                String kv = key + "=" + keyVals.get(key);
                 cid = this.addKvToRule(query,base,kv);
                 if (cid != null)
                    break;

            }
            if (cid != null)
                return _guruKeys.queryByCid(cid);
        }
        catch (WelvevoParseException e1) {
            e1.printStackTrace();
        }
        ResultSet results = null;
        String[] rtn = null;
        try {
             results = _guruKeys.executeQuery(query);
             if (results.next()) {
                 rtn = new String[3];
                 rtn[0] = results.getString(1);
                 rtn[1] = results.getString(2);
                 // The index column is read as a long and stored as text, ready to be sent as an
                 // "after" value.
                 rtn[2] = Long.toString(results.getLong(3));
             }
             results.close();
        }
        catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return rtn;
    }

    /**
     * Currently the values are sorted, but not being limited by attribute so
     * values may not have the same parent.
     * @param keyVals
     * @param key
     * @return list of the distinct values of key
     */
    private ArrayList<String> queryKeyRange(HashMap<String, String> keyVals, String key) {
        MakeQuery query = new MakeQuery();
        String rule = null;
        try {
            query.addNonRiri("find=~x~?values");
            query.addNonRiri("rule=~set1~main~?eId:I~_~" + key + "~?values");
            query.addNonRiri("tuple=~main~main.entityID~main.indexID~main.name~main.value");
            query.addNonRiri("function=~x1~sort~ASC~values");
            query.addNonRiri("function=~x2~distinct");
            Iterator<String> iter = keyVals.keySet().iterator();
            while (iter.hasNext()) {
                String base = "rule=~set1~main~?eId:I~_~";
                String tmpKey = iter.next();
                if (keyVals.get(tmpKey).isEmpty())
                    rule = base + tmpKey + "~_";
                else
                    rule = base + tmpKey + "~" + keyVals.get(tmpKey);
                query.addNonRiri(rule);
            }
        }
        catch (WelvevoParseException e1) {
            e1.printStackTrace();
        }
        ResultSet results = null;
        ArrayList<String> rtn = new ArrayList<>();
        try {
             results = _guruKeys.executeQuery(query);
             while (results.next()) {
                 rtn.add(results.getString(1));
             }
             // A parse failure earlier still runs the query with the rules added so far; an SQL
             // error is printed and returns whatever values were collected.
             results.close();
             return rtn;
        }
        catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return rtn;
    }

    /**
     * Builds the same filter as queryKeyRange, but binds ?values in the name slot, so it returns
     * the sorted, distinct key names of the matching entities.
     */
    private ArrayList<String> queryKeyNames(HashMap<String, String> keyVals) {
        MakeQuery query = new MakeQuery();
        String rule = null;
        try {
            query.addNonRiri("find=~x~?values");
            query.addNonRiri("rule=~set1~main~?eId:I~_~?values~_");
            query.addNonRiri("tuple=~main~main.entityID~main.indexID~main.name~main.value");
            query.addNonRiri("function=~x1~sort~ASC~values");
            query.addNonRiri("function=~x2~distinct");
            Iterator<String> iter = keyVals.keySet().iterator();
            while (iter.hasNext()) {
                String base = "rule=~set1~main~?eId:I~_~";
                String tmpKey = iter.next();
                if (keyVals.get(tmpKey).isEmpty())
                    rule = base + tmpKey + "~_";
                else
                    rule = base + tmpKey + "~" + keyVals.get(tmpKey);
                query.addNonRiri(rule);
            }
        }
        catch (WelvevoParseException e1) {
            e1.printStackTrace();
        }
        ResultSet results = null;
        ArrayList<String> rtn = new ArrayList<>();
        try {
            results = _guruKeys.executeQuery(query);
            while (results.next()) {
                rtn.add(results.getString(1));
            }
            results.close();
            return rtn;
        }
        catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return rtn;
    }


    /**
     * Builds one variable per key: keys [a,b] give "find=~x~var0~var1" and
     * "function=~x~nullable~var0~var1", plus a rule binding each key to ?varN. With history set,
     * the tuple and every rule name the history table instead of main.
     */
    private ArrayList<String>  queryKeyTuples(HashMap<String, String> keyVals, ArrayList<String> keys, boolean history) {
        MakeQuery query = new MakeQuery();
        String table = "main";
        if (history)
            table = "history";
        StringBuffer sb = new StringBuffer("find=~x");
        StringBuffer nulls = new StringBuffer("function=~x~nullable");
        for (int i =0; i < keys.size(); i++) {
            String varName = "var" + i;
            sb.append('~');
            sb.append(varName);
            nulls.append('~');
            nulls.append(varName);
        }
        try {
            query.addNonRiri(sb.toString());
            query.addNonRiri(nulls.toString());
            query.addNonRiri("tuple=~main~"+table+".entityID~"+table+".indexID~"+table+".name~"+table+".value");
            String rule = null;
            String base = "rule=~set1~"+table+"~?eId:I~_~";
            Iterator<String> iter = keyVals.keySet().iterator();
            while (iter.hasNext()) {
                String tmpKey = iter.next();
                if (keyVals.get(tmpKey).isEmpty())
                    rule = base + tmpKey + "~_";
                else
                    rule = base + tmpKey + "~" + keyVals.get(tmpKey);
                query.addNonRiri(rule);
            }
            for (int i =0; i < keys.size(); i++) {
                String varName = "?var" + i;
                rule = base + keys.get(i) + "~" + varName;
                query.addNonRiri(rule);
            }
        }
        catch (WelvevoParseException e1) {
            e1.printStackTrace();
        }
        ResultSet results = null;
        ArrayList<String> rtn = new ArrayList<>();
        try {
             results = _guruKeys.executeQuery(query);
             // Each result row adds keys.size() entries in key order, with SQL nulls turned into
             // "". This keeps every row the same width, which processKeyValues and
             // processKeyTuples rely on to split the flat list.
             while (results.next()) {
                 String value = null;
                 for (int i=1; i <= keys.size(); i++) {
                     value = results.getString(i);
                     if (value == null)
                         rtn.add("");
                     else
                        rtn.add(value);
                 }
             }
             results.close();
             return rtn;
        }
        catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return rtn;
    }

    /**
     * Opens an ordered map named by replyEvent and echoes replySelector and replyCookie. The
     * caller must close it with end() after adding its own fields.
     */
    private void addAsyncResponse(SmCborBuffer buffer, SmOmap cmdAttrs) {
        buffer.startOmap((String)cmdAttrs.get("replyEvent"));
        buffer.put("selector", (String)cmdAttrs.get("replySelector"));
        buffer.put("cookie");
        buffer.put((SmArray)cmdAttrs.get("replyCookie"));
    }

    /**
     * Writes the same header as addAsyncResponse but returns null when replyTo is missing. The
     * caller closes the ordered map it leaves open.
     */
    private SystemMessage createAsyncResponse(SystemMessage sm, SmOmap omap) {
        String replyTo = (String) omap.get("replyTo");
        if (replyTo == null) {
            return null;
        }
        SystemMessage reply = sm.replyFrom("guru", "action", replyTo);
        SmCborBuffer buffer = reply.getPayload();
        buffer.startOmap((String)omap.get("replyEvent"));
        buffer.put("selector", (String)omap.get("replySelector"));
        buffer.put("cookie");
        buffer.put((SmArray)omap.get("replyCookie"));
        return reply;
    }

    /**
     * The query is "~"-separated "key=value" pieces, such as
     * "ri.sys.objClass=RiCert~ri.sys.Name=…", passed to stringsAsHashMap. Reads the object with
     * GuruObjectStore.getFile rather than the verified read, and returns null when nothing
     * matches.
     */
    public byte[] readObjectSimple(String query) {
        String[] paths = queryObject(GuruUtilities.stringsAsHashMap(query.split("~")));
        if (paths == null)
            return null;
        return GuruObjectStore.getFile(paths[1]);
    }

    /**
     * Returns {gat bytes, object bytes}, both read through the verified readers, or null when
     * nothing matches.
     */
    public byte[][] readObjectAll(String query) {
        String[] paths = queryObject(GuruUtilities.stringsAsHashMap(query.split("~")));
        if (paths == null)
            return null;
        byte[][] ret = new byte[2][];
        ret[0] = GuruObjectStore.getVerifiedGatFile(paths[0]);
        ret[1] = GuruObjectStore.getVerifiedFile(paths[1]);
        return ret;
    }

    /**
     * Returns the value when the key is "cid" (any case) and adds no rule; otherwise it adds a
     * rule and returns null. "ri.sys.Name=x" adds base plus "ri.sys.Name~x". "a=b=c" uses only
     * "a~b", dropping "c". A string with no "=", or an empty string, adds nothing.
     */
    private String addKvToRule(MakeQuery query, String base, String keyVal) {
        if (keyVal.length() == 0)
            return null;
        String[] kv = keyVal.split("=");
        if (kv.length == 1)
            return null;
        if (kv[0].equalsIgnoreCase("cid"))
            return (kv[1]);
        String rule = base + kv[0] + "~" + kv[1];
        try {
            query.addNonRiri(rule);
        }
        catch (WelvevoParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks for an RiCert object named by the guru id; when none is found it logs the gap and
     * stores a new one.
     */
    private void checkGuruForCert(HashMap<String,String>args) {
        if (this.readObjectSimple("ri.sys.objClass=RiCert~ri.sys.Name=" + GuruIdentityManager.getGuruId()) == null) {
            logError("guru missing cert "+ GuruIdentityManager.getGuruId());
            this.saveCertToGuru(args);
        }
    }

    /**
     * The CFF body lists the cell id, public key, name and title under ":INFO". Saving goes
     * through objectSave, so an identical cert is dropped as a duplicate. The result is always
     * true.
     */
    private boolean saveCertToGuru(HashMap<String, String> args) {
        HashMap<String,String> map = new HashMap<>();
        map.put("ri.sys.ObjClass", "RiCert");
        map.put("ri.sys.Name", GuruIdentityManager.getGuruId());
        map.put("ri.sys.Title", GuruIdentityManager.getGuruId());
        map.put("ri.sys.ObjFormat", "cff");
        NodeIdentifier nodeId = new NodeIdentifier(args);
        RtByteBuffer bb = new RtByteBuffer();
        bb.appendLine(":INFO");
        bb.appendLine("serialNumber=" + nodeId.cellID);
        bb.appendLine("CERT=" + nodeId.publicKey);
        bb.appendLine("NAME=" + GuruIdentityManager.getGuruId());
        bb.appendLine("TITLE=" + GuruIdentityManager.getGuruId());
        objectSave(map, GuruUtilities.writeCff(bb, GuruIdentityManager.nextGuruTimeStamp())
                        .toBytes());
        return true;
    }

    /**
     * "action" must be present, or equalsIgnoreCase throws. Any other action is ignored, and no
     * reply is sent either way.
     */
    private void processGuruAdmin(SystemMessage sm, SmOmap omap) {
        String action = (String) omap.get("action");
        if (action.equalsIgnoreCase("saveKey"))
            this.saveKeyToGuru(omap);
        if (action.equalsIgnoreCase("recoverKey"))
            this.recoverGuruKey(omap);
    }

    /**
     * The body holds the cert lines and a KEY line, encrypted with encryptBlowfish. Its key is the
     * first 16 bytes of guruHash over the passphrase; Arrays.copyOf pads with zeros when the hash
     * is shorter.
     */
    private boolean saveKeyToGuru(SmOmap omap) {
        HashMap<String,String> map = new HashMap<>();
        map.put("ri.sys.ObjClass", "RiKey");
        map.put("ri.sys.Name", GuruIdentityManager.getGuruId());
        map.put("ri.sys.Title", GuruIdentityManager.getGuruId());
        map.put("ri.sys.ObjFormat", "cff");
        byte[] passHash = GuruIdentityManager.guruHash(GuruUtilities.asBytes((String) omap.get("passPhrase")));
        NodeIdentifier nodeId = new NodeIdentifier(_args);
        RtByteBuffer bb = new RtByteBuffer();
        bb.appendLine(":INFO");
        bb.appendLine("serialNumber=" + nodeId.cellID);
        bb.appendLine("CERT=" + nodeId.publicKey);
        bb.appendLine("KEY=" + GuruUtilities.toModPowHex(nodeId.privateKeyInt));
        bb.appendLine("NAME=" + nodeId.cellID);
        bb.appendLine("TITLE=" + omap.get("title"));
        byte[] eBody =  GuruIdentityManager.encryptBlowfish(GuruUtilities.writeCff(bb, GuruIdentityManager.nextGuruTimeStamp())
                .toBytes(), Arrays.copyOf(passHash, 16));
        objectSave(map, eBody);
        return true;
    }

    /**
     * Decrypts the stored RiKey object with the same 16-byte key derivation as saveKeyToGuru. The
     * key file is written under "home" only when the text contains "serialNumber=" followed by the
     * guru id, so the stored serialNumber line must equal that id.
     */
    private void recoverGuruKey(SmOmap omap) {
        byte[] file = this.readObjectSimple("ri.sys.objClass=RiKey~ri.sys.Name=" + GuruIdentityManager.getGuruId());
        byte[] passHash = GuruIdentityManager.guruHash(GuruUtilities.asBytes((String) omap.get("passPhrase")));
        String key = GuruIdentityManager.decryptBlowfish(file, Arrays.copyOf(passHash, 16));
        if (key.contains("serialNumber="+GuruIdentityManager.getGuruId())) {
            NodeIdentifier.saveKeyFile(_args.get("home"), key);
        }

    }

    /**
     * The constructor subscribes and checks for the cert before monitorInput starts.
     */
    public static void main(String[] args) {
        HashMap<String,String> startupArgs = parseArgs(args);
        GuruKeysPortal client = new GuruKeysPortal(startupArgs);
        client.monitorInput();
    }


}
