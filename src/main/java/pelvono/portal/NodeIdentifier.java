/*
 * Establishes a node's identity from gurukey.dat in the directory given as the "home" argument.
 * initialize calls createCellID only when that file is missing. It then reads the serial number,
 * private key and certificate lines from the file into the public fields. The cell name comes from
 * the "cellname" argument or defaults to "cell-" plus the id. saveKeyFile overwrites the same file
 * with given text, and guruTimeMillis is a separate clock helper.
 */
package pelvono.portal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class NodeIdentifier 
{
  /* 	
   	1) Take the home directory for security files from the arguments
	2) if home directory does not contain key file, generate it
	3) read key file
	4) take cell id from the serial number in the key file
	5) determine supplied or generate default cell name
  */
	public String homeDirPath = null;
	public String cellID = null;
	public String cellName = null;

	public BigInteger privateKeyInt = null;
	/**
	 * Set only when createCellID generates a new pair; reading the file does not restore these two
	 * fields.
	 */
	private BigInteger publicKeyInt = null;
	private BigInteger keyModulusInt = null;
	public String publicKey = null;

	public NodeIdentifier(HashMap<String, String> args) {
		initialize(args);
	}

  private void initialize(HashMap<String, String> args) {
		homeDirPath = args.get("home");
		if (!(new File(homeDirPath+File.separator+"gurukey.dat")).exists()) {
				createCellID();
		}

		File keyFile = new File(homeDirPath+File.separator+"gurukey.dat");
		Scanner din = null;
		try {
			din = new Scanner(keyFile);
			// Keys match case-insensitively, so the serialNumber, CERT and KEY lines written by
			// createCellID are found here; other lines are skipped.
			while (din.hasNext()) {
				String line = din.nextLine();
				// split cuts at every '=', so parts[1] holds only the text up to a second '='.
				String[] parts = line.split("=");
				if (parts[0].equalsIgnoreCase("serialnumber")) {
					cellID = parts[1];
				} else if (parts[0].equalsIgnoreCase("key")) {
					// The first two hex digits give a count n, and only the first 4n+4 characters
					// are kept, prefix included; a value starting "0A" keeps 10*4+4 = 44
					// characters and ignores the rest.
					int keyLength = Integer.parseInt(parts[1].substring(0,2),16) * 4 + 4;
					String keyStr = parts[1].substring(0,keyLength);
					privateKeyInt = GuruUtilities.fromHexString(keyStr);
				} else if (parts[0].equalsIgnoreCase("cert")) {
					publicKey = parts[1];
				}
			}
		} catch (FileNotFoundException e) {
		} finally {
			if (din != null) {
				din.close();
			}
		}
		// A supplied cellname wins; otherwise an id of X123 gives the name cell-X123.
		cellName = args.get("cellname");
		if (cellName == null) {
			cellName = "cell-"+cellID;
		}
  }

  /**
   * Builds a time-based cell id and a 2048-bit RSA pair. The file gets plain key=value lines
   * wrapped by writeCff, in the home directory, which is made if missing. IO errors are printed.
   */
  private void createCellID() {
		// millis of the wall clock, kept to 35 bits
		long rawTime = System.currentTimeMillis() & 0x07ffffffffL;
		// The first byte of the base-36 form is overwritten with 'X', so generated ids start with
		// X.
		byte[] timeBytes = GuruUtilities.convertBase36(rawTime);
		timeBytes[0] = 'X';
		cellID = GuruUtilities.asString(timeBytes);
		KeyPairGenerator kpg = null;
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			// Wont happen
		}
		kpg.initialize(2048);
		KeyPair kp = kpg.genKeyPair();
		RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
		RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();
		privateKeyInt = privateKey.getPrivateExponent();
		publicKeyInt = publicKey.getPublicExponent();
		keyModulusInt = publicKey.getModulus();
		RtByteBuffer keyBuffer = new RtByteBuffer();
		keyBuffer.appendLine(":INFO");
		keyBuffer.appendLine("serialNumber="+cellID);
		// CERT joins the hex of the modulus, the hex of the public exponent and the id, with no
		// separator between them.
		keyBuffer.appendLine("CERT="+GuruUtilities.toModPowHex(keyModulusInt)
								+GuruUtilities.toModPowHex(publicKeyInt)
								+cellID);
		keyBuffer.appendLine("KEY="+GuruUtilities.toModPowHex(privateKeyInt));
		keyBuffer.appendLine("NAME="+cellID);
		keyBuffer.appendLine("TITLE="+cellID);
		FileOutputStream fout = null;
		try {
			// mkdirs runs before the stream opens so that a home directory that does not exist yet
			// can receive the file.
			new File(homeDirPath).mkdirs();
			fout = new FileOutputStream(homeDirPath+File.separator+"gurukey.dat");
			// writeCff wraps the key=value buffer with a base-36 form of guruTime, and only the
			// wrapped bytes reach the disk.
			RtByteBuffer keyCff = GuruUtilities.writeCff(keyBuffer,
										GuruUtilities.convertBase36(GuruUtilities.guruTime()));
			fout.write(keyCff.toBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { fout.close(); } catch (Exception e) {}
		}
  }

	/**
	 * Overwrites gurukey.dat under homePath with the text as converted by asBytes; the directory
	 * is not created and IO errors are ignored.
	 */
	public static void saveKeyFile(String homePath, String cffData) {
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(homePath+File.separator+"gurukey.dat");
				fout.write(GuruUtilities.asBytes(cffData));
			} catch (IOException e) {
			} finally {
				try { fout.close(); } catch (Exception e) {}
			}
	}

 /**
  * Milliseconds from the start of the GMT day set on jan1_1990 up to now. Every field below the
  * day is zeroed, MILLISECOND included, because getInstance starts at the current instant.
  */
 public static Long guruTimeMillis() {
		Calendar nowCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar jan1_1990 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		jan1_1990.set(Calendar.YEAR,1990);
		jan1_1990.set(Calendar.MONTH, Calendar.JANUARY);
		jan1_1990.set(Calendar.DAY_OF_MONTH, 1);
		jan1_1990.set(Calendar.HOUR_OF_DAY, 0);
		jan1_1990.set(Calendar.MINUTE, 0);
		jan1_1990.set(Calendar.SECOND, 0);
		jan1_1990.set(Calendar.MILLISECOND, 0);
		return nowCal.getTimeInMillis() - jan1_1990.getTimeInMillis();
 }

 public static void main(String[] args) {
  // Standalone check that a JSON literal passed through Java.asJSONCompatible comes back as nested
  // Maps; it prints the top-level entries, then those under INFO.
  ScriptEngineManager seman = new ScriptEngineManager();
  ScriptEngine jsEngine = seman.getEngineByName("javascript");
  String test1 = "{\"INFO\":{\"serialNumber\":\"X1PD0ZR3\","
		+"\"CERT\":\"2000E5EFBEC9\",\"KEY\":\"200001AF9CFD5\","
		+"\"NAME\":\"X1PD0ZR3\"}}";
  String javaStr = "Java.asJSONCompatible(" + test1 + ")";
  Object results = null;
  try {
  results = jsEngine.eval(javaStr);
  } catch (ScriptException e) {
		e.printStackTrace();
		return;
  }
  Map<String,Object> map = (Map<String,Object>)results;
  map.forEach((t, u) -> System.out.println(t + "  " + u));
  map = (Map<String,Object>) map.get("INFO");
  map.forEach((t, u) -> System.out.println(t + "  " + u));
  }
}
