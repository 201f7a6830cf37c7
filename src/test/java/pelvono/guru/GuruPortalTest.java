/*
 * Sends guru commands as action messages on the guru channel through one tester client, against
 * one launcher started in @BeforeAll and closed in @AfterAll. The tests share that guru's
 * repository and index, so each uses its own titles to stay clear of the others. command builds
 * the command omap, sync waits for the reply, and save and read wrap OS and OR. rows and values
 * query the guru's SQLite index directly, and repoFile names an object's body in the repository.
 */
package pelvono.guru;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.Cell;
import pelvono.PelvonoMqttLauncher;
import pelvono.portal.NodeIdentifier;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * The guru's commands sent over the cell by a client portal, to the guru the launcher starts.
 */
public class GuruPortalTest {
	static HashMap<String, String> map;
	static PelvonoMqttLauncher launcher;
	static Cell tester;

	@BeforeAll
	static void start() throws Exception {
		map = Cell.home("admin=true", "guru");
		launcher = Cell.launch(map);
		tester = new Cell("tester", map.get("brokerId"));
	}

	@AfterAll
	static void stop() {
		launcher.close();
		tester.close();
	}

	/** A command omap of key/value pairs (a Map value is sent as an omap, a List as an array). */
	static SystemMessage command(String name, String id, Object... keyVals) {
		// keyVals alternate a String key and its value. A Map is written as a nested omap, a List
		// as an array copied into an ArrayList, and anything else is cast to String. An odd count
		// throws on the missing value, and any other value type throws on the cast. For example,
		// command("KV", null, "keys", List.of("a")) gives KV with keys as an array of one.
		SystemMessage sm = new SystemMessage("guru", "action", id, "tester");
		SmCborBuffer b = sm.getPayload();
		b.startOmap(name);
		for (int i = 0; i < keyVals.length; i += 2) {
			b.put((String) keyVals[i]);
			Object v = keyVals[i + 1];
			if (v instanceof Map)
				b.put((Map<String, String>) v);
			else if (v instanceof List)
				b.put(new ArrayList<String>((List<String>) v));
			else
				b.put((String) v);
		}
		// Closes the command omap, so that items added after it, such as a body, follow the omap
		// in the payload.
		b.end();
		return sm;
	}

	static SystemMessage sync(Cell client, SystemMessage sm) {
		return client.sendSyncSmToCell(sm, null);
	}

	static SystemMessage sync(String name, Object... keyVals) {
		return sync(tester, command(name, null, keyVals));
	}

	/**
	 * The body goes as a second payload item after the OS omap; the reply's first omap holds the
	 * saved attributes, including ri.sys.Cid and Creator.
	 */
	static HashMap<String, String> save(Cell client, Map<String, String> attributes, String body) {
		SystemMessage sm = command("OS", null, "attributes", attributes);
		sm.add(GuruUtilities.asBytes(body));
		SystemMessage reply = sync(client, sm);
		assertFalse(reply.isError());
		return reply.nextOmap().toMap();
	}

	static String read(Cell client, Map<String, String> query) {
		SystemMessage reply = sync(client, command("OR", null, "query", query));
		// An error reply gives its message, such as "object not found", and a good reply gives the
		// body as a string, so one assertEquals covers both cases.
		return reply.isError() ? (String) reply.nextOmap().get("message") : GuruUtilities.asString(reply.nextBytes());
	}

	/**
	 * Each call takes the reply's next list, so a reply with several keys is read one list per
	 * call in key order.
	 */
	static List<String> list(SystemMessage reply) {
		return reply.nextByteStringList();
	}

	/**
	 * A body is stored in guru/repo under the name given by its guruHash, so the same text always
	 * maps to the same file.
	 */
	static File repoFile(String body) {
		return new File(map.get("home"), "guru/repo/" + GuruObjectStore.guruHashAsString(GuruUtilities.asBytes(body)));
	}

