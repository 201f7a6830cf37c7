package pelvono.cff;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;

/**
 * This class wraps a Reader and provides several convenience methods for
 * reading a CFF file in its various formats.<br>
 * <br>
 * Item lines start with ':' (or '::' for a pushdown item); the lines that follow
 * are comma separated values, optionally in key=value form. A checksum of the
 * characters read is kept and restored on reset().<br>
 * <br>
 * @see CffWriter
 * @see CffItemHeader
 * @see OrderedMap
 * @see KeyValPair
 * @see KeyValueList 
 *
 */
public class CffReader extends BufferedReader {
	/**
	 * readLine() adds the low 8 bits of each character of a line to this sum; line terminators are
	 * never counted.
	 */
	private int checksum = 0;
	/**
	 * Saved by mark() and put back by reset(), so characters that are read again after a reset()
	 * are counted only once.
	 */
	private int prevchecksum = 0; // in case of a reset()
	private final static String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Read-ahead limit for mark(); once more characters than this have been read after the mark,
	 * reset() throws an IOException.
	 */
	private final static int BUFF_LEN = 20000;
	/**
	 * Set by getNextItem() for a "::" line; mark() saves it and reset() restores it along with the
	 * checksum.
	 */
	private boolean _pushdown = false;
	private boolean _prevPushdown = false;
	private boolean _traceMode = false;
	private final static KeyValPair EMPTY_KEY_VAL_PAIR = new KeyValPair("");
	/**
	 * Only readPatternEntryLine() and readVectorEntry() update this flag.
	 */
	private boolean _lastLineReadHadContinuationEnding = false;

	
	/**
		Create a CffReader from a stream
		
		@param   din  the data input stream
	*/
   public CffReader(InputStream din) {
		// InputStreamReader decodes here with the platform default charset.
		super(new InputStreamReader(din));
   }
	
	/**
		Create a CffReader from a Reader
		@param   r  the Reader to read the data from
	*/
	public CffReader(Reader r) {
		super(r);
	}
	/**
	 *  Get a CffReader for a given a File
	 * 
	 * @param file
	 * @return CffReader or null if it fails
	 */
	public static CffReader getCffReaderFor(File file) {
		if(!file.exists())
			return null;
		InputStream din = null;
		try {
			// The whole file is read into memory; readNBytes reads until the array is full or the
			// file ends.
			int flen = (int)file.length();
			din = new FileInputStream(file);
			byte[] bytes = new byte[flen];
			int cnt = din.readNBytes(bytes, 0, flen);
			if(cnt != flen)
				System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
			 return new CffReader(new ByteArrayInputStream(bytes));
		} catch(Exception e) {
			return null;
		}
		finally {
			// din is still null if opening the file failed; the exception that causes here is
			// swallowed.
			try { din.close(); } catch(Exception e) {};
		}
	}
	/**
	 *  Get the 32 bit checksum computed while reading
	 * @return
	 */
	public final int getChecksum() {
		return checksum;
	}
	/**
		Retrieve the item name and attributes
		encapsulated in a CffItemHeader from the next item.
	*/
	public final CffItemHeader getNextItemAndAttributes() throws IOException {
		return CffItemHeader.makeFrom(getNextItem());
	}
	/**
		Read lines up to the next item line (a line starting with ':') and
		return the text following the leading ':' (or '::', which also sets
		the pushdown flag).<br>
		If no item line is found before the end of the stream, null is returned.
		@return the name and attributes of the next item, or null
	*/
	public final String getNextItem() throws IOException
	{
		// Marked so a caller can reset() back to before the item line; mark() also saves the
		// pushdown flag that is cleared just below.
		mark(BUFF_LEN);
		String nameAndAttribs = null;
		boolean done = false;
		_pushdown = false;
		CffItemHeader cffp = null;
		do {
			// Lines before the item line are consumed and discarded; readLine() has already
			// skipped empty ones.
			String s = readLine();
			if (s == null) {
				done = true;
			} else {
				int slen = s.length();
				// Example: "::ACE,x=1" sets pushdown and yields "ACE,x=1"; a lone ":" or "::"
				// yields "".
				if (slen >= 1 && s.charAt(0) == ':') {
					if(slen >= 2 && s.charAt(1) == ':') {
						_pushdown = true;
						if(slen >= 3)
							nameAndAttribs = s.substring(2);
						else
							nameAndAttribs = "";
					} else {
						if(slen >= 2)
							nameAndAttribs = s.substring(1);
						else
							nameAndAttribs = "";
					}
					done = true;
				}
			}
			// The loop also ends when no more input is ready, so if no item line remains, the
			// remaining lines are consumed and null is returned.
			if(!ready())
				done = true;
		} while (!done);
		
		return nameAndAttribs;
	}
	/**
		Get the next line of CSV values and parse them out into an array of
		strings.  Double quotes can be used to surround a field to hide an
		embedded comma; the quotes themselves are dropped.
		e.g. 
		<br>
		poops, hello world, icky<br>
		yields a size 3 array with Strings in the 3 positions as you'd expect<br>
		<br>
		and 
		<br>
		poops, "hello, world", icky
		<br>
		yields a size 3 array with Strings in the 3 positions as you'd expect
		<br>
		<br>
		If for some reason you need no parsing then try getNextLineAsString()
		@return An array of Strings as parsed out by breaking on commas
		@see getNextLineAsString
	*/
	public final String[] getNextLine() throws IOException {
		String s = getNextLineAsString();
		return getAsStringArray(s);
	}
	/**
		Parse out a string that is a comma separated value (CSV) row of values
		into an array of Strings...
		<br>
		If s is null null is returned.<br>
		If s has zero length then an empty string array is returned.<br>
		@return an Array of Strings
	*/
	public final String[] getAsStringArray(String s) {
		String[] sa;
		if(s == null)
			return null;
		else if(s.length() < 1)
			sa = EMPTY_STRING_ARRAY;
		else {
			// Elements of the result can be null when the line ends with a comma; see toArray().
			sa = toArray(s, ','); // call static method 
			if(sa == null)
				return null;
		}
		return sa;
	}
	/**
		Get the next line and turn the whole line into a KeyValPair.
		@return a new KeyValPair, or null if there is no next line
	*/
	public final KeyValPair getNextLineAsKeyValPair(boolean uppercaseTheKey) throws IOException
	{
		String s = getNextLineAsString();
		if(s == null)
			return null;
		else
			return new KeyValPair(s,uppercaseTheKey);
	}




