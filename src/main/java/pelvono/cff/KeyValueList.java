package pelvono.cff;

import java.util.ArrayList;

/**
 * The values of one CFF pattern line in their order, each as a KeyValPair whose key may be null.
 */
public class KeyValueList extends ArrayList<KeyValPair> {

	public void add(String key, String val) {
		add(new KeyValPair(key, val));
	}
}