	@Test
	void startSavesTheCertThenObjectsSaveAndReadBack() throws Exception {
		// The guru saves its certificate object at start, named by the cell's broker ID.
		SystemMessage cert = sync("KV", "query", Map.of("ri.sys.ObjClass", "RiCert"), "keys", List.of("ri.sys.Name"));
		assertEquals(List.of(map.get("brokerId")), list(cert));

		HashMap<String, String> saved = save(tester, Map.of("ri.sys.Title", "Report one", "ri.sys.ObjClass", "Doc"), "first body");
		String cid = saved.get("ri.sys.Cid");
		assertEquals(map.get("brokerId"), saved.get("Creator"));
		assertEquals("first body", read(tester, Map.of("ri.sys.Title", "Report one")));
		assertEquals("first body", read(tester, Map.of("ri.sys.Cid", cid)));

		// OA and OP both reply with the attribute omap followed by the body.
		for (String all : List.of("OA", "OP")) {
			SystemMessage reply = sync(all, "query", Map.of("ri.sys.Title", "Report one"));
			assertEquals(cid, reply.nextOmap().get("Cid"));
			assertEquals("first body", GuruUtilities.asString(reply.nextBytes()));
		}
		assertEquals("Doc", sync("KA", "query", Map.of("ri.sys.Cid", cid)).nextOmap().get("ri.sys.ObjClass"));
		SystemMessage gr = sync("GR", "query", Map.of("ri.sys.Title", "Report one"));
		// GR replies with the GAT bytes and then the body.
		assertEquals(cid, GuruAttributesIndexer.convertGatToMap(gr.nextBytes()).get("Cid"));
		assertEquals("first body", GuruUtilities.asString(gr.nextBytes()));

		assertEquals("object not found", read(tester, Map.of("ri.sys.Title", "no such thing")));
		assertTrue(sync("KA", "query", Map.of("ri.sys.Title", "no such thing")).isError());

		byte[] body = GuruUtilities.asBytes("gat body");
		SystemMessage gs = command("GS", null);
		// A GAT made in the test is saved through GS together with its body.
		gs.add(GuruAttributesCreator.createGatBytes(new HashMap<>(Map.of("ri.sys.Title", "As saved")), new HashMap<>(), body));
		gs.add(body);
		SmOmap accepted = sync(tester, gs).nextOmap();
		assertEquals("OK", accepted.getName());
		assertEquals("save accepted", accepted.get("message"));
		assertEquals("gat body", read(tester, Map.of("ri.sys.Title", "As saved")));
	}

