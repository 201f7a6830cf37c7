/*
 * Collects parsed query pieces (rules, one tuple, find criteria and functions) and turns them into
 * an SQL string through a single BuildSql instance. Pieces arrive as command/value pairs through
 * parse and add, or as "cmd=" strings through addNonRiri, and add routes each piece by its runtime
 * type. A tuple must be set before toSql, and every rule must have as many fields as the tuple.
 * The builder is re-initialised on each toSql call, and the name and value accessors read from
 * that same builder.
 */
package welvevo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import pelvono.sm.SmArray;

public class MakeQuery {
	private Welvevo_Tuple _tuple = null;
	private ArrayList<Welvevo_Rule>		_rules = new ArrayList<Welvevo_Rule>();
	private Welvevo_Find        _find = null;
	private WelvevoFuncsList _functions = new WelvevoFuncsList();
	private boolean _beautify = false;
	/**
	 * Passed to the builder on each toSql call; the meaning of its values is decided there.
	 */
	private int _useJoinStyle = 0;
	
	private BuildSql _buildQuery = new BuildSql();
	
	public  MakeQuery () {
		
	}
	
	public void useJoinStyle (int use) {
		_useJoinStyle = use;
	}
	
	/**
	 * The input must contain '='. The part before '=' is the command. The character right after
	 * '=' is dropped and the rest is split on '~', so "tuple=:a~b" gives command "tuple" with
	 * values [a, b].
	 */
	public void addNonRiri (String nonRiri) throws WelvevoParseException {
		String[] parts = nonRiri.split("=");
		String[] vals = parts[1].substring(1).split("~");
		ArrayList<String> stringList = new ArrayList<String>();
		Collections.addAll(stringList, vals);

		add (parse(parts[0],stringList));
	}

	public void add (Welvevo_ item) throws WelvevoParseException
	{
		// Null is ignored, and parse returns null for "range" and unknown commands, so those are
		// dropped without an error.
		if (item == null)
			return;

		if (item instanceof Welvevo_Rule){
			_rules.add((Welvevo_Rule)item);
		}
		else if (item instanceof Welvevo_Function){
			addFunction ((Welvevo_Function)item);
		}
		else if (item instanceof Welvevo_Tuple){
			setTuple ((Welvevo_Tuple)item);
		}
		else if (item instanceof Welvevo_Find){
			setFind ((Welvevo_Find)item);
		}
		else
			throw new WelvevoParseException ("Warning: MakeQuery.using(): unknown welveVo command: "+item);
	}

	public boolean hasRuleNamed(String name) {
		int cnt = (_rules == null) ? 0 : _rules.size();

		for (int i = 0; i < cnt; i++) {
			Welvevo_Rule r = _rules.get(i);
			if (r != null && r.name().equals(name))
				return (true);
		}
		return (false);
	}
	
	public void	setTuple (Welvevo_Tuple tuple) {
		_tuple = tuple;
		
	}

	public void addRules (Collection<Welvevo_Rule> rules) {
		if (rules == null)
			return;
		
		Iterator<Welvevo_Rule> iter = rules.iterator();
		while (iter.hasNext())
			_rules.add(iter.next());
	}
	
	public void addFunction (Welvevo_Function func) throws WelvevoParseException
	{
		_functions.add (func);
	}
	
	public boolean hasFunction (String name) {
		return _functions.hasFunctionNamed(name);
	}
	
	/**
	 * The first find is kept as it is. Later ones are merged into it, which appends their rule
	 * names and copies their select entries, and any failure is rewrapped as a parse exception.
	 */
	public void setFind(Welvevo_Find find) throws WelvevoParseException {
		try {
			if (_find != null)
				_find.appendFrom(find);
			else
				_find = find;
		} catch (Exception e) {
			throw new WelvevoParseException ("MakeQuery error setting the 'find' criteria: "+e);
		}
	}

	public Welvevo_Find getFind() {
		return _find;
	}
	
	public void beautify (boolean b) {
		_beautify = b;
	}

	/**
	 * For the four known commands the value must be an SmArray; "range" and any other command
	 * yield null.
	 */
	public static Welvevo_ parse (String cmd, Object value) throws WelvevoParseException {
		try {
			if (cmd.equalsIgnoreCase("rule"))
				return (new Welvevo_Rule(((SmArray)value).toList()));
	
			else if (cmd.equalsIgnoreCase("tuple"))
				return (new Welvevo_Tuple(((SmArray)value).toList()));
	
			else if (cmd.equalsIgnoreCase("find"))
				return (new Welvevo_Find(((SmArray)value).toList()));
	
			else if (cmd.equalsIgnoreCase("function"))
				return (Welvevo_Function.factory(((SmArray)value).toList()));
	
			else if (cmd.equalsIgnoreCase("range"))
				return (null);
		} catch (WelvevoParseException e ) {
			throw e;
		}

		return (null);
	}
	
	/**
	 * Same dispatch as the SmArray overload, but the values are passed on directly.
	 */
	public static Welvevo_ parse (String cmd, ArrayList<String> value) throws WelvevoParseException {
		try {
			if (cmd.equalsIgnoreCase("rule"))
				return (new Welvevo_Rule(value));
	
			else if (cmd.equalsIgnoreCase("tuple"))
				return (new Welvevo_Tuple(value));
	
			else if (cmd.equalsIgnoreCase("find"))
				return (new Welvevo_Find(value));
	
			else if (cmd.equalsIgnoreCase("function"))
				return (Welvevo_Function.factory(value));
	
			else if (cmd.equalsIgnoreCase("range"))
				return (null);
		} catch (WelvevoParseException e ) {
			throw e;
		}

		return (null);
	}

	public  ArrayList<String> resultNames() {
		return _buildQuery.resultNames();
	}
		
	public  ArrayList<String> ruleNames() {
		return _buildQuery.ruleNames();
	}

	/**
	 * The values of the '?' parameters of the last SQL made, in their order.
	 */
	public  ArrayList<String> values() {
		return _buildQuery.values();
	}

	public String toSql () throws WelvevoParseException
	{
		return (toSql (false, null));
	}

	public String toSql (boolean createView, String viewName) throws WelvevoParseException
	{
		if (_tuple == null)
			throw (new WelvevoParseException ("WARNING. MakeQuery.toSql called with no tuple defined ("
					+_rules.size()+" rules)"));

		// Every rule is checked against the tuple's field count before any SQL is built; for
		// example, a 3-field tuple with a 2-field rule throws here.
		int fldCnt = _tuple.fieldCnt();
		int ruleCnt = _rules.size();
		
		for (int ruleNdx = 0; ruleNdx < ruleCnt; ruleNdx++) {
			if (_rules.get(ruleNdx).fieldCnt() != fldCnt)
				throw (new WelvevoParseException ("WARNING in MakeQuery.toSql: Mismatched number of fields. "
					+"Tuple has "+fldCnt+" fields, "
					+"Rule has "+_rules.get(ruleNdx).fieldCnt()+": "
					+"[" + _tuple + "] "
					+"[" + _rules.get(ruleNdx) + "]"));
		}

		// The builder is shared across calls, so it is re-initialised with the current find
		// criteria and join style before each build.
		_buildQuery.init(_find);
		_buildQuery.useJoinStyle(_useJoinStyle);
		String sql = _buildQuery.makeSqlString(_tuple, _rules,_functions,_beautify);

		// With createView the query is wrapped as CREATE TEMP VIEW viewName AS sql, with viewName
		// used as given.
		if (createView)
			return ("CREATE TEMP VIEW "+viewName+" AS "+sql);
		else
			return (sql);
	}
}