	/**
		Read the comma separated keyname value short hand where each value found
		on the lines bears a keyname and a value.
		@see KeyValPair
	*/
	public final KeyValPair[] getNextLineAsKeyValPairs(boolean uppercaseTheKeys) throws IOException
	{
		String s = getNextLineAsString();
		return convertToKeyValPairs(s,uppercaseTheKeys);
	}

	/**
		Convert a comma separated string where each value bears a keyname and
		a value (e.g. foo=Bar,phooey=3) into a keyvalpair array.
		@see KeyValPair
	*/
	public final KeyValPair[] convertToKeyValPairs(String s, boolean uppercaseTheKeys) {
		if(s == null)
			return null;
		else {
			String[] sa = getAsStringArray(s);
			int cnt = sa == null ? 0 : sa.length;
			KeyValPair[] kvpa = new KeyValPair[cnt];
			for(int i = 0; i < cnt; i++)
				kvpa[i] = new KeyValPair(sa[i],uppercaseTheKeys);
			return kvpa;
		}
	}
	/**
		Read the comma separated keyname value short hand where each value found
		on the lines bears a keyname and a value.
		@see KeyValPair
	*/
	public final Object getNextLineAsKeyVals(boolean uppercaseTheKeys) throws IOException
	{
		// The result type depends on the value count: one value gives a single KeyValPair and more
		// give a KeyValPair[], so callers must check with instanceof.
		Object o;
		
		String[] sa = getNextLine();
		if(sa == null)
			return null;
		else {
			int cnt = sa.length;
			switch(cnt) {
				case 0:
					o = EMPTY_KEY_VAL_PAIR;
					break;
				case 1:
					o = new KeyValPair(sa[0],uppercaseTheKeys);
					break;
				default:
					KeyValPair[] kvpa = new KeyValPair[cnt];
					for(int i = 0; i < cnt; i++)
						kvpa[i] = new KeyValPair(sa[i],uppercaseTheKeys);
					o = kvpa;
			}
			return o;
		}
	} 
	/**
		Retrieve the next line from the character stream
		and return it as a string.
		(Note: it does not parse the String on commas as may be desired for reading CSV data.
		If the next line starts an item (':'), the stream is reset and null is returned.
		@return a String containing the entire next line for further processing
	
	*/
	public final String getNextLineAsString() throws IOException {
		
		// Marked so an item line read here can be pushed back for getNextItem(); reset() also
		// rolls back the checksum that readLine() added.
		mark(BUFF_LEN);
		// Returns null when no input is ready. Because readLine() skips empty lines, a non-null
		// result is never empty.
		String s = ready() ? readLine() : null;
		if (s==null) {
			return null;
		} else if(s.length() > 0 && s.charAt(0) == ':'){
			reset();
			return null;
		} else
			return s;
	}
	
