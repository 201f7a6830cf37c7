package pelvono;

import pelvono.util.PelvonoLoggerInterface;

/**
 * Implementation of {@link PelvonoLoggerInterface} that prints to the application
 * console
 *
 */
public class PelvonoConsoleLogger implements PelvonoLoggerInterface {
	

	/**
	 * Each message goes on its own line on standard output.
	 */
	@Override
	public void log(String message) {
		System.out.println(message);
	}

}
