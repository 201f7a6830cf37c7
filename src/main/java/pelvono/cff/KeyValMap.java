package pelvono.cff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps KeyValPair entries in a LinkedHashMap keyed by each pair's key, so iteration follows
 * first-insertion order. Replacing an existing key keeps its original position.
 */
public class KeyValMap {
  //--------------------------------------------------------------------
  private static boolean _comparesBasedOnValuesNotReferences = false;
  private static final byte[] _sepArray_1c1d = {(byte)0x1c, (byte)0x1d};

  protected int _ririLevel = 1;
  private LinkedHashMap _map = null;
  //--------------------------------------------------------------------
  public KeyValMap() {
    super();
    initFrom(null, 0);
  }
  public KeyValMap(String[] sa) {
    super();
    initFrom(sa, 0);
  }
  public KeyValMap(String[] sa, boolean uppercaseTheKey) {
    super();
    initFrom(null, 0);
    int len = sa == null ? 0 : sa.length;
    for (int i = 0; i<len; i++)
      put(new KeyValPair(sa[i], uppercaseTheKey));
  }
  public KeyValMap(String[] sa, int startIndex) {
    super();
    initFrom(sa, startIndex);
  }
  public KeyValMap(String[] sa, int startIndex, boolean doTrim) {
    super();
    initFrom(null, 0);
    int len = sa == null ? 0 : sa.length;
    for (int i = startIndex; i<len; i++)
      put(new KeyValPair(doTrim && sa[i] != null ? sa[i].trim() : sa[i]));
  }
  public KeyValMap(KeyValPair[] kvpa) {
    super();
    initFrom(null, 0);
    int cnt = kvpa == null ? 0 : kvpa.length;
    for (int i = 0; i<cnt; i++)
      put(kvpa[i]);
  }
  public KeyValMap(List list) {
    super();
    initFrom(null, 0);
    if (list == null)
      return;
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      Object ob = iter.next();
      if (ob == null)
        continue;
      if (ob instanceof KeyValPair)
        put((KeyValPair)ob);
      else
        put(new KeyValPair(ob.toString()));
    }
  }
  public KeyValMap(KeyValPair kvp) {
    super();
    initFrom(null, 0);
    put(kvp);
  }
  /**
   * Shallow copy: the new map holds the same KeyValPair objects, in the same order. A null
   * argument throws NullPointerException.
   */
  public KeyValMap(KeyValMap kvm) {
    super();
    _map = new LinkedHashMap(kvm._map);
  }
  //--------------------------------------------------------------------
  private void initFrom(String[] sa, int startIndex) {
    initFrom(sa, startIndex, false);
  }
  private void initFrom(String[] sa, int startIndex, boolean uppercaseTheKey) {
    _map = new LinkedHashMap();
    if (sa == null)
      return;
    int len = sa.length;
    for (int i = startIndex; i<len; i++)
      put(new KeyValPair(sa[i], uppercaseTheKey));
  }
  //--------------------------------------------------------------------
  public static void setComparesBasedOnValuesNotReferences(boolean b) {
    _comparesBasedOnValuesNotReferences = b;
  }
  //--------------------------------------------------------------------
  public int hashCode() {
    // Identity is the default; the value-based mode below applies only while the static flag is
    // set.
    if (! _comparesBasedOnValuesNotReferences)
      return super.hashCode();
    Iterator iter = keys();
    // Summing makes the result independent of iteration order; int overflow simply wraps around.
    int sum = 0;
    while (iter.hasNext()) {
      Object key = iter.next();
      if (key != null)
        sum += key.toString().hashCode();
      // get() returns the stored KeyValPair, so this hashes that entry's toString(), not the bare
      // value string.
      Object val = get(key);
      if (val != null)
        sum += val.toString().hashCode();
    }
    return sum;
  }
  public boolean equals(Object ob) {
    if (! _comparesBasedOnValuesNotReferences)
      return super.equals(ob);
    if (ob == null)
      return false;
    if (! (ob instanceof KeyValMap))
      return false;
    KeyValMap kvm = (KeyValMap)ob;
    // Equal sizes plus every key here having an equal value there is enough. A key missing in the
    // other map and a pair holding a null value both read as null and count as equal.
    int len = size();
    if (len != kvm.size())
      return false;
    Iterator iter = keys();
    while (iter.hasNext()) {
      Object key = iter.next();
      Object thisVal = getValFor(key);          // (returns the .Val portion of these keys)
      Object thatVal = kvm.getValFor(key);
      if ((thisVal == null) && (thatVal != null))
        return false;
      if ((thisVal != null) && (thatVal == null))
        return false;
      if ((thisVal == null) && (thatVal == null))
        continue;
      if (! thisVal.equals(thatVal))
        return false;
    }
    return true;
  }
  //--------------------------------------------------------------------
  public void clear() { _map.clear(); }
  public boolean containsKey(Object key)        { return _map.containsKey(key); }
  public boolean containsValue(Object key)      { return _map.containsValue(key); }
  public Set entrySet()                         { return _map.entrySet(); }
  public KeyValPair get(Object keyname)         { return (KeyValPair)_map.get(keyname); }
  public KeyValPair getKvp(Object keyname)      { return (KeyValPair)_map.get(keyname); }
  /**
   * Returns null both for a missing key and for a pair whose value is null. Any entry that is not
   * a KeyValPair is reported on stderr and its toString() returned.
   */
  public String getValFor(Object keyname)  {
    Object ob = _map.get(keyname);
    if (ob == null)
      return null;
    if (ob instanceof KeyValPair)
      return ((KeyValPair)ob).getVal();
    System.err.println("DEBUG: ILLEGAL ENTRY IN KeyValMap. (An entry was found which is not a KeyValPair!): [" + ob + "]");
    return ob.toString();
  }
  /**
   * The numeric getters return 0 for a missing key, a null value or text that does not parse, so 0
   * cannot be told apart from a stored "0".
   */
  public byte getValForAsByte(Object keyname) {
    try {
      return Byte.parseByte(getValFor(keyname));
    } catch (Exception e) {
      return 0;
    }
  }
  public int getValForAsInt(Object keyname) {
    try {
      return Integer.parseInt(getValFor(keyname));
    } catch (Exception e) {
      return 0;
    }
  }
  public long getValForAsLong(Object keyname) {
    try {
      return Long.parseLong(getValFor(keyname));
    } catch (Exception e) {
      return 0;
    }
  }
  /**
   * Besides the 0 fallback, "NaN" and "Infinity" parse normally here.
   */
  public double getValForAsDouble(Object keyname) {
    try {
      return Double.parseDouble(getValFor(keyname));
    } catch (Exception e) {
      return 0;
    }
  }
  public boolean getValForAsBoolean(Object keyname) {
    String s = getValFor(keyname);
    if (s == null)
      return false;
    // Case-insensitive. Only "true", "yes", "1" and "ok" are true; anything else, including "on"
    // or "y", is false.
    if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("ok"))
      return true;
    return false;
  }
  //--------------------------------------------------------------------
  public boolean isEmpty()      { return _map.isEmpty(); }
  public Iterator  keys()       { return _map.keySet().iterator(); }
  public Set keySet()           { return _map.keySet(); }
  //--------------------------------------------------------------------
  public void         put(String key, String val)         { _map.put(key, new KeyValPair(key, val)); }
  /**
   * Null pairs are ignored. The map key is the pair's own key, so a later pair with the same key
   * replaces the earlier one.
   */
  public void         put(KeyValPair kvp)                 { if (kvp == null) return; _map.put(kvp.getKey(), kvp); }
  /**
   * Copies the other map's pairs by reference. On a shared key the incoming pair wins, but the key
   * keeps its position here.
   */
  public void         put(KeyValMap kvm)                  {
    if (kvm == null) return;
    Iterator iter = kvm.keys();
    while (iter.hasNext()) {
      Object key = iter.next();
      if (key != null)
        _map.put(key, kvm.get(key));
    }
  }
  // NOTE: The putIfNE methods only put the entry if no entry exists yet for the key, so an existing value is not overwritten.
  public void         putIfNE(String key, String val) { if (_map.get(key) == null) _map.put(key, new KeyValPair(key, val)); }
  /**
   * A key mapped to null counts as absent. A null kvp throws NullPointerException when its key is
   * read.
   */
  public void         putIfNE(KeyValPair kvp) {
    String key = kvp.getKey();
    if (_map.get(key) == null)
      _map.put(key, kvp);
  }
  public Object remove(Object key)      { return _map.remove(key); }
  /**
   * Returns how many of the given keys were present; a name listed twice is counted once.
   */
  public int removeThese(String[] keys) {
    int     len = keys == null ? 0 : keys.length;
    int     cnt = 0;
    Object  ob;
    for (int i = 0; i<len; i++) {
      ob = _map.remove(keys[i]);
      if (ob != null)
        cnt++;
    }
    return cnt;
  }
  //--------------------------------------------------------------------
  public void setRiriLevel(int level) {
    _ririLevel = level;
  }
  //--------------------------------------------------------------------
  public int size()                 { return _map.size(); }
  public Collection values()        { return _map.values(); }
  public Iterator   inOrder()       { return _map.values().iterator(); }
  //--------------------------------------------------------------------
    /**
     * Returns a user-oriented summary of the keys: the title (or name) followed by the
     * abbreviated remaining keys in brackets. System keys such as owner, signer, creation
     * date and copies are hidden, and Cid and RevisionOf unless requested.
     *
     * @return {@link String}
     */
  public String userViewOfKeys(boolean showCidAndRid) {
    // Works on a copy so this map keeps its system keys.
    KeyValMap copy = new KeyValMap(this);
    copy.removeThese(new String[]{"ri.sys.Obsoleted", "ri.sys.Owner",
            "local.ri.sys.Signer", "ri.sys.CreationDate",
            "local.ri.sys.Copy1", "local.ri.sys.Copy2",
            "local.ri.sys.Copy3", "local.ri.sys.Copy4",
            "local.ri.sys.Copy5", "local.ri.sys.Copy6",
            "local.ri.sys.Copy7", "local.ri.sys.Copy8" });
    if (! showCidAndRid) {
      // Do not show the Cid or RevisionOf
      copy.removeThese(new String[]{"ri.sys.Cid", "ri.sys.RevisionOf"});
    }
    String title = copy.getValFor("ri.sys.Title");
    String name  = copy.getValFor("ri.sys.Name");
    copy.remove("ri.sys.Title");                    // (these methods return null on failure)
    // Title is always dropped from the brackets. Name is dropped too when it equals the title or
    // stands in for a missing title; a differing name stays listed. Example: {ri.sys.Title=Report,
    // ri.sys.Name=Report, ri.sys.Size=3} gives "Report [Size=3]".
    if ((title != null) && (title.equals(name))) {
      copy.remove("ri.sys.Name");                   // (NOT 'getValFor()' here!)
    } else if (title == null) {
      title = name;
      copy.remove("ri.sys.Name");                   // (NOT 'getValFor()' here!)
    }
    if (title == null)
      title = "";
    return title + " [" + copy.toStringAbbrev(true) + "]";
  }
  public String toStringAbbrev() { return toStringAbbrev(true); }
  public String toStringAbbrev(boolean spaceEmOut) {
    return toStringAbbrev(spaceEmOut, true);
  }
  public String toStringAbbrev(boolean spaceEmOut, boolean includeSecurityKeys) {
    // NOTE: IF True == spaceEmOut, then valid keyName=val pairs are separated by a comma-space. If False == spaceEmOut, then ','. Names and values do not have whitespace padding either way.
    StringBuffer    sb = new StringBuffer();
    boolean         firstOne = true;
    String          key, val, s;
    Object          ob;

    for (Iterator iter = _map.keySet().iterator(); iter.hasNext();) {
      ob  = iter.next();
      key = ob == null ? null : ob.toString();
      // Skip security-related keys unless they are to be included.
      if (! includeSecurityKeys) {
        // The match is against the whole key and ignores case, so a dotted key such as "x.Signer"
        // is not skipped here.
        if ((key != null) && (key.equalsIgnoreCase("SIGNER") || key.equalsIgnoreCase("SIGN") || key.equalsIgnoreCase("ObjHash") || key.equalsIgnoreCase("AttrHash")))
          continue;
      }
      val = null;
      ob  = _map.get(key);
      // Entries that are not KeyValPairs are shown with an empty value.
      if (ob instanceof KeyValPair)
            val = ((KeyValPair)ob).getVal();
      s = getAbbrevKeyValString(key, val, false);            // NOTE that whitespace padding is controlled below, exclusively, via 'spaceEmOut'
      if (s != null) {
        if (firstOne)
          firstOne = false;
        else
          sb.append(spaceEmOut ? ", " : ",");
        sb.append(s);
      }
    }
    return sb.toString();
  }
  //--------------------------------------------------------------------
    /**
     * Returns a shortened version of a Guru key, suitable for displaying to human Guru clients. This method does no
     * looking inside of the Guru database, it simply chops off the first part, up to and including the last period.
     *
     * @param {@link String} - The key to abbreviate.
     *
     * @return {@link String} - The abbreviated key. If there is no period, or the key ends with a period, the original
     *                          'key' String is returned as is. A null or empty key gives "".
     */
  public static String getGuruKeyAbbreviation(String key) {
    // Examples: "ri.sys.Title" gives "Title". "Title" has no period (pos is -1) and is returned
    // whole. "a.b." ends with a period and is returned unchanged.
    int     len = key == null ? 0 : key.length();
    if (len == 0)
      return "";
    int pos = key.lastIndexOf('.');
    if (pos < (len - 1))
      key = key.substring(pos + 1);
    return key;
  }
  /**
   * Returns the abbreviated key joined to the value by '=' (or " = " if spaceEmOut); a null value becomes "".
   *
   * @param {@link String} key
   * @param {@link String} val
   * @param {boolean}      spaceEmOut
   *
   * @return {@link String}
   */
  public static String getAbbrevKeyValString(String key, String val, boolean spaceEmOut) {
    // Example: key "ri.sys.Size" with a null val gives "Size=", or "Size = " with spaceEmOut.
    if (val == null) val = "";
    String eq = spaceEmOut ? " = " : "=";
    return getGuruKeyAbbreviation(key) + eq + val;
  }
  /**
   * A null array gives an empty array; a null element yields "".
   */
  public static String[] getGuruKeyAbbreviationsFor(String[] keyNames) {
    int len = keyNames == null ? 0 : keyNames.length;
    String[] abbrev = new String[len];
    for (int i=0; i<len; i++)
      abbrev[i] = getGuruKeyAbbreviation(keyNames[i]);
    return abbrev;
  }
  /**
   * A null list gives an empty list; null elements become "".
   */
  public static List getGuruKeyAbbreviationsFor(List keyNames) {
    int len = keyNames == null ? 0 : keyNames.size();
    ArrayList abbrev = new ArrayList();
    Object     ob;
    for (int i=0; i<len; i++) {
      ob = keyNames.get(i);
      if (ob == null) ob = "";
      abbrev.add(getGuruKeyAbbreviation(ob.toString()));
    }
    return abbrev;
  }
}
