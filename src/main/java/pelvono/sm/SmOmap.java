package pelvono.sm;

import java.util.HashMap;
import java.util.function.BiConsumer;

/**
 * Data structure for ordered maps. Insertion order is preserved.
 * 
 */
public class SmOmap {
    /**
     * The internal buffer of data that defines this map. The list is assumed
     * to have a tag and a string naming the object, followed by alternating
     * keys and values, all represented in standard cbor format. There are no
     * safety checks!
     */
    private SmCborBuffer _contents;

    /**
     * The map is closed at once, so add can always back over a final end marker.
     */
    public SmOmap(String name) {
        _contents = new SmCborBuffer();
        _contents.startOmap(name);
        _contents.end();
    }

    public SmOmap(byte[] bytes) {
        _contents = new SmCborBuffer(bytes);
    }

    /**
     * 
     * @return TRUE if we are at end of the CBOR array.
     */
    public boolean atEnd() {
        return _contents.atArrayEnd();
    }

    /**
     * Go to the beginning of this ordered list
     */
    public void rewind() {
        _contents.rewind();
    }

    public byte[] toBytes() {
        return _contents.toBytes();
    }

    /**
     * 
     * @param key
     *          check for this key in the map
     * @return TRUE if the key is present
     */
    public boolean containsKey(final String key) {
        rewind();
        _contents.skipArrayStart();
        _contents.getTag();
        _contents.getString(); // skip name
        String test = _contents.getString();
         
        // Keys match ignoring case and the first match wins. Because add never checks for
        // duplicates, later pairs with the same key are reachable only through getNext.
        while (!_contents.atEnd() && test!=null && !test.equalsIgnoreCase(key)) {
            _contents.skip(); // skip the value
            test = _contents.getString();
        }
        if (test == null) {
            return false;
        }
        if (!test.equalsIgnoreCase(key)) {
            return false;
        }
        return true;
    }

    /**
     * Get the value of the first occurrence of a given key.
     * 
     * @param key
     *          get the value for this key, if defined
     * @return the value for this key, or NULL if not defined
     */
    public Object get(final String key) {
        rewind();
        _contents.skipArrayStart();
        _contents.getTag();
        _contents.getString(); // skip name
        String test = _contents.getString();
         
        while (!_contents.atEnd() && test!=null && !test.equalsIgnoreCase(key)) {
            _contents.skip(); // skip the value
            test = _contents.getString();
        }
        if (test == null) {
            return null;
        }
        if (!test.equalsIgnoreCase(key)) {
            return null;
        }
        return _contents.getObject();
    }

    /**
     * Get the value of the next occurrence of a given key.
     * 
     * @param key
     *          get the value for this key, if defined
     * @return the value for this key, or NULL if not defined
     */
    public Object getNext(final String key) {
        // This continues from the current cursor, so it only finds later occurrences after a call
        // to get or a previous getNext. To start over, call get.
        String test = _contents.getString();
         
        while (!_contents.atEnd() && test!=null && !test.equalsIgnoreCase(key)) {
            _contents.skip(); // skip the value
            test = _contents.getString();
        }
        if (test == null) {
            return null;
        }
        if (!test.equalsIgnoreCase(key)) {
            return null;
        }
        return _contents.getObject();
    }
    /**
     * get the name of this omap, if defined.
     * 
     * @return the name of this omap, if defined. NULL if not.
     */
    public String getName() {
        this.rewind();
        _contents.skipArrayStart();
        _contents.getTag(); // skip tag

        return _contents.getString();
    }

    /**
     * iterate over the map in order and call the consumer with each key and
     * value.
     * 
     * @param consumer
     */
    public void forEach(final BiConsumer<String, Object> consumer) {
        this.rewind();
        _contents.skipArrayStart();
        _contents.getTag(); // skip over tag
        _contents.getString(); //skip over name
        // This leaves the cursor at the end of the map, since it rewinds and then reads every
        // pair.
        while (! this.atEnd()) {
             consumer.accept(_contents.getString(),_contents.getObject());
        }
    }

    public void add(final String key, final String value) {
        // The buffer always ends with a closing marker, so it is removed before the pair is
        // written and restored after. Writing first would put the pair outside the map.
        _contents.backupOverEnd();
        _contents.put(key);
        _contents.put(value);
        _contents.end();
    }
    
    public void add(final String key, Object value) {
        _contents.backupOverEnd();
        _contents.put(key);
        _contents.put(value);
        _contents.end();
    }
    
    @Override
    public String toString() {
        // The output takes the form ^name+key=value+key=value. For example, name "led" with the
        // pair state=on gives "^led+state=on".
        StringBuilder builder = new StringBuilder();

        builder.append('^');
        String name = getName();
        if (name!=null) {
            builder.append(name);
        }
        this.forEach((k, v) -> {
            builder.append('+');
            builder.append(k);
            builder.append('=');
            builder.append(v);
        });
        return builder.toString();
    }
    
    public HashMap<String,String> toMap(){
        HashMap<String, String> map = new HashMap<String, String>();
        // Every value must be a String, or the cast throws ClassCastException. Keys are
        // case-sensitive here, so keys that lookups treat as equal stay separate, and an exact
        // repeat keeps the last value.
        this.forEach((k,v)  -> {map.put(k,(String)v);});
        return map;
     }
}