	@Test
	void saveFromASourceFileStampedInGmt() throws Exception {
		Path source = Files.createTempFile("source", ".txt");
		Files.writeString(source, "from a file");
		TimeZone zone = TimeZone.getDefault();
		// A zone nine hours from UTC makes an arrival time stamped in local time fall far outside
		// the five-minute check below.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
		try {
			assertFalse(sync(tester, command("OS", null, "attributes", Map.of("ri.sys.Title", "From file"), "srcPath",
					source.toString())).isError());
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("from a file", read(tester, Map.of("ri.sys.Title", "From file")));
		// The source file is gone after the save.
		assertFalse(Files.exists(source));
		LocalDateTime arrival = LocalDateTime.parse(rows("main", "ri.sys.Title", "From file", "arrivalTime").get(0));
		assertTrue(Math.abs(Duration.between(arrival, LocalDateTime.now(ZoneOffset.UTC)).toMinutes()) < 5, arrival.toString());
	}

	@Test
	void revisionsReplaceAndMoveToHistory() {
		String first = save(tester, Map.of("ri.sys.Title", "Rev"), "version 1").get("ri.sys.Cid");
		String second = save(tester, Map.of("ri.sys.Title", "Rev", "ri.sys.Cid", first, "ri.sys.RevisionOf", first),
				"version 2").get("ri.sys.Cid");
		assertTrue(second.compareTo(first) > 0);
		assertEquals("version 2", read(tester, Map.of("ri.sys.Title", "Rev")));
		// Without a sort, KT returns the current revision; sort=history returns the replaced one.
		assertEquals(List.of(second), list(sync("KT", "query", Map.of("ri.sys.Title", "Rev"), "keys", List.of("ri.sys.Cid"))));
		assertEquals(List.of(first), list(sync("KT", "query", Map.of("ri.sys.Title", "Rev"), "keys", List.of("ri.sys.Cid"),
				"sort", "history")));
		// GU with after=0 returns the newest revision, as an attribute omap followed by the body.
		SystemMessage gu = sync("GU", "query", Map.of("ri.sys.Title", "Rev"), "after", "0");
		assertEquals(second, gu.nextOmap().get("Cid"));
		assertEquals("version 2", GuruUtilities.asString(gu.nextBytes()));
		// The last 8 characters of the Cid are read as a base-36 number; asking for revisions
		// after that sequence finds none and gives an error.
		String sequence = Long.toString(GuruUtilities.convertBase36(GuruUtilities.asBytes(second.substring(8))));
		assertTrue(sync("GU", "query", Map.of("ri.sys.Title", "Rev"), "after", sequence).isError());

		// an older revision that arrives after the newer one goes to history
		HashMap<String, String> older = new HashMap<>(Map.of("ri.sys.Title", "Late"));
		byte[] olderGat = GuruAttributesCreator.createGatBytes(older, new HashMap<>(), GuruUtilities.asBytes("late 1"));
		String late = older.get("ri.sys.Cid");
		byte[] newerGat = GuruAttributesCreator.createGatBytes(new HashMap<>(Map.of("ri.sys.Title", "Late", "ri.sys.Cid", late,
				"ri.sys.RevisionOf", late)), new HashMap<>(), GuruUtilities.asBytes("late 2"));
		// and so does one that arrives after the newer revision that deleted it
		HashMap<String, String> kept = new HashMap<>(Map.of("ri.sys.Title", "Dropped"));
		byte[] keptGat = GuruAttributesCreator.createGatBytes(kept, new HashMap<>(), GuruUtilities.asBytes("dropped 1"));
		String dropped = kept.get("ri.sys.Cid");
		byte[] dropGat = GuruAttributesCreator.createGatBytes(new HashMap<>(Map.of("ri.sys.Title", "Dropped", "ri.sys.Cid", dropped,
				"ri.sys.RevisionOf", dropped, "ri.sys.Obsoleted", "true")), new HashMap<>(), GuruUtilities.asBytes("dropped 2"));
		// Each newer or deleting revision reaches the guru before the revision it replaces.
		for (byte[][] gatBody : List.of(new byte[][] { newerGat, GuruUtilities.asBytes("late 2") },
				new byte[][] { olderGat, GuruUtilities.asBytes("late 1") },
				new byte[][] { dropGat, GuruUtilities.asBytes("dropped 2") },
				new byte[][] { keptGat, GuruUtilities.asBytes("dropped 1") })) {
			SystemMessage gs = command("GS", null);
			gs.add(gatBody[0]);
			gs.add(gatBody[1]);
			sync(tester, gs);
		}
		assertEquals("late 2", read(tester, Map.of("ri.sys.Title", "Late")));
		assertEquals(List.of(late), list(sync("KT", "query", Map.of("ri.sys.Title", "Late"), "keys", List.of("ri.sys.Cid"),
				"sort", "history")));
		assertEquals("object not found", read(tester, Map.of("ri.sys.Title", "Dropped")));
	}

	@Test
	void asyncSaveRepliesOnceWithItsAttributes() throws Exception {
		SystemMessage os = command("OS", "os1", "attributes", Map.of("ri.sys.Title", "Async"), "replyTo", "tester",
				"replyEvent", "saved", "replySelector", "sel", "replyCookie", List.of("c1"));
		os.add(GuruUtilities.asBytes("async body"));
		tester.sendSmToCell(os);
		java.util.function.Predicate<SystemMessage> reply = sm -> sm.getApi().equals("action") && "os1".equals(sm.getMessageId());
		SmOmap saved = tester.next(reply, "async OS").nextOmap();
		// The async reply reports its attributes under Title, not under ri.sys.Title.
		assertEquals("Async", ((SmOmap) saved.get("attributes")).get("Title"));
		// No second reply with the same message ID arrives within two seconds.
		assertNull(tester.poll(reply, 2000));
	}

	@Test
	void keyQueriesAndLocalKeys() throws Exception {
		String cid = save(tester, Map.of("ri.sys.Title", "KA", "ri.sys.ObjClass", "Note", "ri.user.Color", "red"), "a").get("ri.sys.Cid");
		save(tester, Map.of("ri.sys.Title", "KB", "ri.sys.ObjClass", "Note", "ri.user.Color", "blue"), "b");
		SystemMessage kv = sync("KV", "query", Map.of("ri.sys.ObjClass", "Note"), "keys", List.of("ri.sys.Title", "ri.user.Color"));
		List<String> titles = list(kv);
		List<String> colors = list(kv);
		assertEquals(Set.of("KA", "KB"), new HashSet<>(titles));
		// KV returns one list per key in the same entity order, so a title and its color share an
		// index.
		assertEquals(titles.indexOf("KA"), colors.indexOf("red"));
		assertTrue(list(sync("KQ", "query", Map.of("ri.sys.Title", "KA"))).contains("ri.user.Color"));
		assertEquals(Set.of("red", "blue"),
				new HashSet<>(list(sync("KR", "query", Map.of("ri.sys.ObjClass", "Note"), "keys", List.of("ri.user.Color")))));

		Map<String, String> ka = Map.of("ri.sys.Title", "KA");
		// more new local rows than a save has rows
		HashMap<String, String> locals = new HashMap<>(Map.of("local.tag", "x"));
		// With local.tag, that makes 41 local keys for one KS request.
		for (int i = 0; i < 40; i++)
			locals.put("local.k" + i, "v");
		// KS and KD are sent async, so the checks below wait until a KV query shows their effect.
		tester.sendSmToCell(command("KS", "1", "query", Map.of("ri.sys.Cid", cid), "attributes", locals));
		Cell.await(() -> list(sync("KV", "query", ka, "keys", List.of("local.tag"))).equals(List.of("x")), "the local key");
		// the new rows took no number that the next save's rows take
		save(tester, Map.of("ri.sys.Title", "After KS"), "after KS");
		assertEquals("after KS", read(tester, Map.of("ri.sys.Title", "After KS")));
		// a key shorter than "local" is skipped, not an end of the request
		tester.sendSmToCell(command("KS", "4", "query", Map.of("ri.sys.Cid", cid), "attributes", Map.of("local.tag", "y", "hue", "z")));
		Cell.await(() -> list(sync("KV", "query", ka, "keys", List.of("local.tag"))).equals(List.of("y")), "the local key set again");
		// The shorter key tag is skipped, and local.tag is still removed.
		tester.sendSmToCell(command("KD", "2", "query", Map.of("ri.sys.Cid", cid), "keys", List.of("tag", "local.tag")));
		// A key the entity no longer has comes back from KV as an empty string.
		Cell.await(() -> list(sync("KV", "query", ka, "keys", List.of("local.tag"))).equals(List.of("")), "the key removed");

		// The reply fields make the guru answer with an action message to tester named colors,
		// carrying the selector and a values array.
		tester.sendSmToCell(command("KV", "3", "query", ka, "keys", List.of("ri.user.Color"), "replyTo", "tester",
				"replyEvent", "colors", "replySelector", "sel", "replyCookie", List.of("c1")));
		SmOmap reply = tester.next(sm -> sm.getApi().equals("action") && "3".equals(sm.getMessageId()), "async KV").nextOmap();
		assertEquals("colors", reply.getName());
		assertEquals("sel", reply.get("selector"));
		assertEquals(List.of("red"), ((SmArray) reply.get("values")).toList());
		// In the omap's text form, the array appears after ~.
		assertTrue(reply.toString().endsWith("+values=~red"), reply.toString());
	}

	@Test
	void deleteAndRemove() throws Exception {
		// An OD that matches no object gives an error whose message is "object not found".
		SystemMessage noCid = sync("OD", "query", Map.of("ri.sys.Title", "x"));
		assertTrue(noCid.isError());
		assertEquals("object not found", noCid.nextOmap().get("message"));

		String doomed = save(tester, Map.of("ri.sys.Title", "Doomed"), "doomed").get("ri.sys.Cid");
		assertEquals("OK", sync("OD", "query", Map.of("ri.sys.Cid", doomed)).nextOmap().getName());
		assertEquals("object not found", read(tester, Map.of("ri.sys.Title", "Doomed")));
		// The deleted object's attributes are found in the deletes table with Obsoleted=true.
		assertEquals(List.of("true"), rows("deletes", "Title", "Doomed", "Obsoleted"));

		String gone = save(tester, Map.of("ri.sys.Title", "Gone"), "gone body").get("ri.sys.Cid");
		save(tester, Map.of("ri.sys.Title", "Gone", "ri.sys.Cid", gone, "ri.sys.RevisionOf", gone), "gone body 2");
		// OX removes every revision: both body files and the object's history rows.
		tester.sendSmToCell(command("OX", "1", "query", Map.of("ri.sys.Cid", gone)));
		Cell.await(() -> !repoFile("gone body").exists() && !repoFile("gone body 2").exists(), "the files removed");
		assertEquals(List.of(), rows("history", "Title", "Gone", "Cid"));
		assertEquals("object not found", read(tester, Map.of("ri.sys.Title", "Gone")));

		String target = save(tester, Map.of("ri.sys.Title", "Target"), "target 1").get("ri.sys.Cid");
		String target2 = save(tester, Map.of("ri.sys.Title", "Target", "ri.sys.Cid", target, "ri.sys.RevisionOf", target),
				"target 2").get("ri.sys.Cid");
		// TR on the newest revision removes only that revision's body file, leaving the first
		// revision's file and history row.
		tester.sendSmToCell(command("TR", "2", "query", Map.of("ri.sys.Cid", target2)));
		Cell.await(() -> !repoFile("target 2").exists(), "the targeted file removed");
		assertTrue(repoFile("target 1").exists());
		assertEquals(List.of(target), rows("history", "Title", "Target", "Cid"));
		assertEquals("object not found", read(tester, Map.of("ri.sys.Title", "Target")));
	}

	/** Values of the key for the entities of the table whose name has the value. */
	static List<String> rows(String table, String name, String value, String key) throws Exception {
		// Joins the table with itself on entityID: n0 picks the entities whose name has the given
		// value, and n1 gives those entities' values for the key.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + map.get("home") + "/guru/guruKeys.sqlite")) {
			return values(db, "SELECT n1.value FROM " + table + " n0, " + table + " n1 WHERE n0.entityID = n1.entityID"
					+ " AND n0.name = '" + name + "' AND n0.value = '" + value + "' AND n1.name = '" + key + "'");
		}
	}

