/*
 * Builds the select in one call of makeSqlString, which needs init with a find entry first and
 * refills values(), resultNames() and ruleNames() on each call. Rules are walked in order: a
 * variable binds to the column where it first appears, and each later appearance becomes an
 * equality condition. The first rule opens FROM, and each later one is added by comma, JOIN or
 * LEFT JOIN, with its conditions going to WHERE or to its ON clause. Functions then add
 * comparisons, DISTINCT, GROUP BY and the sort.
 */
package welvevo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Turns a tuple, its rules and functions into one SQL select. Rule i matches a row of the table
 * its second entry names, aliased n{i}, its fields lining up with the tuple's columns. Every
 * constant becomes a '?' parameter, its value kept in values() in the order of the '?'s.
 */
public class BuildSql {
	private Welvevo_Find _find = null;
	/**
	 * Zero joins later rules by comma and puts their conditions in WHERE; any other value makes
	 * each one a JOIN with an ON clause.
	 */
	private int _joinStyle = 0;
	/**
	 * Parameter values of the last query, ON values before WHERE values, because the FROM clause
	 * with its ON conditions is written before WHERE.
	 */
	private ArrayList<String> _values = new ArrayList<String>();
	private ArrayList<String> _resultNames = new ArrayList<String>();
	private ArrayList<String> _ruleNames = new ArrayList<String>();

	/**
	 * Conditions and their values, in the order they are written.
	 */
	private static class Conditions {
		/**
		 * Each condition is kept with its own values, so the values stay in the order of the '?'s
		 * when a rule's conditions move to WHERE or ON as a block.
		 */
		ArrayList<String> sql = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();

		void add (String condition, String... vals) {
			sql.add (condition);
			for (String v : vals)
				values.add (v);
		}

		void addAll (Conditions c) {
			sql.addAll (c.sql);
			values.addAll (c.values);
		}
	}

	public void init (Welvevo_Find find) {
		_find = find;
		if (_find != null)
			_find.init();
	}

	public void useJoinStyle (int style) {
		_joinStyle = style;
	}

	public ArrayList<String> values () {
		return _values;
	}

	public ArrayList<String> resultNames () {
		return _resultNames;
	}

	public ArrayList<String> ruleNames () {
		return _ruleNames;
	}

	/**
	 * The variable a field names: its marker and any type suffix (":I") dropped.
	 */
	static String varName (String field) {
		// For example, "?age:I" gives "age".
		String s = Welvevo_.cleanPrefix(field);
		int pos = s.indexOf(':');
		return (pos < 0) ? s : s.substring(0,pos);
	}

