/*
 * Reads boot-file text through CffReader in the launcher's order: an item header, then key/value
 * lines until the next header, then multi-line entries until the input ends. It also checks that
 * reads count only the characters actually read into the checksum, and how KeyValPair, KeyValMap
 * and OrderedMap take keys from text.
 */
package pelvono.cff;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * Reading a boot file the way the launcher does: item headers, INFO key/value lines and
 * ACTIONS entries.
 */
class BootFileTest {

	@Test
	void itemHeadersAndKeyValues() throws Exception {
		// "=odd" is a line with an empty key, and "async" starts an entry whose keys follow on
		// separate lines.
		String boot = ":INFO\r\ncellname=lab\r\nlogWindow\r\n=odd\r\n"
				+ ":ACTIONS,handler=RtAppLoader,mode=\"a,b\"\r\n"
				+ "sync,topic=admin/app/1,omap=app+className=pelvono.ConsolePortal+channel=console\r\n"
				+ "async\r\ntopic=admin/monitor/2\r\nomap=watch+channel=demo\r\n";
		CffReader cr = new CffReader(new ByteArrayInputStream(boot.getBytes()));

		CffItemHeader info = cr.getNextItemAndAttributes();
		assertEquals("INFO", info.getName());
		assertTrue(info.getAttributes().isEmpty());
		KeyValPair kvp = cr.getNextLineAsKeyValPair(false);
		assertEquals("cellname", kvp.getKey());
		assertEquals("lab", kvp.getVal());
		// logWindow has no '=', so the pair gets a null key and the whole line as its value.
		kvp = cr.getNextLineAsKeyValPair(true);
		assertNull(kvp.getKey());
		assertEquals("logWindow", kvp.getVal());
		kvp = cr.getNextLineAsKeyValPair(false);
		assertNull(kvp.getKey());
		// A line that starts with '=' also gets a null key, and the pair's text keeps the line as
		// it was written.
		assertEquals("=odd", kvp.toString());
		// Key/value reading returns null on reaching the next ':' item header, which is then left
		// for getNextItemAndAttributes.
		assertNull(cr.getNextLineAsKeyValPair(false));

		CffItemHeader actions = cr.getNextItemAndAttributes();
		assertEquals("ACTIONS", actions.getName());
		assertEquals("RtAppLoader", actions.getAttributes().getValFor("handler"));
		// The quoted attribute value keeps its comma rather than being split at it.
		assertEquals("a,b", actions.getAttributes().getValFor("mode"));
		HashMap<String, String> sync = cr.readMultiLineAsMap();
		// The first word of an entry comes back under the omapName key.
		assertEquals("sync", sync.get("omapName"));
		assertEquals("app+className=pelvono.ConsolePortal+channel=console", sync.get("omap"));
		HashMap<String, String> async = cr.readMultiLineAsMap();
		assertEquals("async", async.get("omapName"));
		assertEquals("admin/monitor/2", async.get("topic"));
		assertEquals("watch+channel=demo", async.get("omap"));
		// Returns null once the input is used up.
		assertNull(cr.readMultiLineAsMap());
		assertNull(CffItemHeader.makeFrom(null));
	}

	@Test
	void readsCountOnlyTheCharactersReadAndKeysKeepTheirForm() throws Exception {
		char[] buffer = "zzzzzzzzzz".toCharArray();
		CffReader whole = new CffReader(new java.io.StringReader("abc"));
		// Three characters are read into the ten-character buffer. The checksum is their sum, 97 +
		// 98 + 99 = 294.
		assertEquals(3, whole.read(buffer));
		assertEquals('a' + 'b' + 'c', whole.getChecksum());
		CffReader part = new CffReader(new java.io.StringReader("abc"));
		// Five characters are asked for at offset 5 but only three exist, and the checksum is
		// still 294, so only the characters read are counted.
		assertEquals(3, part.read(buffer, 5, 5));
		assertEquals('a' + 'b' + 'c', part.getChecksum());

		Object single = new CffReader(new java.io.StringReader("color=red\r\n")).getNextLineAsKeyVals(true);
		// Passing true makes the key come back upper-cased, color becoming COLOR.
		assertEquals("COLOR", ((KeyValPair) single).getKey());
		// Parsing starts at index 1 and trims the spaces around " a=1 ".
		assertEquals("1", new KeyValMap(new String[] { "x", " a=1 " }, 1, true).getValFor("a"));
		HashMap<String, Object> all = new HashMap<>();
		// The bare entry with no '=' does not keep a=1 out of the filled map.
		new OrderedMap(new String[] { "a=1", "bare" }, false).getAll(all);
		assertEquals("1", all.get("a"));
	}
}