	static List<String> values(Connection db, String sql) throws Exception {
		ArrayList<String> rtn = new ArrayList<>();
		// Collects the first column of each row; an empty result gives an empty list.
		ResultSet rs = db.createStatement().executeQuery(sql);
		while (rs.next())
			rtn.add(rs.getString(1));
		return rtn;
	}

	@Test
	void keySavedAndRecovered() throws Exception {
		File keyFile = new File(map.get("home"), "gurukey.dat");
		String key = Files.readString(keyFile.toPath());
		// saveKey stores the cell's key in the guru as a RiKey object under the passphrase, which
		// the wait below looks for.
		tester.sendSmToCell(command("AD", "1", "action", "saveKey", "passPhrase", "open sesame", "title", "my key"));
		Cell.await(() -> !list(sync("KV", "query", Map.of("ri.sys.ObjClass", "RiKey"), "keys", List.of("ri.sys.Name"))).isEmpty(),
				"the key object");
		// The key file is overwritten so that recoverKey must rebuild it from the saved object.
		Files.writeString(keyFile.toPath(), "lost");
		tester.sendSmToCell(command("AD", "2", "action", "recoverKey", "passPhrase", "open sesame"));
		Cell.await(() -> {
			try {
				return Files.readString(keyFile.toPath()).contains("serialNumber=" + map.get("brokerId"));
			} catch (Exception e) {
				return false;
			}
		}, "the key file rewritten");
		// The private key parsed from the rewritten file must equal the one parsed from the
		// original contents.
		assertEquals(new NodeIdentifier(map).privateKeyInt, privateKey(key));
	}

