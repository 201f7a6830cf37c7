package welvevo;

import java.util.ArrayList;

/**
 * The base of every query entry (find, tuple, rule, function, sort): its type word and its name.
 */
public abstract class Welvevo_ {
	private String _type;
	protected String _name = null;

	public Welvevo_ (String type) {
		_type = type;
	}

	public Welvevo_ (Welvevo_ item) {
		_type = item._type;
		_name = item._name;
	}

	public String type () {
		return _type;
	}

	public String name () {
		return _name;
	}

	public abstract String getWelvevo (boolean ascii);

	@Override
	public String toString () {
		return _type + "=~" + _name;
	}

	/**
	 * The entries of msg as an array, a leading word equal to the type left out. Null gives null.
	 */
	public static String[] initialParse (String type, ArrayList<String> msg) {
		if (msg == null)
			return (null);
		int start = (msg.size() > 0 && type.equalsIgnoreCase(msg.get(0))) ? 1 : 0;
		return msg.subList(start, msg.size()).toArray(new String[0]);
	}

	/**
	 * Drops the leading '?', '#' or '!' that marks a field.
	 */
	public static String cleanPrefix (String s) {
		if (s != null && s.length() > 0 && "?#!".indexOf(s.charAt(0)) >= 0)
			return (s.substring(1));
		return (s);
	}
}
