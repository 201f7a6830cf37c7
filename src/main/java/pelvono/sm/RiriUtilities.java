package pelvono.sm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class RiriUtilities {

	/**
	 * Parses sep-separated key=value fields after dropping one leading 0x1C. Each field splits at
	 * its first '='. A field without '=' goes under the null key, so only the last such field
	 * survives, and a repeated key keeps its last value. bytes must hold at least one byte.
	 */
	public static HashMap<String,String> ririAsHashMap(byte[] bytes, int sep) {

		HashMap<String,String> map = new HashMap<String,String>();
		byte[][] msg = null;
		if (bytes[0] == 0x1c) {
			msg = ririToArray(Arrays.copyOfRange(bytes, 1, bytes.length), sep);
		}
		else {
			msg = ririToArray(bytes, sep);
		}
		int cnt = msg.length;
		for (int i = 0, equals = -1; i < cnt; i++) {
			byte[] ob = msg[i];
			equals = GuruUtilities.findFirstByte(ob, (byte)'=');
			try {
				if (equals == -1) {
					map.put(null, new String(ob, "ISO-8859-1"));
				}
				else {
					map.put(new String(Arrays.copyOfRange(ob, 0, equals),"ISO-8859-1"), 
							new String(Arrays.copyOfRange(ob, equals+1, ob.length),"ISO-8859-1"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * Builds an ordered map from 0x1D-separated fields. A first field without '=' becomes the
	 * map's name; otherwise the map is unnamed.
	 */
	public static SmOmap ririAsOrderedMap(byte[] bytes) {
		SmCborBuffer buffer = new SmCborBuffer();
		byte[][] msg = null;
		if (bytes[0] == 0x1c) {
			msg = ririToArray(Arrays.copyOfRange(bytes, 1, bytes.length), '\u001d');
		}
		else {
			msg = ririToArray(bytes, '\u001d');
		}
		int cnt = msg.length;
		for (int i = 0, equals = -1; i < cnt; i++) {
			byte[] ob = msg[i];
			equals = GuruUtilities.findFirstByte(ob, (byte)'=');
			// if name part has '=' in it this will mess up
			if (i == 0 && equals == -1) {
				buffer.startOmap(GuruUtilities.asString(ob));
			}
			else {
				if (i == 0) {buffer.startOmap(null);}
				// A field with no '=', such as "+value" that asRiriBytes writes for a null key, is a
				// value under a null key.
				if (equals == -1) {
					buffer.putNull();
					buffer.put(GuruUtilities.asString(ob));
				}
				// "key=" with nothing after it gives an empty string value.
				else if (equals +1 >= ob.length) {
					buffer.put(GuruUtilities.asString(Arrays.copyOfRange(ob, 0, equals)));
					buffer.put(new String());
				}
				else if (ob[equals + 1] == 0x1e) {
					buffer.put(GuruUtilities.asString(Arrays.copyOfRange(ob, 0, equals)));
					ArrayList<byte[]> tArray = ririBytesToByteList(Arrays.copyOfRange(ob, equals+1, ob.length));
					if (GuruUtilities.findFirstByte(tArray.get(0), (byte)'=') != -1) {
						// The entries pass through a HashMap, so their order is not kept.
						HashMap<String,String> tmap = ririAsHashMap(Arrays.copyOfRange(ob, equals+1, ob.length),0x1e);
						buffer.startOmap(null);
						tmap.forEach((k,v) -> buffer.put(k,v));
						buffer.end();
					}
					else {
						ArrayList<String> list = ririBytesToList(Arrays.copyOfRange(ob, equals+1, ob.length));
						buffer.startArray();
						list.forEach(y -> buffer.put(y));
						buffer.end();
					}
				}
				else  {
					buffer.put(GuruUtilities.asString(Arrays.copyOfRange(ob, 0, equals)),
										 GuruUtilities.asString(Arrays.copyOfRange(ob, equals+1, ob.length)));
				}
			}
		}
		// Closes the outer map opened for the first field.
		buffer.end();
		buffer.rewind();
		return buffer.getOmap();
	}
	
	// split to a array of arrays
	//    returns a 2-D array
	//    the starting sep if it exists is eliminated
	//    that is the input "^0^1^2^" would result in "0", "1", "2" and a blank last item
	//    the ending separator always results in the last item having nothing in it
	//    null returns null, empty returns null
	
	public static byte[][] ririToArray(byte[] s, int sepBy) {
		// count number of strings;
		int strLen = 0;
		if (s == null) return null;
		strLen = s.length;
		if (strLen == 0) return null;
		int fieldCnt = 1;
		int i = 0, start = 0, stop = 0;
		// Counting starts at index 1 so a leading separator adds no field. "^0^1^2^" has
		// separators at 2, 4 and 6, giving 4 fields. Adjacent separators give empty fields.
		for (i = 1; i < strLen; i++) {
			if (s[i] == sepBy) fieldCnt++;
		}
		byte[][] outArray = new byte[fieldCnt][];
		// empty
		if (fieldCnt == 0) return outArray;
		// if 0 is starting separator
		if (s[0] == sepBy) {
			start = 1;
			stop = 1;
		}
		// there is only 1 item
		if (fieldCnt == 1) {
			// "^abc" gives "abc", and a lone "^" gives one empty field.
			outArray[0] = Arrays.copyOfRange(s, start, s.length);
			return outArray;
		}
		boolean loopDone = false, done = false;
		int whichString = 0;
		byte[] sb = null;
		i = start;
		while (!done) {
			loopDone = false;
			while (!loopDone) {
				// at end; the last byte is included unless it is a separator
				if (i >= strLen-1) {
					if (s[i] == sepBy) stop = i;
					else                stop = i+1;
					loopDone = true;
					done = true;
				}
				// not at end
				else if (s[i] == sepBy) {
					stop = i;
					loopDone = true;
				}
				// advance
				i++;
			}
			sb = Arrays.copyOfRange(s, start, stop);
			outArray[whichString++] = sb;
			// Skip the separator just consumed.
			start = stop + 1;
			loopDone = false;
		}
		// if ended with separator the last element is blank
		if (s[strLen-1] == sepBy) {
			outArray[whichString] = new byte[0];   // blank
		}
		return outArray;
	}

	/**
	 * Writes key=value pairs joined by sep, with no leading separator. A null value is written as
	 * empty, and pair order follows the HashMap.
	 */
	private static void ririBytesFromMap(HashMap<String,String>map, RtByteBuffer buffer, char sep) {
		Iterator<String> iter = map.keySet().iterator();
		String key = null, val = null;
		boolean first = true;
		while (iter.hasNext()) {
			key = iter.next();
			val = map.get(key);
			if (!first) {
				buffer.sep(sep);
			}
			else {
				first = false;
			}
			buffer.append(key);
			buffer.sep('=');
			if (val == null)  {
				buffer.append("");
			}
			else {
				buffer.append(val);
			}
		}
	}
	
	// create a string of the form ^str0^str1^str2 ....
	
	public static byte[] ririBytesFromArray(byte[][] source, int sepBy) {
		byte[] rtn = null;
		// One byte per item for its separator, plus all item bytes. {"ab","c"} gives 2 + 3 = 5
		// bytes: sep,a,b,sep,c. A single empty item gives just the separator.
		int size = source.length;
		int start = 0;
		for (int i = 0; i < source.length; i++) {
			size += source[i].length;
		}
		rtn = new byte[size];
		// empty array, just return the empty string (size 0)
		if (size == 0) {
			return rtn;
		}
		// set the starting separator
		rtn[0] = (byte)sepBy;
		start += 1;
		for (int j = 0; j < source.length; j++) {
			System.arraycopy(source[j], 0, rtn, start, source[j].length);
			start += source[j].length;
			// after every source, except for the last, add a separator
			if (j < source.length-1) {
				rtn[start] = (byte)sepBy;
				start += 1;
			}
		}
		return rtn;
	}
	
	public static ArrayList<String> ririBytesToList(byte[] bytes) {
		ArrayList<String> rtn = new ArrayList<String>();
		if (bytes.length == 0) return rtn;
		// The first byte names the separator. Only 0x1C to 0x1F are recognized; any other first
		// byte yields an empty list.
		byte sep = bytes[0];
		byte[][] items = null;
		if (sep == 0x1d || sep == 0x1e || sep == 0x1f)
			items = ririToArray(bytes, sep);
		// With 0x1C, if splitting by it yields just one item, the rest is read as 0x1D-separated
		// fields instead.
		if (sep == 0x1c) {
			items = ririToArray(bytes, sep);
			if(items.length == 1) {
				sep = 0x1d;
				items = ririToArray(Arrays.copyOfRange(bytes, 1, bytes.length), sep);
			}
		}
		if (items == null) return rtn;
		for (int i = 0; i < items.length; i++) {
			rtn.add(GuruUtilities.asString(items[i]));
		}
		return rtn;
	}

	public static String ririBytesToString(byte[] bytes) {
		// Drops the leading separator byte, so at least one byte is needed.
		return GuruUtilities.asString(Arrays.copyOfRange(bytes, 1, bytes.length));
	}

	/*
	 * Converts riri bytes to a series of smaller byte arrays. Each
	 * element of the return list is assumed to be a single byte array
	 * for example the input "+a+b+c+d+e" results in "a", "b", "c", "d", "e"
	 */
	
	public static ArrayList<byte[]> ririBytesToByteList(byte[] bytes) {
		ArrayList<byte[]> rtn = new ArrayList<byte[]>();
		if (bytes.length == 0) return rtn;
		// the first byte is the separator
		byte sep = bytes[0];
		byte[][] items = null;
		// Only 0x1D to 0x1F are recognized; 0x1C or any other first byte gives an empty list.
		if (sep == 0x1d || sep == 0x1e || sep == 0x1f)
			items = ririToArray(bytes, sep);
		if (items == null) return rtn;
		for (int i = 0; i < items.length; i++) {
			rtn.add(items[i]);
		}
		return rtn;
	}


	/*
	 * Converts a series of riri omaps into omaps,which
	 * are then returned by an arraylist. The omaps
	 * are separated by ^ chars.
	 */
	
	public static ArrayList<SmOmap> ririStringToOmaps(byte[] riri) {
		ArrayList<SmOmap> rtn = new ArrayList<SmOmap>();
		// Input must be non-empty, since ririToArray returns null for null or empty input.
		byte[][] omaps = ririToArray(riri, '\u001c');
		for (int i = 0; i < omaps.length; i++) {
			// a trailing separator leaves an empty last item, which holds no omap
			if (omaps[i].length == 0) continue;
			SmOmap map = ririAsOrderedMap(omaps[i]);
			rtn.add(map);
		}
		return rtn;
	}
	
	public static String printWithSeps(byte[] bytes) {
		if (bytes == null) return " null ";
		// Works on a copy so the caller's bytes are unchanged. This is the reverse of
		// MqttSender.convertSeps, with 0x00 also shown as '?'.
		byte[] buffer = bytes.clone();
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == 0x1c) buffer[i] = 0x5e;	// 0x1c to ^ 
			if (buffer[i] == 0x1d) buffer[i] = 0x2b;	// 0x1d to + 
			if (buffer[i] == 0x1e) buffer[i] = 0x7e;	// 0x1e to ~ 
			if (buffer[i] == 0x1f) buffer[i] = 0x60;	// 0x1f to `
			if (buffer[i] == 0x00) buffer[i] = 0x3f;	// 0x00 to ?
		}
		return new String(buffer);
	}
	
	/**
	 * Writes '^' and the optional map name. Each entry then gets '+' and key'=' (only '+' when the
	 * key is null), followed by the value. Lists and nested maps write each item or entry after
	 * '~', and values of other types write nothing.
	 */
	public static byte[] asRiriBytes(SmOmap map) {
		if (map == null) return null;
		RtByteBuffer bytes = new RtByteBuffer();
		bytes.sep('^');
		if (map.getName() != null) bytes.append(GuruUtilities.asBytes(map.getName()));
		map.forEach((k,v) -> {
			if (k == null) { bytes.sep('+'); }
			else {
				bytes.sep('+');
				bytes.append(k);
				bytes.sep('='); 
			}
			if (v.getClass() == byte[].class) { bytes.append((byte[])v); }
			if (v.getClass() == String.class) { bytes.append((String)v); }
			if (v.getClass() == SmArray.class) {
				((SmArray)v).forEach(y -> { bytes.sep('~'); bytes.append((String)y); });
			}
			if (v.getClass() == SmOmap.class) {
				if (((SmOmap)v).getName() != null) { bytes.sep('~'); bytes.append(GuruUtilities.asBytes(((SmOmap)v).getName())); }
				((SmOmap)v).forEach((k2,v2) -> { bytes.sep('~'); bytes.append(k2); bytes.sep('='); bytes.append((String)v2); });
			}
		});
		return bytes.toBytes();
	}

	public static byte[] asRiriBytes(HashMap<String,String> map, char sep) {
		if (map == null) return null;
		RtByteBuffer bytes = new RtByteBuffer();
		ririBytesFromMap(map, bytes, sep);
		return bytes.toBytes();
	}
	
	public static void main(String[] args) {
		GuruUtilities.asBytes("%4006:45:4 Show Stats");
	}
}