	private static java.math.BigInteger privateKey(String keyFile) throws Exception {
		// The text is written into a new home, so NodeIdentifier parses it without touching the
		// shared cell's key file.
		Path other = Files.createTempDirectory("key");
		Files.writeString(other.resolve("gurukey.dat"), keyFile);
		HashMap<String, String> args = new HashMap<>();
		args.put("home", other.toString());
		return new NodeIdentifier(args).privateKeyInt;
	}

	@Test
	void bootIndexerIndexesTheRepository() throws Exception {
		String first = save(tester, Map.of("ri.sys.Title", "Indexed"), "indexed 1").get("ri.sys.Cid");
		String second = save(tester, Map.of("ri.sys.Title", "Indexed", "ri.sys.Cid", first, "ri.sys.RevisionOf", first),
				"indexed 2").get("ri.sys.Cid");
		String erased = save(tester, Map.of("ri.sys.Title", "Erased"), "erased").get("ri.sys.Cid");
		sync("OD", "query", Map.of("ri.sys.Cid", erased));
		Path db = Files.createTempDirectory("index");
		// The arguments are the folder for the new index and the guru's repository folder, which
		// the boot indexer reads to rebuild the index.
		GuruBootIndexer.main(new String[] { db.toString(), map.get("home") + "/guru/repo" });
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db + "/guruKeys.sqlite")) {
			// The LIKE filter keeps only Cids that begin with this cell's broker ID; the current
			// revision must be in main and the replaced one in history.
			assertEquals(List.of(second), values(c, "SELECT value FROM main WHERE name = 'Cid' AND value LIKE '" + map.get("brokerId") + "%' "
					+ "AND entityID IN (SELECT entityID FROM main WHERE name = 'ri.sys.Title' AND value = 'Indexed')"));
			assertEquals(List.of(first), values(c, "SELECT value FROM history WHERE name = 'Cid' "
					+ "AND entityID IN (SELECT entityID FROM history WHERE name = 'ri.sys.Title' AND value = 'Indexed')"));
			// a deleted object stays out of main, as in the guru's own index
			assertEquals(List.of(), values(c, "SELECT value FROM main WHERE name = 'Title' AND value = 'Erased'"));
			assertEquals(List.of(erased), values(c, "SELECT value FROM history WHERE name = 'Cid' "
					+ "AND entityID IN (SELECT entityID FROM history WHERE name = 'Title' AND value = 'Erased')"));
		}
	}
}
