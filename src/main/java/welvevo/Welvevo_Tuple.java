/*
 * Parses a tuple entry into its column fields and registers it by name in a map shared across
 * threads, where getGlobalTuple finds it. A later tuple with the same name replaces the earlier
 * one.
 */
package welvevo;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The columns that the fields of a rule line up with, written as [name, table.column, ...].
 */
public class Welvevo_Tuple extends Welvevo_ {
	private static ConcurrentHashMap<String,Welvevo_Tuple> _globalTuples = new ConcurrentHashMap<String,Welvevo_Tuple>();
	private ArrayList<Field> _fields = new ArrayList<Field>();

	/**
	 * One table.column entry of a tuple.
	 */
	public static class Field {
		private String _column;

		Field (String tableColumn) {
			// Keeps the text after the first '.', so "people.age" gives "age". With no '.',
			// indexOf is -1 and the whole entry is kept.
			_column = tableColumn.substring(tableColumn.indexOf('.') + 1);
		}

		public String columnName () {
			return _column;
		}
	}

	public Welvevo_Tuple (ArrayList<String> msg) throws WelvevoParseException
	{
		super ("tuple");
		String entries[] = initialParse (type(),msg);
		int len = (entries == null)? 0 : entries.length;
		if (len < 2)
			throw (new WelvevoParseException ("Insufficient parameters for a "+type()+" [" + msg + "]."));

		_name = entries[0];
		for (int ndx = 1; ndx < len; ndx++)
			_fields.add (new Field (entries[ndx]));
		// Registration happens only after the fields are parsed, so a short entry throws before it
		// is stored.
		_globalTuples.put (_name, this);
	}

	public static Welvevo_Tuple getGlobalTuple (String name) {
		return _globalTuples.get (name);
	}

	public int fieldCnt () {
		return _fields.size();
	}

	public Field field (int which) {
		return _fields.get (which);
	}

	@Override
	public String toString () {
		StringBuffer sb = new StringBuffer (super.toString());
		for (Field f : _fields)
			sb.append('~').append(f.columnName());
		return (sb.toString());
	}

	@Override
	public String getWelvevo (boolean ascii) {
		return null;
	}
}
