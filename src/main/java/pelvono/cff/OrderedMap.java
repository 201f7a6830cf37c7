package pelvono.cff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps keys and values in two parallel lists. Index i of _keys pairs with index i of _items, and
 * both always have the same length. A null key marks a bare value with no key. With duplicates
 * allowed, the same key name can appear at several indexes.
 */
public class OrderedMap implements Map {
  //--------------------------------------------------------------------
  private ArrayList _keys;      // NOTE: *COULD* use one ArrayList for both, with half the # of ArrayList accesses. But it gets messy ("interleaved in an List with 2*WIDTH positions")....
  private ArrayList _items;
  /**
   * Lazy cache of the key names; null means it is rebuilt from _keys on the next keySet().
   * Removals clear it because a HashSet cannot tell whether another entry with the same name
   * remains.
   */
  private HashSet   _keySet             = null;
  private boolean   _allowDuplicateKeynames = false;
  //--------------------------------------------------------------------
  public OrderedMap(boolean allowDuplicateKeynames) {
    _allowDuplicateKeynames = allowDuplicateKeynames;
    _keys   = new ArrayList(50);
    _items  = new ArrayList(50);
  }
  /**
   * Each element goes through add(), so "k=v" strings become keyed entries and others become bare
   * values.
   */
  public OrderedMap(String[] sa, boolean allowDuplicateKeynames) {
    _allowDuplicateKeynames = allowDuplicateKeynames;
    int len = sa == null ? 0 : sa.length;
    _keys   = new ArrayList(len);
    _items  = new ArrayList(len);
    for (int i=0; i<len; i++)
      add(sa[i]);
  }
  public OrderedMap(int initialCapacity, boolean allowDuplicateKeynames) {
    _allowDuplicateKeynames = allowDuplicateKeynames;
    _keys   = new ArrayList(initialCapacity);
    _items  = new ArrayList(initialCapacity);
  }
  public OrderedMap(List list, boolean allowDuplicateKeynames) {
    _allowDuplicateKeynames = allowDuplicateKeynames;
    int len = list == null ? 0 : list.size();
    _keys   = new ArrayList(len);
    _items  = new ArrayList(len);
    for (int i=0; i<len; i++)
      add(list.get(i));
  }
  public OrderedMap(Map map, boolean allowDuplicateKeynames) {
    _allowDuplicateKeynames = allowDuplicateKeynames;
    _keys   = new ArrayList();
    _items  = new ArrayList();
    putAll(map);
  }
  public OrderedMap(KeyValMap kvm, boolean allowDuplicateKeynames) {
    _allowDuplicateKeynames = allowDuplicateKeynames;
    _keys   = new ArrayList();
    _items  = new ArrayList();
    putAll(kvm);
  }
  //--------------------------------------------------------------------
    /**
     * Adds a value to the Map. If the value's String form is in the format "key=value", the part before the first '='
     * is stored as the key and the part after it as the value (null if nothing follows the '='). For example, for a
     * string "Color=Blue", the key will be "Color" and the value will be "Blue".
     *
     * If there is no '=', the 'value' that is passed in is stored as is and is NOT associated with any key. If that
     * same value is passed into this method again, a second identical entry will be added. (In contrast, a "key=value"
     * String is stored via 'put(..)', and so replaces a previous entry with the same key unless duplicate keynames are
     * allowed.)
     *
     * @param  {@link Object} -- The value to be added. Most typically, this will be a String, in the "key=value" format.
     * @return {@link Object} - The previous value stored under the key, as returned by 'put(..)', or null.
     */
  public Object add(Object value) {
    String s    = value == null ? null : value.toString();
    // Only the first '=' splits. "a=b=c" gives key "a" and value "b=c"; "=x" gives the empty key
    // ""; "a=" gives key "a" with a null value.
    int    pos  = s == null ? -1 : s.indexOf('=');
    if (pos < 0) {
      // We should treat the entire String, since no '=' was found, as a "value", and NOT a key-value pair.
      _keys.add(null);
      _items.add(value);
      return null;
    }
    String key  = s.substring(0, pos);
    String val;
    if (pos == (s.length() - 1))
      val = null;
    else
      val = s.substring(pos + 1);
    keySet();                                   // ensures that '_keySet' has been created
    _keySet.add(key);
    return put(key, val);
  }
  //--------------------------------------------------------------------
  public void clear() { _keys.clear(); _items.clear(); _keySet = null; }
  /**
   * The lists are copied but the stored keys and values are shared. _keySet is left null in the
   * copy and rebuilt on first use.
   */
  public Object clone() {
    OrderedMap newOne = new OrderedMap(0, _allowDuplicateKeynames);
    newOne._keys  = new ArrayList(_keys);
    newOne._items = new ArrayList(_items);
    return newOne;
  }
  public boolean containsKey(Object key) {
    if (key == null)
      return false;
    keySet();   // ensures that '_keySet' has been created
    // null is rejected first because the cache also holds null for bare values.
    return _keySet.contains(key);
  }
  public boolean containsValue(Object value) {
    Object v;
    int    len = _keys.size();
    for (int i=0; i<len; i++) {
      v = _items.get(i);
      // A stored null matches a null argument, including padding added by setValueAt.
      if ((v == null) && (value == null))
        return true;
      if (v == null)
        continue;
      if (v.equals(value))
        return true;
    }
    return false;
  }
  public Set entrySet()                                 { throw new Error("OrderedMap.entrySet() called. This method is not implemented"); }
  public Object get(Object key) { Object ob = get(0, key); return ob; }
  /**
   * Returns the first match at or after startIndex. Starting past the first match reaches later
   * entries with a repeated key name. Bare values are never matched.
   */
  public Object get(int startIndex, Object key) {
    if (key == null)
      return null;
    Object k;
    int    len = _keys.size();
    for (int i=startIndex; i<len; i++) {
      k = _keys.get(i);
      if (k == null)
        continue;
      if (k.equals(key))
        return _items.get(i);
    }
    return null;
  }
  public int getIndexFor(Object key)                    {
    if (key == null)
      return -1;
    Object k;
    int    len = _keys.size();
    for (int i=0; i<len; i++) {
      k = _keys.get(i);
      if (k == null)
        continue;
      if (k.equals(key))
        return i;
    }
    return -1;
  }
  public int getIndexForIgnoreCase(Object key) {
    if (key == null)
      return -1;
    Object k;
    int    len = _keys.size();
    for (int i=0; i<len; i++) {
      k = _keys.get(i);
      if (k == null)
        continue;
      if (k.toString().equalsIgnoreCase(key.toString()))
        return i;
    }
    return -1;
  }
  /**
   * Negative indexes give null; an index at or past size() throws IndexOutOfBoundsException.
   */
  public Object     getKeyAt(int ndx)                   { if (ndx < 0) return null; return _keys.get(ndx); }
  public String     getKeyAtAsString(int ndx)           { if (ndx < 0) return null; Object ob = _keys.get(ndx);  return ob == null ? null : ob.toString(); }
  /**
   * Example: key "a" with a null value gives "a="; a bare value is returned without any key or
   * '='.
   */
  public String     getKeyValueAt(int ndx) {
    Object key  = _keys.get(ndx);
    Object val  = _items.get(ndx);
    if (val == null) val = "";
    if (key == null) return val.toString();
    return key.toString() + '=' + (val);
  }
  public Object     getValueAt(int ndx)                 { if (ndx < 0) return null; return _items.get(ndx); }
  public String     getValueAtAsString(int ndx)         { if (ndx < 0) return null; Object ob = _items.get(ndx); return ob == null ? null : ob.toString(); }
  public String     getValueAsString(Object key)        { int ndx = getIndexFor(key); if (ndx < 0) return null; return getValueAtAsString(ndx); }
  public String     getValueAsStringIgnoreCase(Object key)  { int ndx = getIndexForIgnoreCase(key); if (ndx < 0) return null; return getValueAtAsString(ndx); }
  public boolean    isEmpty()                           { if (_keys.size() == 0) return true; return false; }
  /**
   * Returns the cache itself, so changes to it alter what containsKey reports.
   */
  public Set        keySet()                            {
    if (_keySet == null)
      _keySet = new HashSet(_keys);
    return _keySet;
  }
  public Object put(Object key, Object value) {
    int ndx;
    // With duplicates allowed, every put appends and earlier entries with the same key stay; get()
    // still returns the first. Without duplicates, an existing key is replaced in place, keeping
    // its position. A null key always appends.
    if (_allowDuplicateKeynames) {
      ndx = -1;
    } else {
      ndx = key == null ? -1 : getIndexFor(key);
    }
    Object prevVal;
    if (ndx < 0) {
      _keys.add(key);
      _items.add(value);
      prevVal = null;
    } else {
      prevVal = _items.get(ndx);
      _keys.set(ndx, key);
      _items.set(ndx, value);
    }
    if (key != null) {
      keySet(); // ensures that '_keySet' has been created
      _keySet.add(key);
    }
    return prevVal;
  }
  public Object put(KeyValPair kvp) {
    if (kvp == null)
      return null;
    String k = kvp.getKey();
    return put(k, kvp.getVal());
  }
  public void putAll(Map t) {
    if (t == null)
      return;
    // Delegates to the OrderedMap overload so order and repeated keys carry over; other maps
    // follow their own keySet order.
    if (t instanceof OrderedMap) {  // preserves order if 't' is an OrderedMap
      putAll((OrderedMap)t);
      return;
    }
    Object key;
    for (Iterator it=t.keySet().iterator(); it.hasNext();) {
      key  = it.next();
      put(key, t.get(key));
    }
  }
  public void getAll(Map t) {                           // NOTE: This method does NOT preserve duplicate keynames, if they exist. They are overwritten on 't'.
    if (t == null)
      return;
    String key;
    for (Iterator it=keySet().iterator(); it.hasNext();) {
      key = (String)it.next();
      t.put(key, get(key));
    }
  }
  public void putAll(KeyValMap kvm) {
    if (kvm == null)
      return;
    Object key;
    for (Iterator it=kvm.keySet().iterator(); it.hasNext();) {
      key = it.next();
      // Stores the plain value strings, not the KeyValPair objects, in the KeyValMap's insertion
      // order.
      put(key, kvm.getValFor(key));
    }
  }
  public void putAll(OrderedMap t) {                    // This method enables preserving order when a map is added
    if (t == null)
      return;
    Object key, val;
    int len = t.size();
    for (int i=0; i<len; i++) {
      key = t.getKeyAt(i);
      val = t.getValueAt(i);
      put(key, val);
    }
  }
  /**
   * Only the first entry with the key is removed; with duplicates, later ones remain.
   */
  public Object remove(Object key)                      { _keySet = null; int ndx = getIndexFor(key); if (ndx < 0) return null; Object prev = _items.get(ndx); _keys.remove(ndx); _items.remove(ndx); return prev; }
  public Object remove(int ndx)                         { if (ndx < 0) return null; if (ndx >= size()) return null; _keySet = null; Object prev = _items.get(ndx); _keys.remove(ndx); _items.remove(ndx); return prev; }
  public Object setValueAt(int ndx, Object key, Object value) {
    _keySet = null;
    // Pads with null key/null value pairs up to ndx. Example: size 2 and ndx 4 add bare nulls at 2
    // and 3, then set 4, leaving size 5.
    while (size() <= ndx) {
      _items.add(null);
      _keys.add(null);
    }
    Object prevVal = _items.get(ndx);
    _keys.set(ndx, key);
    _items.set(ndx, value);
    return prevVal;
  }
  public int size()                                     { return _keys.size(); }
  public String toString() {
    StringBuffer sb = new StringBuffer();
    int len = _keys.size();
    if (len > 0) sb.append(getKeyValueAt(0));
    for (int i=1; i<len; i++)
      sb.append(',').append(getKeyValueAt(i));
    return sb.toString();
  }
  /**
   * A startIndex at or past size() gives "". Entries are joined by ',' with no space.
   */
  public String toString(int startIndex) {
    StringBuffer sb = new StringBuffer();
    int len = _keys.size();
    if (len > startIndex) sb.append(getKeyValueAt(startIndex));
    for (int i=startIndex+1; i<len; i++)
      sb.append(',').append(getKeyValueAt(i));
    return sb.toString();
  }
  /**
   * Returns a copy; changing it does not touch the map.
   */
  public Collection values() { return new ArrayList(_items); }
}
