package pelvono;

import pelvono.util.PelvonoLoggerInterface;

/**
 * Provides a default Pelvono logger that prints to the application console. Can be
 * set to a different logger if desired. This logger is intended to be utilized
 * as a simple means to monitor behavior of Pelvono elements.
 *
 */
public class PelvonoLogger {
	
	/**
	 * One shared static. Replacing it changes where every later log call goes.
	 */
	public static PelvonoLoggerInterface defaultLogger = new PelvonoConsoleLogger();
	
}
