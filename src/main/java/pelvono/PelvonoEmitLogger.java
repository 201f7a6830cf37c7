package pelvono;

import pelvono.util.PelvonoLoggerInterface;

/**
 * Implementation of {@link PelvonoLoggerInterface} that forwards messages to
 * {@link PelvonoEmit}
 *
 */
public class PelvonoEmitLogger implements PelvonoLoggerInterface {
	

	/**
	 * Output lands wherever PelvonoEmit.out sends it.
	 */
	@Override
	public void log(String message) {
		PelvonoEmit.out(message);
	}

}
