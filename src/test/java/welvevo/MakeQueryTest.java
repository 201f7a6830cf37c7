/*
 * Builds MakeQuery objects from "key=~field~…" entries, compiles them to SQL and runs that SQL on
 * an in-memory SQLite table laid out by GuruAttributesIndexer. The tests check both the generated
 * text and the rows it returns. The BeforeEach method gives every test a fresh table of three
 * entities, and run binds the query's values in order. Because of that binding, constants in rules
 * reach SQLite as parameters. Entries may come in any order: find, rule, function and tuple lines
 * are mixed freely across the tests.
 */
package welvevo;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pelvono.guru.GuruAttributesIndexer;

/**
 * The query shapes the guru builds, compiled by MakeQuery and run on a table laid out as the
 * guru's.
 */
class MakeQueryTest {
	/**
	 * The table name followed by its four columns. After its set and table names, each rule
	 * supplies one field per column in this order: entity, index, name, value.
	 */
	private static final String TUPLE = "tuple=~main~main.entityID~main.indexID~main.name~main.value";
	private Connection db;

	@BeforeEach
	void table() throws Exception {
		// Each ":memory:" connection opens its own empty database, so no rows carry over between
		// tests.
		db = DriverManager.getConnection("jdbc:sqlite::memory:");
		GuruAttributesIndexer.createTable(db, "main");
		// entity 1 and 2 are revisions of one report, 3 another object without a Color key
		row(1, 10, "attrPath", "/a1"); row(1, 0, "objPath", "/o1"); row(1, 0, "ri.sys.Title", "Report");
		row(1, 0, "Color", "red"); row(1, 0, "Size", "5");
		row(2, 20, "attrPath", "/a2"); row(2, 0, "objPath", "/o2"); row(2, 0, "ri.sys.Title", "Report");
		row(2, 0, "Color", "blue"); row(2, 0, "Size", "12");
		row(3, 30, "attrPath", "/a3"); row(3, 0, "objPath", "/o3"); row(3, 0, "ri.sys.Title", "O'Brien");
		row(3, 0, "Size", "7");
	}

	private void row(int eid, int index, String name, String value) throws Exception {
		PreparedStatement ps = GuruAttributesIndexer.getInsertStatement(db, "main");
		ps.setNull(1, java.sql.Types.INTEGER);
		ps.setLong(2, eid);
		ps.setLong(3, index);
		ps.setString(4, name);
		ps.setString(5, value);
		ps.setString(6, "info");
		ps.execute();
	}

	private static MakeQuery query(String... entries) throws WelvevoParseException {
		MakeQuery q = new MakeQuery();
		for (String e : entries)
			q.addNonRiri(e);
		return q;
	}

	/** Runs the query as GuruKeysDatabase does, binding its values, and returns its rows. */
	private List<List<String>> run(MakeQuery q) throws Exception {
		PreparedStatement ps = db.prepareStatement(q.toSql());
		// JDBC parameters are 1-based, so value i binds to parameter i + 1.
		for (int i = 0; i < q.values().size(); i++)
			ps.setString(i + 1, q.values().get(i));
		ResultSet rs = ps.executeQuery();
		List<List<String>> rows = new ArrayList<>();
		while (rs.next()) {
			List<String> row = new ArrayList<>();
			// SQL NULL comes back as a Java null, which the nullable cases expect.
			for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
				row.add(rs.getString(c));
			rows.add(row);
		}
		return rows;
	}

	/**
	 * All rules share ?eId, so they join on entityID. The query selects the attrPath and objPath
	 * values and the index of each matching entity, newest index first.
	 */
	private static MakeQuery objectQuery(String rule) throws WelvevoParseException {
		return query("find=~x~?attrPath~?objPath~?index", TUPLE, "range=last", "function=~x~sort~DESC~index",
				"rule=~set1~main~?eId:I~?index~attrPath~?attrPath",
				"rule=~set1~main~?eId:I~_~objPath~?objPath", rule);
	}

	@Test
	void guruQueryShapes() throws Exception {
		MakeQuery object = objectQuery("rule=~set1~main~?eId:I~_~ri.sys.Title~Report");
		// Each rule gets the next alias. Its constants become '?' markers in the order they
		// appear, which matches values(), and '_' adds no condition.
		assertEquals("SELECT n0.value, n1.value, n0.indexID FROM main n0, main n1, main n2 WHERE n0.name = ? "
				+ "AND n1.entityID = n0.entityID AND n1.name = ? AND n2.entityID = n0.entityID "
				+ "AND n2.name = ? AND n2.value = ? ORDER BY n0.indexID DESC", object.toSql());
		assertEquals(List.of("attrPath", "objPath", "ri.sys.Title", "Report"), object.values());
		// Entities 1 and 2 are titled Report, DESC puts index 20 before 10, and entity 3 is left
		// out.
		assertEquals(List.of(List.of("/a2", "/o2", "20"), List.of("/a1", "/o1", "10")), run(object));

		MakeQuery range = query("find=~x~?values", "rule=~set1~main~?eId:I~_~Color~?values", TUPLE,
				"function=~x1~sort~ASC~values", "function=~x2~distinct", "rule=~set1~main~?eId:I~_~ri.sys.Title~Report");
		assertEquals(List.of(List.of("blue"), List.of("red")), run(range));

		// A variable in the name field selects key names. For entity 3 the ascending sort puts
		// Size after ri.sys.Title, so it ignores case.
		MakeQuery names = query("find=~x~?values", "rule=~set1~main~?eId:I~_~?values~_", TUPLE,
				"function=~x1~sort~ASC~values", "function=~x2~distinct", "rule=~set1~main~?eId:I~_~ri.sys.Title~O'Brien");
		assertEquals(List.of(List.of("attrPath"), List.of("objPath"), List.of("ri.sys.Title"), List.of("Size")), run(names));

		MakeQuery tuples = query("find=~x~var0~var1", "function=~x~nullable~var0~var1", TUPLE,
				"rule=~set1~main~?eId:I~_~Size~_", "rule=~set1~main~?eId:I~_~Color~?var0",
				"rule=~set1~main~?eId:I~_~Size~?var1", "function=~x~sort~ASC~var1");
		// Making var0 nullable turns the Color rule into a LEFT JOIN, so entity 3 appears with a
		// null colour.
		assertTrue(tuples.toSql().contains("LEFT JOIN main n1 ON"));
		// The values are sorted as text, so "12" comes before "5" and "7".
		assertEquals(List.of(List.of("blue", "12"), List.of("red", "5"), java.util.Arrays.asList(null, "7")), run(tuples));
	}

