/*
 * Holds find criteria: a name, an ordered list of requested rule names, and a map from rule name
 * to a select expression filled in later through addSelectEntry. getSelectList turns each
 * requested name, or a two-operand arithmetic expression of names, into its select expression.
 * Names with no entry are skipped.
 */
package welvevo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Welvevo_Find extends Welvevo_ {
	private ArrayList<String> _ruleNames = new ArrayList<String>();
	private HashMap<String,String> _selectEntries = new HashMap<String,String>();
	
	public Welvevo_Find (ArrayList<String> msg) throws WelvevoParseException
	{
		super ("find");
		appendFrom (msg,0);
	}

	public Welvevo_Find (Welvevo_Find item) {
		super (item);
		appendFrom (item);
	}
	
	public void appendFrom (ArrayList<String> msg, int ndx) throws WelvevoParseException {
		String entries[] = initialParse (type(),msg);
		int len = (entries == null)? 0 : entries.length;
		if (len < 1)
			throw (new WelvevoParseException ("Insufficient parameters for a "+type()+" [" + msg + "]."));

		// The entry at ndx becomes the name; with ndx 0 and entries [f, a, b], the name is f and a
		// and b are the requested names.
		_name = entries[ndx++];			// anything _after_ this is one of the search strings...
		//	The rest are the real search names
		for (; ndx < len; ndx++) {
			appendArg (entries[ndx]);
		}
	}

	public void appendFrom (Welvevo_Find item) {
		if (item == null)
			return;

		// Rule names are appended with duplicates included, and select entries with the same key
		// are overwritten by the item's.
		int len = (item._ruleNames == null) ? 0 : item._ruleNames.size();
		for (int i = 0; i < len; i++)
			_ruleNames.add(item._ruleNames.get(i));
		
		if (item._selectEntries != null) {
			Iterator<String>iter = item._selectEntries.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				_selectEntries.put (key,item._selectEntries.get(key));
			}
		}
	}
		
	public void appendArg (String arg) {
		if (arg == null)
			return;

		arg = cleanPrefix(arg);
		_ruleNames.add (arg);
	}
	
	/**
	 * Clears only the select entries; the requested rule names remain.
	 */
	public void init () {
		_selectEntries.clear();
	}
	
	public void	addSelectEntry (String tableName, String colName, String ruleName, String funcName) {
		ruleName = cleanPrefix(ruleName);
		String entry;
		// For example, table n0 and column price give "n0.price", or "sum(n0.price)" when funcName
		// is sum.
		if (funcName != null)
			entry = funcName+"("+tableName+'.'+colName+")";
		else
			entry = tableName+'.'+colName;
		_selectEntries.put (ruleName, entry);
	}
	
	/**
	 * Returns the position of the first +, -, * or / in s, or -1 when there is none or s is null.
	 */
	private static int getOpIndexFor (String s) {
		int len = (s == null) ? 0 : s.length();
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '+' :
				case '-' :
				case '*' :
				case '/' :
					return (i);
			}
		}
		return (-1);
	}
	
	private String convertToSelectEntry (String s) {
		String resp=null;
		
		int p = getOpIndexFor (s);
		// Both sides must have select entries. For example, "a + b" with a mapped to n0.x and b to
		// n1.y gives "n0.x+n1.y"; otherwise the result is null.
		if (p >= 0) {
			int slen = s.length();
			String op1 = s.substring(0,p).trim();
			String func = s.substring(p,p+1);				// a single-char op
			String op2 = (p+1 < slen) ? s.substring(p+1).trim() : ""; 

			String entry1 = _selectEntries.get(op1), entry2 = _selectEntries.get(op2);
			if (entry1 != null && entry2 != null)
				resp = entry1 + func + entry2;
		} else {
			resp = _selectEntries.get (s);
		}
		return (resp);
	}

	public ArrayList<String> getSelectList() {
		ArrayList<String> list = new ArrayList<String>();
		
		for (String s : _ruleNames) {
			String tableColumn = convertToSelectEntry(s);
			if (tableColumn != null)
				list.add(tableColumn);
		}
		
		return (list);
	}
	
	public ArrayList<String> getRulenames () {
		return _ruleNames;
	}

	public boolean hasEntry (String name) {
		if (_ruleNames == null)
			return (false);
		return (_ruleNames.contains(name));
	}

	@Override
	public String getWelvevo(boolean ascii) {
		return null;
	}

}
