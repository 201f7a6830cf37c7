package pelvono.cff;

/**
 * The text after the ':' of an item line, e.g. "ACTIONS,handler=RtAppLoader": the item name
 * followed by comma separated key=value attributes.
 */
public class CffItemHeader {
	private String _name = null;
	private KeyValMap _attributes = null;

	public static CffItemHeader makeFrom(String s) {
		if (s == null)
			return null;
		CffItemHeader rtn = new CffItemHeader();
		String[] sa = CffReader.toArray(s, ',');
		if (sa.length > 0)
			rtn._name = sa[0];
		rtn._attributes = new KeyValMap(sa, 1);
		return rtn;
	}

	public String getName() {
		return _name;
	}

	public KeyValMap getAttributes() {
		return _attributes;
	}
}
