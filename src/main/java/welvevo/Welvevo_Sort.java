package welvevo;

import java.util.ArrayList;
import java.util.List;

/**
 * A special Welvevo pattern element of rType 'sort' that represents a sort-order directive
 * within a query operation (either rd(), in(), or rdGroup()). A Welvevo_Sort object contains
 * a sort direction ('ASC' or 'DESC') and the list of tuple-field names in the order they
 * are to be sorted (the sort-priority)
 * 
 * A Sort pattern is written in the tuple-pattern as: [Sort [ASC|DESC] [Field1 ...]]
 * (if no sort-directive is given, none is added to the query)
 * 
 */
public class Welvevo_Sort extends Welvevo_ {
	
	// the Sort direction, either 'ASC' or 'DESC', null is 'unspecified'
	private String _sortDirection = null;
	// the Sort field-names in the order they should be sorted, empty for none
	private ArrayList<String> _sortNames = new ArrayList<String>();
	
	/**
	 * Construct and return a new Sort pattern element.
	 * @param msg list [Sort x x x ...]
	 * @throws WelvevoParseException 
	 */
	public Welvevo_Sort(ArrayList<String> msg) throws WelvevoParseException {
		super("sort");
		appendFrom(msg);
	}
	
	/**
	 * copy and return an existing object
	 * @param item
	 */
	public Welvevo_Sort(Welvevo_Sort item) {
		super(item);
		// The new object starts with its own empty list, so later appends to the copy leave the
		// source's field list alone.
		appendFrom(item);
	}
	
	/**
	 * Add the fields in the specified list
	 * @param msg [Sort x x x ...]
	 * @throws WelvevoParseException 
	 */
	public void appendFrom(ArrayList<String> msg) throws WelvevoParseException {
		// Entries exclude the leading type word, so a bare [Sort] gives none and is rejected
		// below.
		String[] entries = initialParse(type(), msg);
		int len = (entries==null) ? 0 : entries.length;
		
		if(len < 1) throw new WelvevoParseException("Insufficient parameters for a "+type()+" ["+msg+"]. Ignored.");
		int ndx = 0;
		String s = entries[ndx];
		// The first entry counts as a direction only if it is ASC or DESC in any case, and it is
		// stored as written. [Sort a b] gives no direction and fields a, b.
		if(s.equalsIgnoreCase("ASC") || s.equalsIgnoreCase("DESC")) {
			// Each call overwrites an earlier direction, while field names accumulate and
			// duplicates are kept.
			_sortDirection = s;
			ndx++;
		}		
		for(; ndx<len; ndx++) {
			_sortNames.add(entries[ndx]);
		}		
	}
	
	/**
	 * Add the fields from the specified object (overrides local 'direction' if set)
	 * @param item some other Sort object
	 */
	public void appendFrom(Welvevo_Sort item) {
		if(item == null) return;
		if(item._sortDirection != null)
			_sortDirection = item._sortDirection;
		int len = (item._sortNames == null) ? 0 : item._sortNames.size();
		for(int i=0; i<len; i++) {
			_sortNames.add(item._sortNames.get(i));
		}
	}
	
	/**
	 * return the number of field entries in this order-by
	 */
	public int fieldCnt() { return _sortNames.size(); }
		
	/**
	 * @param which
	 * @return the 'which' field name (zero based)
	 */
	public String field(int which) { return _sortNames.get(which); }
	
	/**
	 * Return the sort direction, 'ASC' or 'DESC' or null
	 * @return the sort direction, 'ASC' or 'DESC' or null
	 */
	public String sortDir() { return _sortDirection; }
	
	
	/**
	 * Find the rule field matching the sort name and return its query column name
	 * in the form n{ruleIndex}.{columnName}.
	 * @return the query column name, or null if no rule field matches
	 */
	private String getQueryNameFor(String name, Welvevo_Tuple tuple, List<Welvevo_Rule> rules) {
		if(name == null) return(null);
		String sortName = cleanPrefix(name);
		int ruleCnt = (rules==null) ? 0 : rules.size();
		for(int ruleNdx=0; ruleNdx<ruleCnt; ruleNdx++) {
			Welvevo_Rule rule = rules.get(ruleNdx);
			int fldCnt = (rule == null) ? 0 : rule.fieldCnt();
			for(int fldNdx=0; fldNdx<fldCnt; fldNdx++) {
				String ruleValue = BuildSql.varName(rule.field(fldNdx));
				// The first rule field matching the cleaned name wins. Its position in the rule
				// indexes the tuple fields, so rules and tuple must line up field by field. A
				// match at field 1 of rule 2 whose column is price gives "n2.price".
				if(ruleValue.equals(sortName)) {
					String nm;
					// A null tuple or an out-of-range index gives the column text "(null)" instead
					// of an error.
					try { nm = tuple.field(fldNdx).columnName(); }
					catch(Exception e) { nm = "(null)"; }
					return("n"+ruleNdx+"."+nm);
				}
			}
		}
		return(null);
	}
	
	/**
	 * Return the sort-by as a legal sql query string (including the words
	 * ORDER BY), or an empty string if there is nothing to sort by.
	 * @param tuple
	 * @param rules
	 * @return the sort-by as a legal sql query string (including the words ORDER BY)
	 * @throws WelvevoParseException 
	 */
	public String toSql(Welvevo_Tuple tuple, List<Welvevo_Rule> rules) throws WelvevoParseException {
		StringBuffer sb = null;
		
		int cnt = fieldCnt();
		boolean didFirst = false;
		for(int i=0; i<cnt; i++) {
			String queryName = getQueryNameFor(field(i), tuple, rules);
			if(queryName != null) {
				if(sb == null) sb = new StringBuffer("ORDER BY ");
				if(!didFirst) didFirst = true;
				else sb.append(",");
				sb.append(queryName);
			}
			else if((tuple != null) && (rules != null))
				throw new WelvevoParseException("Warning: no match for '"+field(i)+"' in 'sort' (TUPLE=" + tuple + ", RULES=" + rules + ")"); 
		}
		if(sb == null) return("");
		// One direction is appended after the last column, as in "ORDER BY n0.a,n1.b DESC". In SQL
		// it then applies to n1.b only.
		if(sortDir() != null) sb.append(' ').append(sortDir());
		return(sb.toString());
		
	}
	
	
	/**
	 * Not implemented for sort elements; always returns null.
	 * @param withData
	 * @return null
	 */
	@Override
	public String getWelvevo(boolean withData) {
		// still need to write one of these
		return(null);
	}





}