	@Test
	void ruleBranches() throws Exception {
		// negation
		assertEquals(List.of(List.of("/a3", "/o3", "30")), run(objectQuery("rule=~set1~main~?eId:I~_~ri.sys.Title~!Report")));
		// comparison and list on a variable
		MakeQuery sizes = query("find=~x~?size", TUPLE, "rule=~set1~main~?eId:I~_~Size~?size",
				"function=~x~>~size~6", "function=~x~list~size~5~7~12", "function=~x~sort~ASC~size");
		// The sizes are compared as text, so "12" fails > 6 because '1' sorts before '6'. Only "7"
		// passes both the comparison and the list.
		assertEquals(List.of(List.of("7")), run(sizes));
		// a wildcard value matches every value of the key, joined join style
		MakeQuery any = objectQuery("rule=~set1~main~?eId:I~_~Color~_");
		any.useJoinStyle(1);
		// Style 1 writes explicit JOIN … ON; entities 1 and 2 have a Color, giving two rows.
		assertTrue(any.toSql().contains("JOIN main n1 ON"));
		assertEquals(2, run(any).size());
		// a constant holding a quote is a value, not SQL
		assertEquals(List.of(List.of("/a3", "/o3", "30")), run(objectQuery("rule=~set1~main~?eId:I~_~ri.sys.Title~O'Brien")));
		// a rule whose field count differs from the tuple's
		WelvevoParseException e = assertThrows(WelvevoParseException.class,
				() -> objectQuery("rule=~set1~main~?eId:I~ri.sys.Title~Report").toSql());
		assertTrue(e.getMessage().contains("Mismatched number of fields"));
	}

	@Test
	void findSelectsEachNamedVariable() throws Exception {
		// a variable whose rule field carries a type mark
		assertEquals(List.of(List.of("1", "Report")), run(query("find=~x~?eId~?title", TUPLE,
				"rule=~r~main~?eId:I~_~ri.sys.Title~?title", "rule=~r~main~?eId:I~_~Color~red")));
		// a variable bound with '#' in one rule and named with '?' in a later one
		assertEquals(List.of(List.of("1", "Report")), run(query("find=~x~?eId~?title", TUPLE,
				"rule=~r~main~#eId~_~Color~red", "rule=~r~main~?eId~_~ri.sys.Title~?title")));
		// sorted by a variable whose rule field carries a type mark
		assertEquals(List.of(List.of("3"), List.of("2"), List.of("1")), run(query("find=~x~?eId", TUPLE,
				"rule=~r~main~?eId:I~_~Size~_", "function=~x~sort~DESC~eId")));
		// a copy of a find selects what the find selects
		MakeQuery copied = query(TUPLE, "rule=~r~main~?eId:I~_~Color~?color", "function=~x~sort~ASC~color");
		// The copied find replaces the missing find entry.
		copied.setFind(new Welvevo_Find((Welvevo_Find) MakeQuery.parse("find", new ArrayList<>(List.of("x", "?color")))));
		assertEquals(List.of(List.of("blue"), List.of("red")), run(copied));
	}

	@Test
	void removedFunctionsAreNoLongerUsed() throws Exception {
		WelvevoFuncsList functions = new WelvevoFuncsList();
		Welvevo_Function distinct = Welvevo_Function.factory(new ArrayList<>(List.of("x", "distinct")));
		functions.add(distinct);
		// Removal matches the same function object, after which no function of that name remains.
		functions.removeAll(new ArrayList<>(List.of(distinct)));
		assertFalse(functions.hasFunction("distinct"));
		assertTrue(functions.getFunctions().isEmpty());
	}

	@Test
	void operatorsInAnyCase() throws Exception {
		// Distinct folds the two Report titles into one, and DESC puts "Report" before "O'Brien".
		assertEquals(List.of(List.of("Report"), List.of("O'Brien")), run(query("find=~x~?title", TUPLE,
				"rule=~r~main~?eId:I~_~ri.sys.Title~?title", "function=~x~Distinct", "function=~x~Sort~DESC~title")));
		// SQLite sorts NULL first in ascending order, so entity 3's missing colour leads.
		assertEquals(List.of(java.util.Arrays.asList((String) null), List.of("blue"), List.of("red")), run(query("find=~x~var0",
				"function=~x~NULLABLE~var0", TUPLE, "rule=~r~main~?eId:I~_~Size~_", "rule=~r~main~?eId:I~_~Color~?var0",
				"function=~x~sort~ASC~var0")));
	}
}
