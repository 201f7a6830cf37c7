package pelvono.guru;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pelvono.portal.NodeIdentifier;
import pelvono.util.GuruUtilities;

/**
 * The guru's identity: the node's cell id and keys. It issues the rising sequence that time
 * stamps and Cids are made from, and signs and encrypts with the node's keys.
 */
public class GuruIdentityManager {
	private static NodeIdentifier _node = null;
	/**
	 * The last sequence issued, in guru time seconds or above.
	 */
	private static AtomicLong _lastSequence = new AtomicLong(0);

	/**
	 * Takes the node's identity and seeds the sequence above every Cid this guru has stored.
	 */
	public static void initialize(HashMap<String, String> args, GuruKeysPortal portal) {
		_node = new NodeIdentifier(args);
		long stored = portal.getMaxTimestamp(getGuruId());
		_lastSequence.accumulateAndGet(stored, Math::max);
	}

	/**
	 * Before initialize the identity is read as the launcher reads it, from the working directory.
	 */
	private static NodeIdentifier node() {
		if (_node == null) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("home", System.getProperty("user.dir"));
			_node = new NodeIdentifier(args);
		}
		return _node;
	}

	public static String getGuruId() {
		return node().cellID;
	}

	public static byte[] guruHash(byte[] bytes) {
		return GuruObjectStore.guruHash(bytes);
	}

	private static long nextSequence(long above) {
		long now = GuruUtilities.guruTime();
		return _lastSequence.accumulateAndGet(above, (last, floor) -> Math.max(Math.max(last, floor) + 1, now));
	}

	public static byte[] nextGuruTimeStamp() {
		return GuruUtilities.convertBase36(nextSequence(0));
	}

	/**
	 * The guru id followed by 8 base-36 sequence characters, above oldSequence.
	 */
	public static String newCID(Long oldSequence) {
		return getGuruId() + GuruUtilities.asString(GuruUtilities.convertBase36(nextSequence(oldSequence)));
	}

	/**
	 * The bytes as a number raised to the private key, modulo the modulus that starts the CERT.
	 */
	public static byte[] encryptToBytes(byte[] bytes) {
		String cert = node().publicKey;
		int words = Integer.parseInt(cert.substring(0, 2), 16);
		BigInteger modulus = GuruUtilities.fromHexString(cert.substring(0, 4 + words * 4));
		return new BigInteger(1, bytes).modPow(node().privateKeyInt, modulus).toByteArray();
	}

	public static byte[] encryptBlowfish(byte[] data, byte[] key) {
		return blowfish(Cipher.ENCRYPT_MODE, data, key);
	}

	public static String decryptBlowfish(byte[] data, byte[] key) {
		byte[] plain = blowfish(Cipher.DECRYPT_MODE, data, key);
		return (plain == null) ? null : GuruUtilities.asString(plain);
	}

	private static byte[] blowfish(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(mode, new SecretKeySpec(key, "Blowfish"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
}