	/**
	*	Returns a boolean indicating if the pushdown marker has been
	*	set for the most recent next item read.
	*/
	public final boolean isPushdown()
	{
		return _pushdown;
	}
	
	/**
	*	Remembers point in the character stream we are currently at.
	*/
	public final void mark(int readAheadLimit) throws IOException
	{
		// Saved before marking so that reset() can undo the checksum and pushdown changes made
		// after this mark.
		prevchecksum = checksum; // in case of a reset()
		_prevPushdown = _pushdown;
		super.mark(readAheadLimit);
	}
	/**
	*	Read characters into an array.
	*	@return An int providing the number of characters read.
	*/
	public final int read(char cbuf[]) throws IOException
	{
		// BufferedReader's own read, so the characters are not counted a second time by
		// read(cbuf, off, len) below; only the characters read are counted.
		int retVal = super.read(cbuf, 0, cbuf.length);
		if(cbuf != null) {
			final int length = retVal;
			for ( int i = 0; i < length; i++) {
				checksum += cbuf[i] & 0x00FF;
			}
		}
		return retVal;
	}
	/**
	*	Read characters into a portion of an array.
	*	@return An int providing the number of characters read.
	*/
	public final int read(char cbuf[], int off, int len) throws IOException
	{
		int retVal = super.read(cbuf, off, len);
		if(cbuf != null) {
			int length = off + retVal;
			for ( int i = off; i < length; i++) {
				checksum += cbuf[i] & 0x00FF;
			}
		}
		return retVal;
	}
	/**
	*	Read a line of text, skipping empty lines.  
	*	<b> Not trimmed or compressed.</b>
	*	a line is considered to be 
	*	terminated by any one of a line feed ('\n'), a carriage return ('\r'), or a carriage return followed immediately by a linefeed.
	*
	*	@return A String containing the contents of the line, not including any line-termination characters, or null if the end of the stream has been reached.
	*/
	public final String readLine() throws IOException {
		String s = null;
		int len = 0;
		do {
		 	// Empty lines are skipped and add nothing to the checksum.
		 	s = super.readLine();
			if(s == null)
				len = -1;
			else
				len = s.length();
		} while(len==0);
		
		int i = 0;

		for (i = 0; i < len; i++) {
			// Only the low 8 bits of each char are added, e.g. "AB" adds 65 + 66 = 131.
			checksum += s.charAt(i) & 0x00FF;
		}
		return s;
	}
	/** reads the line using BufferedReader's readLine() directly, without skipping empty lines or updating the checksum */
	public final String readLineCleanAndSimple() throws IOException {
		return super.readLine();
	}
	/**
	 * 
	 * Read characters returning a string of data up
	 * to the next colon line (^:).. sort of the opposite of reader readLine which
	 * reads in a line at a time up to the next line ending. 
	 * @return a string or null if no characters were read
	 * @throws IOException
	 */
	public final String readToNextItem() throws IOException {
		boolean done = false;
		StringBuffer sb = new StringBuffer();
		int i;
		char ch;
		char prevCh = 0;
		while(!done) {
			// mark(3) is taken before each character so that a ':' starting an item line can be
			// unread by reset().
			mark(3);
			if(ready()) {
				i = read();
				if(i < 0)
					done = true;
				else {
					ch = (char)i;
					// A ':' counts as an item start only right after '\n' or '\r'. One at the very
					// start of this call is kept as data, and the line break before an item line
					// stays in the result.
					if(ch == ':' && (prevCh == '\n' || prevCh == '\r')) {
						reset();
						done = true;
					} else
						sb.append(ch);
					prevCh = ch;
				}
			} else
				done = true;
		}
		if(sb.length() == 0)
			return null;
		else
			return sb.toString();
	}

  
	/* replaces line endings, commas and semicolons with control characters so the value fits in one CSV field */
	public static final String remapChars(final String s) {
		// null gives null back, and when nothing needs changing the same string instance is
		// returned.
		final int len = s == null ? 0 : s.length();
		char ch;
		boolean needingSubstitution = false;
		for(int i = 0; i < len && !needingSubstitution; i++) {
			ch = s.charAt(i);
			switch(ch) {
				// Mapping: '\n' to 14, '\r' to 15, ',' to 11, ';' to 12, e.g. "a,b" becomes "a" +
				// (char)11 + "b".
				case '\n': case '\r': case ',': case ';':
					needingSubstitution = true;
					break;
				default:
			} 
		}
		if(!needingSubstitution)
			return s;
		else {
			final StringBuffer sb = new StringBuffer(s);
			char ce;
			for(int i = 0; i < len; i++) {
				ce = sb.charAt(i);
				switch(ce) {
					case '\n':
						sb.setCharAt(i, (char)14);
						break;
					case '\r':
						sb.setCharAt(i, (char)15);
						break;
					case ',':
						sb.setCharAt(i, (char)11);
						break;
					case ';':
						sb.setCharAt(i, (char)12);
						break;
					default:
				}
			} // end of char substitution loop
			return sb.toString();
		} // end of else needs substitution
	}
	
