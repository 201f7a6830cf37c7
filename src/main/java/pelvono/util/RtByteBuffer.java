package pelvono.util;

import java.io.ByteArrayOutputStream;

import pelvono.sm.MqttSender;

/**
 * A growable buffer of raw bytes. Text is written one byte a character.
 */
public class RtByteBuffer {
	private ByteArrayOutputStream _bytes;

	public RtByteBuffer() {
		_bytes = new ByteArrayOutputStream();
	}

	public RtByteBuffer(int size) {
		_bytes = new ByteArrayOutputStream(size);
	}

	public void append(byte b) {
		_bytes.write(b);
	}

	public void append(byte[] b) {
		_bytes.writeBytes(b);
	}

	public void append(String s) {
		append(GuruUtilities.asBytes(s));
	}

	/**
	 * Appends the text and a CFF line end.
	 */
	public void appendLine(String s) {
		append(s);
		append("\r\n");
	}

	/**
	 * Appends a separator: ^ + ~ ` become the bytes 0x1C to 0x1F, any other character itself.
	 */
	public void sep(char c) {
		append(MqttSender.convertSeps(String.valueOf(c)));
	}

	public byte[] toBytes() {
		return _bytes.toByteArray();
	}
}
