package welvevo;

import java.util.ArrayList;

/**
 * A function entry [name, operator, operands...], such as sort, distinct, nullable, groupby or a
 * comparison on a variable.
 */
public class Welvevo_Function extends Welvevo_ {
	protected String _operator = null;
	private ArrayList<String> _operands = new ArrayList<String>();

	public static Welvevo_Function factory (ArrayList<String> msg) throws WelvevoParseException
	{
		String entries[] = Welvevo_.initialParse ("function",msg);
		int len = (entries == null)? 0 : entries.length;
		if (len < 2)
			throw (new WelvevoParseException ("Insufficient parameters for a function [" + msg + "]."));
		if (entries[1].equalsIgnoreCase("sort"))
			return (Welvevo_Function_Sort.factory(msg));

		Welvevo_Function rtn = new Welvevo_Function ("function");
		rtn._name = entries[0];
		rtn._operator = entries[1].toLowerCase();
		for (int ndx = 2; ndx < len; ndx++)
			rtn.addOperand (entries[ndx],true);
		return (rtn);
	}

	protected Welvevo_Function (String type) {
		super (type);
	}

	/**
	 * Copies the name and operator; appendFrom adds the operands.
	 */
	public Welvevo_Function (Welvevo_Function item) {
		super (item);
		_operator = item._operator;
	}

	public String operator () {
		return _operator;
	}

	public int operandCnt () {
		return _operands.size();
	}

	public String operand (int which) {
		return _operands.get (which);
	}

	public boolean hasOperand (String operand) {
		return _operands.contains (operand);
	}

	/**
	 * Adds the operand after the others, or before them when atEnd is false.
	 */
	public void addOperand (String operand, boolean atEnd) {
		if (atEnd)
			_operands.add (operand);
		else
			_operands.add (0,operand);
	}

	public void appendFrom (Welvevo_Function item) {
		if (item == null)
			return;
		for (String operand : item._operands)
			addOperand (operand,true);
	}

	@Override
	public String toString () {
		return (super.toString() + "~" + _operator + "~" + String.join("~", _operands));
	}

	@Override
	public String getWelvevo (boolean ascii) {
		return null;
	}
}
