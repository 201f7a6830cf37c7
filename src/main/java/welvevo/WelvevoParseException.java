package welvevo;

/**
 * A query entry that cannot be parsed or turned into SQL.
 */
public class WelvevoParseException extends Exception {

	public WelvevoParseException (String message) {
		super (message);
	}
}
