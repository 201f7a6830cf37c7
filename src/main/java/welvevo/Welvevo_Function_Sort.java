package welvevo;

import java.util.ArrayList;
import java.util.List;

public class Welvevo_Function_Sort extends Welvevo_Function {
	private String _sortDirection = null;
	
	public static Welvevo_Function_Sort factory (ArrayList<String> msg) throws WelvevoParseException
	{
		String type = "function";

		String entries[] = Welvevo_.initialParse (type,msg);
		int len = (entries == null)? 0 : entries.length;
		if (len < 2)
			throw (new WelvevoParseException ("Insufficient parameters for a "+type+" [" + msg + "]."));

		int ndx = 0;
		String name = entries[ndx++];
		String operator = entries[ndx++].toLowerCase();
		return new Welvevo_Function_Sort (name,operator,entries,ndx);
	}
	
	protected  Welvevo_Function_Sort (String name, String operator, String args[], int ndx) {
		super ("function");
		_name = name;
		_operator = operator;
		appendFrom (args, ndx);
	}

	public  Welvevo_Function_Sort (Welvevo_Function_Sort item) {
		super (item);
		appendFrom (item);
	}
		
	public void appendFrom (String entries[], int ndx) {
		int len = (entries == null)? 0 : entries.length;
		
		String s = (ndx < len) ? entries[ndx] : null;
		
		//	If the first operand is one of the special values of ASC or DESC, save it, then start reading all values 
		//	after it
		if (s != null && (s.equalsIgnoreCase("ASC") || s.equalsIgnoreCase("DESC"))) {
			_sortDirection = s;
			ndx++;
		}

		//	Any/all additional values are operands
		for (; ndx < len; ndx++) {
			addOperand(entries[ndx],true);
		}
	}

	public void appendFrom (Welvevo_Function_Sort item) {
		if (item == null)
			return;
		
		super.appendFrom(item);
		
		if (item._sortDirection != null)
			_sortDirection = item._sortDirection;
	}
	
	public String sortDir() {
		return _sortDirection;
	}
	
	//	Return the 'query name' for a given 'rule name' NOTE: BUG NOTE: This assumes that the table names are given
	//	'n0', 'n1', ... 'nm' based on their "appearance" within the list of rules.
	private String getQueryNameFor (String sortName, Welvevo_Tuple tuple, List<Welvevo_Rule>rules) {
		if (sortName == null)
			return (null);
		
		sortName = cleanPrefix(sortName);
		
		int ruleCnt = (rules == null)? 0 : rules.size();
		for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++) {
			Welvevo_Rule rule = rules.get(ruleNdx);
			
			int fldCnt = (rule==null) ? 0 : rule.fieldCnt();
			for (int fldNdx = 0; fldNdx < fldCnt; fldNdx++) {
				String ruleValue = BuildSql.varName(rule.field(fldNdx));
				if (ruleValue != null && ruleValue.equals(sortName)) {
					/**
					 * Set the 'table name' based off the ndx of where we found it within the list of ruleObjs array
					 */
					String nm;
					try {
						nm = tuple.field(fldNdx).columnName(); // NOTE: columnname() assumes that specific name within
																// list of tuples
					} catch (Exception e) {
						nm = "(null)";
					}

					/**
					 * Return final string in the form of "nm.val"
					 */
					return "n"+ruleNdx+"."+nm;
				}
			}
		}
		
		return (null);
	}
	
	public String toSql (Welvevo_Tuple tuple, List<Welvevo_Rule>rules) throws WelvevoParseException {
		StringBuffer sb = null;
		
		int cnt = operandCnt();
		boolean didFirst = false;

		for (int i = 0; i < cnt; i++) {
			String queryName = getQueryNameFor (operand(i),tuple,rules);
			
			if (queryName != null) {
				if (sb == null)
					sb = new StringBuffer ("ORDER BY ");

				if (!didFirst)
					didFirst = true;
				else
					sb.append(",");

				sb.append(queryName);
			}
			else if (tuple != null && rules != null)
				throw new WelvevoParseException ("Warning: no match for '"+operand(i)+"' in 'sort' "+
						"(TUPLE="+tuple+", RULES="+rules+")");
		}
		
		if (sb == null)
			return "";

		//	If there is some specific direction that was stated, append that here
		if (sortDir() != null)
			sb.append(' ').append(sortDir());
		
		return (sb.toString());
	}
	
}