	/* reverses remapChars */
	public static final String unmapChars(final String s) {
		// Text that already held chars 11, 12, 14 or 15 before remapChars() comes back with
		// punctuation or line breaks in their place, so the round trip holds only for text without
		// them.
		final int len = s == null ? 0 : s.length();
		char ch;
		boolean needingSubstitution = false;
		for(int i = 0; i < len && !needingSubstitution; i++) {
			ch = s.charAt(i);
			switch(ch) {
				case 11: case 12: case 14: case 15:
					needingSubstitution = true;
					break;
				default:
			} 
		}
		if(!needingSubstitution)
			return s;
		else {
			final StringBuffer sb = new StringBuffer(s);
			char ce;
			for(int i = 0; i < len; i++) {
				ce = sb.charAt(i);
				switch(ce) {
					case 15:
						sb.setCharAt(i, (char)13);
						break;
					case 14:
						sb.setCharAt(i, (char)10);
						break;
					case 11:
						sb.setCharAt(i, ',');
						break;
					case 12:
						sb.setCharAt(i, ';');
						break;
					default:
				}
			} // end of char substitution loop
			return sb.toString();
		}
	}
	
	/**
	 * Splits s on sepBy while honouring double quotes. A null or empty s gives an empty array, and
	 * fields are not trimmed.
	 */
	public static final String[] toArray(final String s, final char sepBy ) {
		String[] outArray;
		if(s == null)
			outArray = EMPTY_STRING_ARRAY;
		else {
			final int strLen = s.length();
			if(strLen == 0)
				outArray = EMPTY_STRING_ARRAY;
			else {
				char ch;
				boolean done = false;
				int fieldCnt = 0;
				boolean inQuotes = false;
				// The first pass counts the separators outside quotes to size the array, e.g.
				// a,"b,c",d has 2, so it has 3 fields.
				for(int i = 0 ; i < strLen; i++) {
					ch = s.charAt(i);
					if(ch == '"') 
						inQuotes = !inQuotes;
					else if(!inQuotes && ch == sepBy)
						fieldCnt++;
				}
	   			fieldCnt++; // one more field than separators
	   			outArray = new String[fieldCnt];
				int currentLoc = 0;
	   			int whichString = 0;
				int i = 0;
				done = false;
				inQuotes = false;
				do {
					StringBuffer sb = new StringBuffer();
					boolean loopDone = false;
					do {
						ch = s.charAt(i);
						// Quote characters are dropped, and separators between them are kept as
						// data. An unmatched quote runs to the end of s.
						if(ch == '"') 
							inQuotes = !inQuotes;
						else if(inQuotes)
							sb.append(ch);
						else if(ch == sepBy)
							loopDone = true;
						else
							sb.append(ch);
						i++;
						// A trailing separator ends the scan before the last field is stored, so
						// "a," gives {"a", null}.
						if(i >= strLen) {
							loopDone = true;
							done = true;
						}
					} while(!loopDone); // read chars until we hit a separator
					outArray[whichString++] = sb.toString();
				} while(!done);
			}
		}
		return outArray;
	}
	