	public String makeSqlString (Welvevo_Tuple tuple, ArrayList<Welvevo_Rule> rules,
			WelvevoFuncsList functions, boolean beautify) throws WelvevoParseException {
		if (_find == null)
			throw new WelvevoParseException ("MakeQuery: no 'find' given");
		String nl = beautify ? "\n" : " ";
		_values.clear();
		_resultNames.clear();
		_ruleNames.clear();

		// Variables named by the nullable function. A later rule that first binds one of them is
		// LEFT JOINed, so rows with no match are kept.
		HashSet<String> nullables = new HashSet<String>();
		Welvevo_Function nullable = functions.getFunction("nullable");
		for (int i = 0; nullable != null && i < nullable.operandCnt(); i++)
			nullables.add (varName(nullable.operand(i)));

		HashMap<String,String> bound = new HashMap<String,String>();
		StringBuffer from = new StringBuffer ();
		Conditions fromConds = new Conditions();
		Conditions where = new Conditions();
		for (int ruleNdx = 0; ruleNdx < rules.size(); ruleNdx++) {
			Welvevo_Rule rule = rules.get(ruleNdx);
			_ruleNames.add (rule.name());
			String alias = "n"+ruleNdx;
			Conditions conds = new Conditions();
			boolean isNullable = false;
			for (int fldNdx = 0; fldNdx < rule.fieldCnt(); fldNdx++) {
				String field = rule.field(fldNdx);
				// This is the tuple's column at the same index as the rule field, and it is
				// fetched before the '_' check, so the tuple needs at least as many fields as the
				// rule.
				String columnName = tuple.field(fldNdx).columnName();
				String column = alias+"."+columnName;
				if (field.equals("_"))
					continue;
				if (rule.isReplaceField(fldNdx)) {
					String var = varName(field);
					// Example: with x a replace field first in two rules over columns c1 and c2,
					// rule 0 binds x to n0.c1, and rule 1 adds n1.c1 = n0.c1.
					if (bound.containsKey(var)) {
						conds.add (column+" = "+bound.get(var));
					} else {
						bound.put (var,column);
						isNullable |= nullables.contains(var);
					}
					if (rule.isFindField(fldNdx)) {
						// Selects the column the variable was first bound to, not the current
						// rule's column, split at the first '.' into alias and column.
						String[] at = bound.get(var).split("\\.",2);
						_find.addSelectEntry (at[0],at[1],var,null);
					}
				} else if (rule.isNegateField(fldNdx)) {
					// The negate marker is removed from the value, while a plain constant in the
					// branch below keeps its text whole.
					conds.add (column+" != ?", Welvevo_.cleanPrefix(field));
				} else {
					conds.add (column+" = ?", field);
				}
			}
			String table = rule.assocTupleName()+" "+alias;
			// Rule 0 has nothing to join to, so its conditions always go to WHERE.
			if (ruleNdx == 0) {
				from.append (table);
				where.addAll (conds);
			} else if (isNullable || _joinStyle != 0) {
				from.append (nl+(isNullable ? "LEFT JOIN " : "JOIN ")+table);
				// A joined rule with no conditions gets no ON clause.
				if (conds.sql.size() > 0)
					from.append (" ON "+String.join(" AND ",conds.sql));
				fromConds.addAll (conds);
			} else {
				from.append (", "+table);
				where.addAll (conds);
			}
		}

		// This runs after every rule, so a comparison can name any bound variable; an unbound one
		// throws in boundColumn.
		for (Welvevo_Function f : functions.getFunctions())
			addCondition (f, bound, where);

		ArrayList<String> select = _find.getSelectList();
		if (select.size() == 0)
			throw new WelvevoParseException ("MakeQuery: nothing to select for "+_find.getRulenames());
		// Result names keep the find's order but include only those whose variable some rule
		// bound.
		for (String name : _find.getRulenames())
			if (bound.containsKey(varName(name)))
				_resultNames.add (name);

		StringBuffer sb = new StringBuffer ("SELECT ");
		if (functions.hasFunction("distinct"))
			sb.append ("DISTINCT ");
		sb.append (String.join(", ",select));
		sb.append (nl+"FROM ").append (from);
		if (where.sql.size() > 0)
			sb.append (nl+"WHERE ").append (String.join(nl+"AND ",where.sql));
		Welvevo_Function groupBy = functions.getFunction("groupby");
		if (groupBy != null) {
			ArrayList<String> columns = new ArrayList<String>();
			for (int i = 0; i < groupBy.operandCnt(); i++)
				columns.add (boundColumn(groupBy, i, bound));
			sb.append (nl+"GROUP BY ").append (String.join(", ",columns));
		}
		Welvevo_Function sort = functions.getFunction("sort");
		if (sort != null)
			sb.append (nl).append (((Welvevo_Function_Sort)sort).toSql(tuple,rules));

		_values.addAll (fromConds.values);
		_values.addAll (where.values);
		return (sb.toString());
	}

	private static String boundColumn (Welvevo_Function f, int which, HashMap<String,String> bound)
			throws WelvevoParseException {
		String column = bound.get (varName(f.operand(which)));
		if (column == null)
			throw new WelvevoParseException ("MakeQuery: no rule binds '"+f.operand(which)+"' of "+f);
		return (column);
	}

	/**
	 * A comparison function: a condition on the variable of its first operand, with the other
	 * operands as values. Other functions add no condition.
	 */
	private static void addCondition (Welvevo_Function f, HashMap<String,String> bound, Conditions where)
			throws WelvevoParseException {
		String op = f.operator();
		String sqlOp;
		switch (op) {
			case "<": case ">": case "<=": case ">=": case "!=":
				sqlOp = op; break;
			case "like": sqlOp = "LIKE"; break;
			case "!like": sqlOp = "NOT LIKE"; break;
			case "glob": sqlOp = "GLOB"; break;
			case "!glob": sqlOp = "NOT GLOB"; break;
			// list gives IN with one '?' per operand after the first, and between gives BETWEEN ?
			// AND ?. An operator not listed adds nothing, and its operands need not be bound.
			case "list": case "between": sqlOp = null; break;
			default: return;
		}
		String column = boundColumn (f, 0, bound);
		ArrayList<String> vals = new ArrayList<String>();
		for (int i = 1; i < f.operandCnt(); i++)
			vals.add (f.operand(i));
		String[] args = vals.toArray(new String[0]);
		if (op.equals("list"))
			where.add (column+" IN ("+String.join(", ",Collections.nCopies(args.length,"?"))+")", args);
		else if (op.equals("between"))
			where.add (column+" BETWEEN ? AND ?", args);
		else
			where.add (column+" "+sqlOp+" ?", args);
	}
}
