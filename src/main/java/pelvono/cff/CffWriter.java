package pelvono.cff;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import pelvono.util.GuruUtilities;

/**
Wraps a BufferedWriter with some methods to help writing CFF files.<br>
<br>
Lines are ended with "\r\n". Items are written as lines starting with ':'
(or '::' for a pushdown item). A checksum of every character written other than
line terminators is kept and can be written at the end with writeTheChecksum().
 * @see CffReader
 * @see CffItemHeader
 * @see OrderedMap
 * @see KeyValPair
 * @see KeyValueList 
 * 
 *
 */
public class CffWriter extends BufferedWriter  {
	/**
	 * Sum of every char written except '\n' and '\r'. Unlike CffReader, which adds only the low 8
	 * bits, the full char value is added here, so the two sums agree only for chars below 256.
	 */
	private int checksum = 0;
	private boolean _pushdown = false;
	
	public CffWriter(OutputStream ostream) {
		super(new OutputStreamWriter(ostream));
	}
	/**
	 * Create writer based on specified arg
	 */
	public CffWriter(Writer writer) {
		super(writer);
	}
	
	public void writeFirstLine() throws IOException {
		String gtime = GuruUtilities.asString(GuruUtilities.convertBase36(GuruUtilities.guruTime()));
		putLine(gtime);
	}
	/**
	*	Replaces '\n', '\r', ',' and ';' with control characters.
	*	@see CffReader#remapChars(String)
	**/
	public final static String remapChars(final String s) {
		return CffReader.remapChars(s);
	}

	
	/**
	*	Restores the characters replaced by remapChars.
	*	@see CffReader#unmapChars(String)
	**/
	
	public final static String unmapChars( String s ) {
		return CffReader.unmapChars(s);
	}

	/**
		returns the check sum...
	*/	
	public int getChecksum(){
		return checksum;
	}
	

	/**
		Writes five padding characters so the checksum becomes a multiple of 256
	*/	
	private void makeCheckSumZero() throws IOException
	{
		// Each of the five chars below is 0x30 plus a share of padding ('z' is 0x30 + 0x4A), so
		// together they add 5*0x30 + padding = 512 - (checksum % 256). For checksum 1000: 1000 %
		// 256 = 232 and padding = 40, so "X0000" adds 88 + 4*48 = 280, giving 1280 = 5*256.
		// padding starts at 17 or more, so this line never starts with ':'.
		int padding = (0x100 - Math.floorMod(getChecksum(), 0X100)) + 0x10;
		for(int i=0; i < 5  ; i++){
			if( padding > 0x4A) {
				write( 0x7a);
				padding -= 0x4A;
			}
			else if( padding == 0){
				write( 0x30);
			}
			else {
				write((char)(0x30 + padding));
				padding =0;

			}
		}
	}
	public void putItem(String s) throws IOException {
		putItem(s, _pushdown);
	}
	/**
	 * write out an item where toString is called on the contents of the list
	 * @param itemName -- the item to start the list, append ':' prefix
	 * @param contents -- list to write out
	 * @throws IOException
	 */
	public void emitItem(String itemName, List contents) throws IOException {
		final int clen = contents.size();
		putItem(itemName);
		for(int i = 0; i < clen; i++) {
			final Object ob = contents.get(i);
			if(ob != null) {
				write(ob.toString());
				newLine();
			}
		}
	}
	/**
		Outputs a line with a ':' (or '::' when pushdown) and indicated string.
		@param s The string that shall follow the ':' such that if s is 
			"ACE" then ':ACE' will be written out.
	*/
	public void putItem(String s, boolean pushdown) throws IOException {
		if(pushdown)
			write("::");	
		else
			write(':');
		if(s != null)
			write(s);			
		newLine(); // write characters line ending
		// Pushdown applies to one item only, so setPushdown() must be called again before each
		// pushdown item.
		_pushdown = false;
	}
	/**
	*	Writes out a line with each string written out separated by commas 
	*	and a line ending.
	*/
	public void putLine( String[] sa) throws IOException {
		if(sa==null)
			return;
		
		// Values are joined as they are, so a value holding ',' splits into more fields when read
		// back unless it is quoted or passed through remapChars(). An empty array writes just a
		// line ending, which CffReader.readLine() skips.
		int len = sa.length;
		if(len > 0)
			write(sa[0]);
		for(int i=1; i < len; i++) {
			write(',');
			write(sa[i]);
		}
		newLine(); // write characters line ending
	}
	/**
	*	Writes out a line with new line ending.
	*/
	public void putLine( String s) throws IOException {
		write(s );			
		newLine(); // write characters line ending
	}
	/**
	*	Writes out each non-null list element's toString() on a line of its own.
	*	If some kind of parsing was necessary prior to writing the string,
	*	putline( java.lang.String[] 	s) should be called.
	*	<br>
	*/	
	public void putLine( List list) throws IOException {
		final int len = list == null ? 0 : list.size();
		for(int i = 0; i < len; i++) {
			Object ob = list.get(i);
			if(ob != null) {
				write(ob.toString());
				newLine(); // write characters line ending
			}
		}
		
	}
	/**
	 * 
	 * @param b -- turn on pushdown for next item
	 */
	public void setPushdown(boolean b) {
		_pushdown = b;
	}
	/**
	*	Writes out a "\r\n" line ending.
	*/
	public void newLine() throws IOException {
			// Always "\r\n", whatever the platform; neither char is counted in the checksum.
			write('\r');
			write('\n');
	}
	
	/**
	*	Write a single character.
	*	@param c int representing a character.
	*/
	public void write(int c) throws IOException {
		super.write(c);
		
		if( c != 10 && c != 13){
			checksum += c;
		}
	}
	/**
	*	Write a portion of an array of characters.
	*	@param cbuf Buffer of characters
	*	@param off Offset form which to start writing characters
	*	@param len Number of characters to write
	*/
	public void write(char[] cbuf, int off, int len) throws IOException {
		for(int i = off; i < off + len; i++) {
			char c = cbuf[i];
			if(c != 10 && c != 13){
				checksum += c;
			}
		}
		super.write(cbuf, off, len);
	}
	
	/**
	*	Write a portion of a String.
	*	@param s A String
	*	@param off Offset from which to start writing characters
	* @param len Number of characters to write
	*/
	public void write(String s, int off, int len) throws IOException {
		// Writer.write(String) routes through this method, so whole strings are counted here.
		char[] cbuf = s.toCharArray();
		for(int i = off; i < off + len; i++) {
			char c = cbuf[i];
			if(c != 10 && c != 13){
				checksum += c;
			}
		}
		super.write( cbuf, off, len );
	}
	/**
		Writes the checksum at the end of a file.
	*/
	public void writeTheChecksum() throws IOException {
		// The number written is the sum before this line. makeCheckSumZero() then pads the output
		// so that the sum over all of it, these lines included, is a multiple of 256.
		putLine(":CHECKSUM");
		putLine(getChecksum()+"");
		makeCheckSumZero();
		newLine();
	}
	public static void main(String[] args) {
		CffWriter dout = null;
		String fname = "as2Clean.cff";
		String temp = "a\n\rbcde\n";
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dout = new CffWriter(baos);
			dout.write(temp);
			dout.close();
			final byte[] ba = baos.toByteArray();
			final FileWriter fw = new FileWriter("sampleOut.cff");
			fw.write(new String(ba));
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { dout.close(); } catch(Exception e) {}
		}

		System.out.println("\nAll Done");
	}
}
