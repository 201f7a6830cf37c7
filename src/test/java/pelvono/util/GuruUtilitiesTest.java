/*
 * Checks GuruUtilities helpers together with the sm buffer types: riri text written into a CBOR
 * buffer as ordered maps, CBOR strings and a hand-built float read back, and base-36 and
 * modular-power hex conversions. Each test writes into a buffer, rewinds it and only then reads,
 * so the reads see what was written from the start.
 */
package pelvono.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import pelvono.sm.RiriUtilities;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;

class GuruUtilitiesTest {

	@Test
	void ririTextBecomesOrderedMaps() {
		SmCborBuffer payload = new SmCborBuffer();
		// Records begin at '^', the text before the first '+' is the record name, '=' splits key
		// from value, and a value starting with '~' becomes an array. This input yields three
		// maps.
		GuruUtilities.insertRiriString("^error+message=late^+view=Console^menu+value=~%4000 Run~Quit", payload);
		payload.rewind();
		SmOmap error = payload.getOmap();
		assertEquals("error", error.getName());
		assertEquals("late", error.get("message"));
		SmOmap unnamed = payload.getOmap();
		// A record that starts straight with '+' has no name.
		assertNull(unnamed.getName());
		assertEquals("Console", unnamed.get("view"));
		assertEquals(List.of("%4000 Run", "Quit"), ((SmArray) payload.getOmap().get("value")).toList());
		// Checking the end proves that exactly three maps were written.
		assertTrue(payload.atEnd());

		// a field without '=' is a value with no key, as asRiriBytes writes it
		payload = new SmCborBuffer();
		GuruUtilities.insertRiriString("^flags+on+x=1", payload);
		payload.rewind();
		assertEquals("^flags+on+x=1", RiriUtilities.printWithSeps(RiriUtilities.asRiriBytes(payload.getOmap())));
		assertTrue(payload.atEnd());
	}

	@Test
	void cborStringsAndFloatsReadBack() {
		SmCborBuffer strings = new SmCborBuffer();
		strings.put("a\uD83D\uDE00b");
		strings.put("next");
		strings.rewind();
		// The surrogate pair reads back as one '?', and the next string still decodes, so the
		// reader has moved past all of the bytes the pair took.
		assertEquals("a?b", strings.getString());
		assertEquals("next", strings.getString());

		SmCborBuffer array = new SmCborBuffer();
		array.startArray();
		// In CBOR, 0xfa starts a single-precision float and is followed by four big-endian bytes,
		// which is ByteBuffer's default order.
		array.append((byte) 0xfa);
		array.append(ByteBuffer.allocate(4).putFloat(1.5f).array());
		array.put("x");
		array.end();
		array.rewind();
		// The timeout stops the test if reading the float inside the array never returns; the
		// array prints each element after a '~'.
		assertEquals("~1.5~x", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> array.getArray().toString()));
	}

	@Test
	void base36AndKeyHexRoundTrip() {
		assertEquals("00JAFWFF", GuruUtilities.asString(GuruUtilities.convertBase36(1166395371L)));
		// Decoding is case-insensitive, and the leading zeros decode to nothing.
		assertEquals(1166395371L, GuruUtilities.convertBase36(GuruUtilities.asBytes("00jafwff")));

		BigInteger key = new BigInteger("1AF9CFD5", 16);
		// The output is a four-character header followed by the value in four-hex-digit groups, so
		// 65537 shows as 00010001 after the header.
		assertEquals("02001AF9CFD5", GuruUtilities.toModPowHex(key));
		assertEquals("020000010001", GuruUtilities.toModPowHex(BigInteger.valueOf(65537)));
		BigInteger big = BigInteger.ONE.shiftLeft(511).add(BigInteger.TEN);
		String hex = GuruUtilities.toModPowHex(big);
		// A 512-bit value takes 32 groups of four digits after the four-character header.
		assertEquals(4 + 32 * 4, hex.length());
		// Text after the digit groups does not change the parsed value.
		assertEquals(big, GuruUtilities.fromHexString(hex + "X000536D"));
	}
}
