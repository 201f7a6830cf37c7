package pelvono;

/**
 * The output that {@link PelvonoEmitLogger} forwards to: each line goes to standard output.
 */
public class PelvonoEmit {

	public static void out(String message) {
		System.out.println(message);
	}

}
