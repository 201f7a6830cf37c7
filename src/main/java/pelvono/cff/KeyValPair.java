package pelvono.cff;

/**
 * A key and its value, read from "key=value" text. The split is at the first '='; text with no
 * '=', or nothing before it, has a null key and is kept whole as the value.
 */
public class KeyValPair {
	private String _key = null;
	private String _val = null;

	public KeyValPair(String s) {
		this(s, false);
	}

	public KeyValPair(String s, boolean uppercaseTheKey) {
		int pos = (s == null) ? -1 : s.indexOf('=');
		if (pos <= 0) {
			_val = s;
		} else {
			_key = uppercaseTheKey ? s.substring(0, pos).toUpperCase() : s.substring(0, pos);
			_val = s.substring(pos + 1);
		}
	}

	public KeyValPair(String key, String val) {
		_key = key;
		_val = val;
	}

	public String getKey() {
		return _key;
	}

	public String getVal() {
		return _val;
	}

	@Override
	public String toString() {
		if (_key == null)
			return _val;
		return _key + "=" + _val;
	}
}
