package pelvono.util;

/**
 * A sink for Pelvono log lines.
 */
public interface PelvonoLoggerInterface {
	public void log(String message);
}
