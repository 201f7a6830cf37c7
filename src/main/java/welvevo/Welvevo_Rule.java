/*
 * Parses a rule from an entry list. The first entry is its name, and "scope" in any case marks it
 * as a scope rule. The second entry names its associated tuple, and the rest are fields kept with
 * their prefixes. The field tests check a field's first character: '?' for find, '#' or '?' for
 * replace, and '!' for negate.
 */
package welvevo;

import java.util.ArrayList;

public class Welvevo_Rule extends Welvevo_{
	private ArrayList<String> _fields = new ArrayList<String>();
	private String _assocTupleName = null;
	private Welvevo_Tuple _assocTuple = null;
	private boolean _isScope = false;

	public Welvevo_Rule (ArrayList<String> msg) throws WelvevoParseException
	{
		super ("rule");
		String entries[] = Welvevo_.initialParse (type(),msg);
		int len = (entries == null)? 0 : entries.length;
		// Needs at least a name and a tuple name; for example, [r, t, ?a, #b] gives two fields.
		if (len < 2)
			throw (new WelvevoParseException ("Insufficient parameters for a "+type()+" [" + msg + "]."));

		int ndx = 0;
		_name = entries[ndx++];
		if (_name != null && _name.equalsIgnoreCase("scope"))
			_isScope = true;
		_assocTupleName = entries[ndx++];
		for (; ndx < len;ndx++) {
			_fields.add (entries[ndx]);
		}
	}
	
	public int fieldCnt() {
		return (_fields.size());
	}

	/**
	 * Returns null for an out-of-range index rather than throwing, unlike the field tests below.
	 */
	public String field (int which) {
		try {
			return (_fields.get(which));
		} catch (Exception e) {
			return (null);
		}
	}

	public String fieldCleaned (int which) {
		try {
			return (Welvevo_.cleanPrefix (_fields.get(which)));
		} catch (Exception e) {
			return (null);
		}
	}

	public String assocTupleName () {
		return (_assocTupleName);
	}

	public Welvevo_Tuple assocTuple ()
	{
		// Resolved from the global tuples on first use and cached; a null result is looked up
		// again on the next call.
		if (_assocTuple == null)
			_assocTuple = Welvevo_Tuple.getGlobalTuple (_assocTupleName);
		return (_assocTuple);
	}
	
	public boolean isFindField (int which) throws WelvevoParseException
	{
		try {
			// An out-of-range index surfaces as a parse exception naming this rule.
			String s = _fields.get (which);
			if (s == null)
				return (false);
			return (s.startsWith("?"));
		} catch (Exception e) {
			throw (new WelvevoParseException ("WARNING Welvevo_Rule.isFindField called on '"+this.toString()+"' for out-of-range value of "+which));
		}
	}

	/**
	 * If the value starts with '?' then it is also a 'find field'
	 */
	public boolean isReplaceField (int which) throws WelvevoParseException
	{
		try {
			String s = _fields.get (which);
			if (s == null)
				return (false);

			if (s.startsWith("#")	|| s.startsWith("?"))
				return (true);
			else
				return (false);
		} catch (Exception e) {
			throw (new WelvevoParseException ("WARNING Welvevo_Rule.isReplaceField called on '"+this.toString()+"' for out-of-range value of "+which));
		}
	}

	public boolean isNegateField (int which) throws WelvevoParseException
	{
		try {
			String s = _fields.get (which);
			if (s == null)
				return (false);
			return (s.startsWith("!"));
		} catch (Exception e) {
			throw (new WelvevoParseException ("WARNING Welvevo_Rule.isNegateField called on '"+this.toString()+"' for out-of-range value of "+which));
		}
	}

	public boolean isScope() {
		return _isScope;
	}
	
	@Override
	public String getWelvevo(boolean ascii) {
		return null;
	}

}
