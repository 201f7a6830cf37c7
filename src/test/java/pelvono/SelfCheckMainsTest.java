/*
 * Runs the self-check main methods of SmCborBuffer, SystemMessage, CffWriter,
 * GuruAttributesCreator and NodeIdentifier with System.out captured. Each main must finish without
 * throwing, and most must print text that the test checks. For SmCborBuffer, every printed "x
 * should equal y" line must have equal sides.
 */
package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import pelvono.cff.CffWriter;
import pelvono.guru.GuruAttributesCreator;
import pelvono.portal.NodeIdentifier;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SystemMessage;

/**
 * The mains that check themselves run to their end and print what they say they should.
 */
class SelfCheckMainsTest {

	/**
	 * Swaps System.out for a buffer, restores the original even when the main throws, and returns
	 * the captured text decoded with the default charset.
	 */
	private static String run(Runnable main) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	void selfCheckMainsRunToTheirEnd() {
		String cbor = run(() -> SmCborBuffer.main(new String[0]));
		assertTrue(cbor.contains("trailing string: end test"), cbor);
		// Each self-check line has the actual value on the left and the expected value on the
		// right, so a line "3 should equal 3" passes and "3 should equal 4" fails.
		for (String line : cbor.split("\\R")) {
			if (line.contains(" should equal ")) {
				String[] sides = line.split(" should equal ");
				assertEquals(sides[1], sides[0]);
			}
		}
		// Removing carriage returns makes the check independent of the platform's println line
		// ending.
		assertEquals("3000\n220\ntrue\n", run(() -> SystemMessage.main(new String[0])).replace("\r", ""));
		assertTrue(run(() -> CffWriter.main(new String[0])).contains("All Done"));
		// Only checked to run through without throwing.
		run(() -> GuruAttributesCreator.main(new String[0]));
		String json = run(() -> NodeIdentifier.main(new String[0]));
		assertTrue(json.contains("serialNumber  X1PD0ZR3"), json);
		assertTrue(json.contains("KEY  200001AF9CFD5"), json);
	}
}
