package pelvono.guru;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import pelvono.util.GuruUtilities;

///////////////////////////////////////////////////////////////////////////////
/**
 * object store
 */

public class GuruObjectStore
{
	/**
	 * Files in both directories are named by the hex form of the SHA digest of their content, so a
	 * name identifies the bytes.
	 */
	private File _gatDirectory = null;
	private File _objDirectory = null;

	public GuruObjectStore(String gat, String obj)
	{
		_gatDirectory = new File(gat);
		// Only the gat directory is created. The obj directory must already exist, or
		// saveGuruObject cannot open its output file.
		_gatDirectory.mkdirs();

		_objDirectory = new File(obj);
        }

	//////////////////////////////////////////////////////
	/**
	 * Does secure hashing of bytes
	 */
	public static byte[] guruHash(byte[] bytes)
	{
		MessageDigest md = null;
		try {
			// "SHA" selects SHA-1, whose digest is 20 bytes.
			md = MessageDigest.getInstance("SHA");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md.digest(bytes);
	}

	//////////////////////////////////////////////////////
	/**
	 * Saves bytes as a file named by guru hash
	 */
	public File saveGuruObject(byte[] bytes, String hash)
	{
		// hash is used as the file name as given, with no check that it matches bytes.
		File f =  new File(_objDirectory.getAbsolutePath() + File.separatorChar + hash);

		// An existing file is returned untouched, since an equal name implies equal content under
		// this naming.
		if(f.exists()) {
		    return f;
		}

		FileOutputStream dout = null;
		boolean written = false;
		try {
			dout = new FileOutputStream(f);
			dout.write(bytes);
			written = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {dout.close();} catch (Exception e1) {}
		}
		// A failed write leaves no partial file behind and gives null.
		if (!written) {
			f.delete();
			return null;
		}
		
		return f;
	}

	//////////////////////////////////////////////////////
	/**
	 * Saves a GAT file named by guru hash
	 */
	public File saveGuruGat(byte[] bytes, String hash)
	{
		File f =  new File(_gatDirectory.getAbsolutePath() + File.separatorChar + hash + ".gat");

		// Unlike saveGuruObject, an existing GAT yields null (as a failed write does), so callers
		// can tell "already stored" from "newly written".
		if(f.exists())
			return null;

		FileOutputStream dout = null;
		boolean written = false;
		try {
			dout = new FileOutputStream(f);
			dout.write(bytes);
			written = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {dout.close();} catch (Exception e1) {}
		}
		// A failed write leaves no partial file behind and gives null.
		if (!written) {
			f.delete();
			return null;
		}
		
		return f;
	}

	//////////////////////////////////////////////////////
	/**
	 * Returns file name where the object was stored, or null if it could not be written
	 */
	public String hashAndSaveGuruObject(byte[] bytes)
	{
		byte[] hash = guruHash(bytes);
		
		File f = saveGuruObject(bytes, convertHashToString(hash));
	    return (f == null) ? null : f.getAbsolutePath(); 
	}

	//////////////////////////////////////////////////////
	/**
	 * Returns file where GAT file was stored
	 */
	public File hashAndSaveGuruGat(byte[] bytes)
	{
		byte[] hash = guruHash(bytes);
		
		return saveGuruGat(bytes, convertHashToString(hash));
	}

	//////////////////////////////////////////////////////
	/**
	 * Returns a listing of all GATs currently in the repository
	 */
	public File[] listGatFiles() {
		// The extension match ignores case, so ".GAT" is listed too.
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".gat");
			}
		};

		// listFiles returns null when the directory is missing or cannot be read.
		File[] list = _gatDirectory.listFiles(filter);

		return list;
	}

	//////////////////////////////////////////////////////
	/**
	 * Converts hash to HEX String
	 */
	public static String convertHashToString(byte[] hash)
	{
		return GuruUtilities.hexIt(hash);
	}

	//////////////////////////////////////////////////////
	/**
	 * Hashes an object and converts to a hex string
	 */
	public static String guruHashAsString(byte[] object) {
		return GuruUtilities.hexIt(guruHash(object));
	}

	//////////////////////////////////////////////////////
	/**
	 * Gets a named file as byte array and verifies hash
	 */
	public static byte[] getVerifiedFile(String name) {
		File file = new File(name);
		
		if(!file.exists()) {
			return null;
		}
		
		InputStream din = null;

		try {
			// Files of 2 GB or more do not fit the int length.
			int flen = (int)file.length();
			din = new FileInputStream(file);
			byte[] bytes = new byte[flen];
			// A single read may return fewer bytes than requested. The unread tail then stays zero
			// and the hash check below fails.
			int cnt = din.read(bytes);
			if(cnt!=flen) {
				System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
			}
			String hash = convertHashToString(guruHash(bytes));
			// Only the part of the name before the first dot is compared, case-insensitively.
			// "ab12.dat" checks against "ab12".
			String fname = file.getName().split("\\.")[0];
			if(!fname.equalsIgnoreCase(hash)) {
				System.out.println("hash failure on " + file.getName());
				return null;
			}
			return bytes;
		} catch (Exception e) {
			// Any I/O error is reported as null, the same as a missing file or a hash mismatch.
			return null;
		} finally {
			try { din.close(); } catch (Exception e1) {}
		}
	}

	//////////////////////////////////////////////////////
	/**
	 * Gets a named GAT file as byte array and verifies hash by matching
	 * the file name with the derived hash string.
	 */
	public static byte[] getVerifiedGatFile(String name) {
		File file = new File(name);
		
		if(!file.exists()) {
			return null;
		}
		
		InputStream din = null;

		try {
			int flen = (int)file.length();
			din = new FileInputStream(file);
			byte[] bytes = new byte[flen];
			int cnt = din.read(bytes);
			if(cnt!=flen) {
				System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
			}
			String hash = convertHashToString(guruHash(bytes));
			String fname = file.getName();
			// Here the whole name must equal the hash followed by ".gat", so any other extension
			// fails.
			if(!fname.equalsIgnoreCase(hash+".gat")) {
				System.out.println("hash failure on " + file.getName());
				return null;
			}
			return bytes;
		} catch (Exception e) {
			return null;
		} finally {
			try { din.close(); } catch (Exception e1) {}
		}
	}

	//////////////////////////////////////////////////////
	/**
	 * Gets bytes of a file by name.
	 */
	public static byte[] getFile(String name) {
		// Reads the file without verifying its name against its content.
		File file = new File(name);
		
		if(!file.exists()) {
			return null;
		}
		
		InputStream din = null;

		try {
			int flen = (int)file.length();
			din = new FileInputStream(file);
			byte[] bytes = new byte[flen];
			int cnt = din.read(bytes);
			if(cnt!=flen) {
				System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
			}
			return bytes;
		} catch (Exception e) {
			return null;
		} finally {
			try { din.close(); } catch (Exception e1) {}
		}
	}

	//////////////////////////////////////////////////////
	/**
	 * Removes a file from the file system
	 */
	public static boolean removeFile(String name) {
		File file = new File(name);
		
		// Returns false when the file is absent. Otherwise it returns the result of delete.
		if(!file.exists()) {
			return false;
		}
        System.out.println("removing file from cache " + name);
		return file.delete();
	}
	
}
