/*
 * Makes GATs with GuruAttributesCreator.createGatBytes under the guru's identity and reads them
 * back through GuruAttributesIndexer.convertGatToMap. The tests check the Cid, Sequence and
 * revision fields, then verify the GAT's signature by hand with the RSA modulus and exponent from
 * NodeIdentifier's public key. Blowfish encryption with a passphrase-derived key must round-trip.
 */
package pelvono.guru;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import pelvono.portal.NodeIdentifier;
import pelvono.sm.SmCborBuffer;
import pelvono.util.GuruUtilities;

/**
 * GATs made by GuruAttributesCreator with the guru's identity, read back as the indexer reads them.
 */
class GatTest {

	/**
	 * The GAT must start with a CBOR one-byte tag head before the indexer turns it into a map of
	 * strings.
	 */
	private static HashMap<String, String> gatMap(HashMap<String, String> objAttrs, byte[] body) {
		byte[] gat = GuruAttributesCreator.createGatBytes(objAttrs, new HashMap<>(), body);
		assertEquals((byte) 0xD8, gat[0]);
		return GuruAttributesIndexer.convertGatToMap(gat);
	}

	@Test
	void gatReadsBackAndRevisionsRise() {
		byte[] body = GuruUtilities.asBytes("quick brown fox");
		HashMap<String, String> attrs = new HashMap<>();
		attrs.put("ri.sys.Title", "fox");
		HashMap<String, String> first = gatMap(attrs, body);
		String cid = first.get("ri.sys.Cid");
		// The Cid is 16 characters, and its last 8 are the Sequence.
		assertEquals(16, cid.length());
		assertEquals(GuruIdentityManager.getGuruId(), first.get("Creator"));
		assertEquals(cid, first.get("Cid"));
		assertEquals(cid, first.get("RevisionOf"));
		assertEquals(cid.substring(8), first.get("Sequence"));
		assertEquals(GuruObjectStore.guruHashAsString(body), first.get("ObjHash"));
		assertEquals("fox", first.get("ri.sys.Title"));
		// "quick brown fox" is 15 bytes, which is the recorded ObjSize.
		assertEquals("15", first.get("ri.sys.ObjSize"));

		HashMap<String, String> revision = new HashMap<>();
		// Passing the earlier Cid as both Cid and RevisionOf makes a new revision of the same
		// object.
		revision.put("ri.sys.Cid", cid);
		revision.put("ri.sys.RevisionOf", cid);
		HashMap<String, String> second = gatMap(revision, body);
		assertEquals(cid, second.get("RevisionOf"));
		// The new revision's Sequence sorts after the first one's as a string.
		assertTrue(second.get("Sequence").compareTo(first.get("Sequence")) > 0);
	}

	@Test
	void signatureChecksWithThePublicExponent() {
		HashMap<String, String> attrs = new HashMap<>();
		byte[] gat = GuruAttributesCreator.createGatBytes(attrs, new HashMap<>(), new byte[] { 1, 2, 3 });
		// tag 134 and its array of four: the hash of all before them, objHash, guru id, signature
		int at = 0;
		// Scans for the tag head and the array-of-four head whose following 20 bytes equal the
		// guruHash of everything before the array. Those bytes start at at + 4, after the one-byte
		// byte-string head at at + 3. Requiring the hash to match keeps chance byte patterns from
		// being taken as the start.
		while (!(gat[at] == (byte) 0xD8 && gat[at + 1] == (byte) 134 && gat[at + 2] == (byte) 0x84
				&& Arrays.equals(GuruIdentityManager.guruHash(Arrays.copyOf(gat, at + 3)), Arrays.copyOfRange(gat, at + 4, at + 24))))
			at++;
		SmCborBuffer items = new SmCborBuffer(Arrays.copyOfRange(gat, at + 3, gat.length));
		byte[] attrHash = items.getByteArray();
		byte[] objHash = items.getByteArray();
		assertEquals(GuruIdentityManager.getGuruId(), items.getString());
		byte[] signature = items.getByteArray();

		// The public key hex begins with two hex digits giving a word count. The modulus hex
		// covers those first 4 characters plus 4 per word, and the exponent is the rest: with 10
		// as the first two digits, words is 16 and the modulus takes the first 68 characters.
		String cert = new NodeIdentifier(home()).publicKey;
		int words = Integer.parseInt(cert.substring(0, 2), 16);
		String modulusHex = cert.substring(0, 4 + words * 4);
		BigInteger modulus = GuruUtilities.fromHexString(modulusHex);
		BigInteger exponent = GuruUtilities.fromHexString(cert.substring(modulusHex.length()));
		// The signature, raised to the exponent mod the modulus, must give the 40 bytes of the
		// attribute hash followed by the object hash, read as an unsigned number.
		byte[] both = new byte[40];
		System.arraycopy(attrHash, 0, both, 0, 20);
		System.arraycopy(objHash, 0, both, 20, 20);
		assertEquals(new BigInteger(1, both), new BigInteger(1, signature).modPow(exponent, modulus));
	}

	/**
	 * Reads the identity kept in the working directory, the one the signature is checked against.
	 */
	private static HashMap<String, String> home() {
		HashMap<String, String> args = new HashMap<>();
		args.put("home", System.getProperty("user.dir"));
		return args;
	}

	@Test
	void blowfishRoundTrip() {
		// The Blowfish key is the first 16 bytes of the passphrase's guruHash.
		byte[] key = Arrays.copyOf(GuruIdentityManager.guruHash(GuruUtilities.asBytes("pass phrase")), 16);
		byte[] secret = GuruIdentityManager.encryptBlowfish(GuruUtilities.asBytes("serialNumber=X1"), key);
		assertEquals("serialNumber=X1", GuruIdentityManager.decryptBlowfish(secret, key));
	}
}