	/*
		Read the next multi line entry into an OrderedMap without allowing
		duplicate keynames.
	*/
	public final OrderedMap readMultiLineEntry(boolean uppercaseTheKeys) throws IOException {
		return readMultiLineEntry(uppercaseTheKeys, false);
	}
	/**
	 * Read the next multi line entry into a HashMap; an unnamed first value is stored under "omapName".
	 * @return a HashMap o KVPs or null if the item was empty
	 */
	public HashMap<String,String> readMultiLineAsMap()
	{
		HashMap<String,String> rtn = null;
		OrderedMap t = null;
		try {
			// An IOException is printed and then treated like an empty entry.
			t = readMultiLineEntry(false);
		} catch(IOException e) {
			e.printStackTrace();
		}
		if(t == null)
			return rtn;
		else {
			rtn = new HashMap<String,String>();
			int len = t.size();
			boolean first;
			String key,val;
			for(int i = 0; i < len; i++) {
				key = (String)t.getKeyAt(i);
				val = (String)t.getValueAt(i);
				first = (i==0);
				// Only an unnamed first value goes under "omapName". Later unnamed values share
				// the null key, so only the last of them is kept.
				if(first & key == null)
					rtn.put("omapName", val);
				else 
					rtn.put(key,val);
			}
			return rtn;
		}
	}
	/** 
		Read the lines of the current entry into an OrderedMap. Values with
		an '=' are stored as key/value pairs, others are added as plain values.
		Reading stops before a later line whose first value has no '=', or after
		the first line if that line starts with a key/value pair.<br>
		@return An OrderedMap of the entry's values or null if nothing was read
	*/
	public final OrderedMap readMultiLineEntry(boolean uppercaseTheKeys, boolean allowDuplicateKeynames) throws IOException
	{
		OrderedMap omap = null;

		boolean itemReadIn = false;
		boolean firstLine = true;
		boolean onelineOnly = false;
		// Reading stops at the end of input, at an item line (getNextLine() returns null), after a
		// one-line entry, or before a line that starts with a plain value.
		while(!itemReadIn && ready()) {
			String[] sa = getNextLine();
			if(sa == null)
				itemReadIn = true;
			else {
				int len = sa.length;
				for(int i = 0; i < len; i++) {
					String s = sa[i];
					int pos = s == null ? -1 : s.indexOf('=');
					KeyValPair kvp = (pos < 0) ? null : new KeyValPair(s,uppercaseTheKeys);
					// reset() returns to the mark that getNextLineAsString() took for this line,
					// so no read may happen between getNextLine() and here.
					if(!firstLine && i == 0 && kvp == null) { // the line belongs to what follows, push it back
						reset();
						return omap;
					} else {
						if(firstLine) {
							firstLine = false;
							// An entry whose first value is key=value is a single line. One that
							// starts with a plain value takes in the following lines as long as
							// each starts with key=value.
							onelineOnly = (i == 0 && kvp != null);
						}
						if(omap == null)
							omap = new OrderedMap(allowDuplicateKeynames);
						// A value with '=' that KeyValPair gives no key is kept as a plain value;
						// null elements from a trailing comma are dropped.
						if(kvp != null && kvp.getKey() != null)
							omap.put(kvp);
						else if(s!=null)
							omap.add(s);
					}
				}
				if(onelineOnly)
					itemReadIn = true;
			}
		}
		return omap;
	}	
	
	/**
		Get the next line of CSV values and parse them out into an array of
		strings.  Double quotes can be used to surround a field to hide an
		embedded comma.
		e.g. 
		<br>
		poops, hello world, icky<br>
		yields 3 values<br>
		<br>
		and
		<br>
		poops, "hello, world", icky
		<br>
		yields 3 values
		<br>
		<br>
		A value containing an equal sign is split into a key and a value; a
		trailing '=' gives an empty value.
		<br>
		@return A KeyValueList of the line's values or null if no next Line found
	*/
	public final KeyValueList readPatternEntryLine() throws IOException  
	{
		String s = getNextLineAsString();
		// Checked on the raw line before parsing; a null line gives false.
		_lastLineReadHadContinuationEnding = hasContinuationLineEnding(s);
		String[] sa = getAsStringArray(s); 
		if(sa == null)
			return null;
		else {
			int saLen = sa.length;
			KeyValueList list = new KeyValueList();

			for(int i = 0; i < saLen; i++) {
				s = sa[i]; 
				// The split is at the first '=', e.g. "a=b=c" gives key "a" and value "b=c", and
				// "=x" gives key "" and value "x". Null elements are added as (null, null).
				int pos = s == null ? -1 : s.indexOf('=');
				if(pos < 0) {
					list.add(null,s);
				} else if(pos == s.length() - 1) {
					list.add(s.substring(0,pos),"");
				} else
					list.add(s.substring(0,pos),s.substring(pos+1));
			}
			return list;
		}	
	}
	
