package pelvono.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;

import pelvono.cff.CffWriter;
import pelvono.guru.GuruObjectStore;
import pelvono.portal.NodeIdentifier;
import pelvono.sm.MqttSender;
import pelvono.sm.RiriUtilities;
import pelvono.sm.SmCborBuffer;

/**
 * Byte, text and number conversions shared by the guru and the portals.
 */
public class GuruUtilities {

	/**
	 * One byte a character (ISO-8859-1).
	 */
	public static byte[] asBytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * One character a byte (ISO-8859-1); null gives "".
	 */
	public static String asString(byte[] bytes) {
		if (bytes == null)
			return "";
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	public static String hexIt(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * Upper-case base-36 digits, zero-padded to 8.
	 */
	public static byte[] convertBase36(long value) {
		String digits = Long.toString(value, 36).toUpperCase();
		while (digits.length() < 8)
			digits = "0" + digits;
		return asBytes(digits);
	}

	public static Long convertBase36(byte[] digits) {
		return Long.valueOf(asString(digits), 36);
	}

	/**
	 * Seconds since 1990-01-01 GMT.
	 */
	public static long guruTime() {
		return NodeIdentifier.guruTimeMillis() / 1000;
	}

	/**
	 * A 4-digit header (the count of 16-bit words in two hex digits, then "00") followed by the
	 * number in upper-case hex, four digits a word.
	 */
	public static String toModPowHex(BigInteger number) {
		int words = (number.bitLength() + 15) / 16;
		StringBuilder hex = new StringBuilder(number.toString(16).toUpperCase());
		while (hex.length() < words * 4)
			hex.insert(0, '0');
		return String.format("%02X00", words) + hex;
	}

	public static BigInteger fromHexString(String modPowHex) {
		int words = Integer.parseInt(modPowHex.substring(0, 2), 16);
		return new BigInteger(modPowHex.substring(4, 4 + words * 4), 16);
	}

	public static int findFirstByte(byte[] bytes, byte b) {
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == b)
				return i;
		}
		return -1;
	}

	/**
	 * The text after "key=" up to the next sep byte, or null when the key is absent.
	 */
	public static String findValueForKey(byte[] bytes, String key, int sep) {
		String text = asString(bytes);
		int pos = text.indexOf(key + "=");
		if (pos < 0)
			return null;
		int start = pos + key.length() + 1;
		int end = text.indexOf((char) sep, start);
		return text.substring(start, end < 0 ? text.length() : end);
	}

	public static HashMap<String, String> stringsAsHashMap(String[] keyVals) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String keyVal : keyVals) {
			int pos = keyVal.indexOf('=');
			if (pos > 0)
				map.put(keyVal.substring(0, pos), keyVal.substring(pos + 1));
		}
		return map;
	}

	public static byte[] getFile(File file) {
		return GuruObjectStore.getFile(file.getPath());
	}

	public static byte[] getFile(String name) {
		return GuruObjectStore.getFile(name);
	}

	/**
	 * Appends the ordered maps of a riri text such as "^error+message=late" to the payload.
	 */
	public static void insertRiriString(String riri, SmCborBuffer payload) {
		RiriUtilities.ririStringToOmaps(MqttSender.convertSeps(riri)).forEach(omap -> payload.put(omap));
	}

	/**
	 * Wraps the body as a CFF file: the stamp line, the body, then the checksum block.
	 */
	public static RtByteBuffer writeCff(RtByteBuffer body, byte[] stamp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (CffWriter writer = new CffWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1))) {
			writer.putLine(asString(stamp));
			writer.write(asString(body.toBytes()));
			writer.writeTheChecksum();
		} catch (IOException e) {
			e.printStackTrace();
		}
		RtByteBuffer rtn = new RtByteBuffer();
		rtn.append(out.toByteArray());
		return rtn;
	}
}
