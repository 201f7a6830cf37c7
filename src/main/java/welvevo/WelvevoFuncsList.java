/*
 * Keeps functions in three indexes that add updates together: one entry per operator, a list per
 * non-empty name, and the full list in insertion order. Adding checks the operator index first, so
 * a forbidden repeat throws before the function reaches the other two indexes. Repeats of nullable
 * and groupby merge their operands into the stored entry, and list or comparison operators replace
 * it. removeAll takes functions out of all three indexes.
 */
package welvevo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class WelvevoFuncsList {
	private HashMap<String,Welvevo_Function> _funcsByType = new HashMap<String,Welvevo_Function>();
	private HashMap<String,ArrayList<Welvevo_Function>> _funcsByName=new HashMap<String,ArrayList<Welvevo_Function>>();
	/**
	 * Holds every added function, including ones that were merged into or replaced another entry
	 * in the operator index.
	 */
	private ArrayList<Welvevo_Function> _funcsList = new ArrayList<Welvevo_Function>();
	
	public  WelvevoFuncsList () {
		
	}
	
	public  ArrayList<Welvevo_Function> getFunctions () {
		// Returns the internal list itself, so changes made by the caller affect this object.
		return _funcsList;
	}

	public void add (Welvevo_Function newF) throws WelvevoParseException {
		if (newF == null)
			return;

		insertIntoFuncsByType(newF);
		insertIntoFuncsByName(newF);
		
		_funcsList.add(newF);
	}
	
	private void insertIntoFuncsByName(Welvevo_Function newF) {
		//	Now, insert this new function item into the "funcsByName" map, appending to the possible list that already
		//	exists
		String nm = newF.name();
		// Functions with a null or empty name are left out of the name index but are still stored
		// in the other two.
		if (nm == null || nm.length() == 0)
			return;
		
		ArrayList<Welvevo_Function> list = _funcsByName.get(nm);
		if (list == null) {
			list = new ArrayList<Welvevo_Function>();
			_funcsByName.put(nm, list);
		}
		list.add (newF);
	}

	private void insertIntoFuncsByType(Welvevo_Function newF)
			throws WelvevoParseException {
		/*
		 * The nullable and groupby operators may appear more than once; their operands are merged into the
		 * existing entry. The list/comparison operators may also repeat, with the later one replacing the
		 * earlier. Any other repeated operator is an error.
		 */
		String newOp = newF.operator();
		// With no operator, the function is only indexed by name and listed.
		if (newOp == null)
			return;

		Welvevo_Function existingF = _funcsByType.get (newOp);
		if (existingF != null) {
			String findOps[] = {"nullable","groupby"};
			
			for (String findOp : findOps) {
				if (newOp.equalsIgnoreCase(findOp)) {
					existingF = _funcsByType.get (findOp);
					if (existingF != null) {
						// Operands missing from the stored entry are added to it. The new function
						// is not put in the operator index but still goes to the name index and
						// the list.
						int opCnt = newF.operandCnt();
						for (int operandIdx = 0; operandIdx < opCnt; operandIdx++) {
							String newOperand = newF.operand(operandIdx);
							if (!existingF.hasOperand(newOperand))
								existingF.addOperand(newOperand,true);
						}
						return;
					}
				}
			}
			
			boolean isWarn=true;
			String listOps[] = { "list", "between", "<", ">", "<=", ">=", "!=", "like", "!like", "glob", "!glob" };
			for (String findOp : listOps) {
				if (newOp.equalsIgnoreCase(findOp)) {
					isWarn = false;
					break;
				}
			}
			
			if (isWarn)
				throw new WelvevoParseException("Warning: multiple entries for function '"+newOp+"'");
		}
		// Reached for a first occurrence or for a list/comparison repeat, where put overwrites the
		// earlier entry.
		_funcsByType.put(newF.operator(),newF);
	}

	public void addAll (Collection<Welvevo_Function>c) throws WelvevoParseException
	{
		if (c == null)
			return;
		Iterator<Welvevo_Function>iter = c.iterator();
		while (iter.hasNext())
			add(iter.next());
	}

	public void addAll (WelvevoFuncsList fl) throws WelvevoParseException
	{
		if (fl == null)
			return;
		Iterator<Welvevo_Function>iter = fl._funcsList.iterator();
		while (iter.hasNext())
			add(iter.next());
	}

	public void removeAll (ArrayList<Welvevo_Function> list)
	{
		if (list == null)
			return;

		for (Welvevo_Function f : list) {
			Iterator<String>iter = _funcsByName.keySet().iterator();
			while (iter.hasNext()) {
				String nm = iter.next();
				ArrayList<Welvevo_Function> funcList = _funcsByName.get(nm);
				// Name lists are emptied but kept, and hasFunctionNamed treats an empty list as
				// absent.
				funcList.remove(f);
			}
			_funcsList.remove(f);
			// Removes the operator entry only if it maps to this exact function, so a different
			// entry stored for the same operator stays.
			_funcsByType.remove(f.operator(), f);
		}
	}

	public Welvevo_Function getFunction (String funcType)
	{
		return (_funcsByType.get (funcType));
	}
	
	public ArrayList<Welvevo_Function> getFunctionNamed (String nm)	{
		return (_funcsByName.get(nm));
	}

	public boolean hasFunction (String funcType) {
		return _funcsByType.containsKey (funcType);
	}
	
	public boolean hasFunctionNamed (String nm)
	{
		ArrayList<Welvevo_Function> list = _funcsByName.get(nm);
		if (list != null && list.size() != 0)
			return (true);
		else
			return (false);
	}
	
	@Override
	public String toString () {
		StringBuffer sb = new StringBuffer();
		
		for (Welvevo_Function f : _funcsList)
			sb.append(f.toString()).append("\n");
		
		return (sb.toString());
	}
}