	/**
		Get the next line ...
		@return string of the line, or null if no next Line found
	*/
	public final String readVectorEntry() throws IOException  
	{
		// Unlike getNextLineAsString(), this does not stop at item lines: a ':' line is returned
		// as data.
		String s = readLine();
		_lastLineReadHadContinuationEnding = hasContinuationLineEnding(s);	
		return s;
	}
	/**
	 *  
	 * @return boolean indicating if the last line read was marked to indicate it was not complete
	 */
	public final boolean lastLineReadHadContinuationEnding() {
		return _lastLineReadHadContinuationEnding;
	}
	
	/**
	 * Checks if a line ended with a token (, ; or =), ignoring trailing whitespace, which
	 * indicates the entry may continue on to the next line.
	 * @param s
	 * @return boolean
	 */
	
	public final static boolean hasContinuationLineEnding(String s) {
		if(s == null)
			return false;
		else {
			// Scans backwards past trailing whitespace, e.g. "a=1,  " gives true and "a=1" gives
			// false; an all-whitespace line gives false.
			int pos = s.length() - 1;
			char ch;
			while(pos >= 0) {
				ch = s.charAt(pos);
				if(!Character.isWhitespace(ch)) {
					switch(ch) {
						case ',': case ';':
							return true;
						case '=':
							return true;
						default:
							return false;
					}
				}
				pos--;
			}
			return false;
		}
	}
	
	/**
		Read the next line as Comma Separated values into an OrderedMap.
		@return An OrderedMap (remembers insertion order) of the line's Comma Separated Values.
	
	*/
	public final OrderedMap readAsOrderedMap(boolean uppercaseTheKeys) throws IOException {
		return toMap(getNextLine(),uppercaseTheKeys);
	}
	
	
	/**
		Parse argument String which is a CSV line and construct an OrderedMap from it;
		each comma separated value is turned into a KeyValPair
		@return An OrderedMap
		@see OrderedMap
	*/	
	public static final OrderedMap toMap( final String csvString, final boolean uppercaseTheKeys) {
		// toArray() turns a null string into an empty array, so this overload returns an empty map
		// for null, not null.
		return toMap(toArray(csvString,','),uppercaseTheKeys);
	}
	/**
		Construct an OrderedMap from the KeyVal pairs as specified by the String array argument.
		@return An OrderedMap
		@see OrderedMap
	*/	
	public static final OrderedMap toMap(final String[] sa, final boolean uppercaseTheKeys){
		return toMap(sa,uppercaseTheKeys,false);
	}
	
	/**
		Construct an OrderedMap from the KeyVal pairs as specified by the String array argument.
		@return An OrderedMap
		@see OrderedMap
	*/	
	public static final OrderedMap toMap(final String[] sa, final boolean uppercaseTheKeys,  final boolean allowDuplicateKeynames)
	{
		if(sa == null)
			return null;
		else {
			int len = sa.length;
			OrderedMap omap = new OrderedMap(allowDuplicateKeynames);
	
			for( int i = 0 ; i < len; i++ ) {
			   omap.put(new KeyValPair(sa[i],uppercaseTheKeys));
			}
			return omap;
		}
	}
	/**
        Resets the stream to the most recent mark. 
	*/
  	public void reset() throws IOException  {
  		// Restoring the fields saved by mark() keeps each mark/reset pair checksum-neutral, so
  		// re-read characters are counted once.
  		checksum = prevchecksum; // restore the values saved by mark()
		_pushdown = _prevPushdown;
  		super.reset();
  		if(_traceMode)
  			System.out.println("cff> [RESET]");
  	}
  	/** intended as more of a dev aid to trace the reset()s that get performed */
  	public void setTraceMode(boolean b) {
  		_traceMode = b;
  	}
}
