package pelvono.sm;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import pelvono.util.GuruUtilities;

/**
 * A growable byte buffer holding CBOR encoded objects.
 * This contains bytes but does not do any reading or writing to or from
 * disk or sockets.
 * <p>
 * Objects are written with the put methods and read back with the get
 * methods.  Arrays and Omaps are written with startArray or startOmap
 * followed by their items and end.
 * Call rewind() to set the cursor to 0 and then getObject() to read
 * the object currently pointed at.
 */
public class SmCborBuffer
{
  protected byte[] buf;
  protected int curpos = 0;
  /**
   * maxCur is the used length recorded at rewind, 0 if none yet. The used length is the larger of
   * maxCur and curpos.
   */
  protected int maxCur = 0;
  
  /**
   * Construct an empty buffer.
   */
  public SmCborBuffer()
  {
    // This is the starting size; append doubles it as needed.
    buf = new byte[4000];
  }
  
  /**
   * An SmCborBuffer with items already in it.  
   * The given array is used as the buffer.
   * 
   * @param initialEntries   Bytes which make up CBOR encoded objects.
   */
  public SmCborBuffer( final byte[] initialEntries )
  {
    // The array is not copied. Writes go into it from position 0 over the existing bytes, and
    // toBytes may return it.
    buf = initialEntries;
    maxCur = buf.length;
  }
  
  /**
  * Clears the buffer
  */
  public void clear()
  {
    curpos = 0;
    maxCur = 0;
  }
  
  /**
  * Sets the cursor position and returns the previous one.
  */
  public int setCursor( final int pos)
  {
    final int rtn = curpos;
    curpos = pos;
    return rtn;
  }
  
  /**
  * Returns current cursor position.
  */
  public int getCursor()
  {
    return curpos;
  }
  
  /**
   * Get the buffer of this CBOR object.
   * 
   * @return Buffer holding the data of this object,
   */
  public byte[] getBuffer()
  {
    return buf;
  }
  
  /**
   * Moves the cursor to one before the end of the used bytes,
   * so the next add will overwrite the last byte.
   */
  public void backupOverEnd()
  {
    if (maxCur > curpos)
      curpos = maxCur;
    // Example: curpos 10 and maxCur 12 move the cursor to 11, the last used byte.
    curpos--;
  }
  
  /**
   * Add one byte at the cursor, growing the buffer on demand.
   * 
   * @param b
   *           byte value to add
   * 
   */
  public void append(final byte b)
  {
    // The buffer grows one byte before it is full, doubling each time (an empty one to one byte).
    if ( curpos+1 >= buf.length)
    { final int newLen = buf.length * 2 + 1;
      final byte[] newBuf = new byte[newLen];
      final int length = buf.length;
      for (int i=0;i<length;i++)
        newBuf[i] = buf[i];
      buf = newBuf;
    }
    
    buf[curpos++] = b;
  }
  
  /**
   * Add a byte array at the cursor, growing the buffer if needed.
   * 
   * @param data
   *           bytes to add
   * 
   */
  public void append(final byte[] data)
  {
    if (curpos + data.length >= buf.length)
    {
      int newLen = buf.length * 2;
      // Doubling alone may be too short: at curpos 3990 in a 4000-byte buffer, 9000 bytes give
      // 8000, then 17000.
      if (curpos + data.length > newLen)   newLen += data.length;
      
      final byte[] newBuf = new byte[newLen];
      final int length = buf.length;
      for (int i=0;i<length;i++)
        newBuf[i] = buf[i];
      buf = newBuf;
    }
    for (int i=0;i<data.length; i++)
      buf[curpos++] = data[i];
  }
  
  /**
   * Returns a copy of len bytes at the cursor and advances the cursor.
   * 
   * @param len int number of bytes to return
   * @returns The range of bytes from curpos to curpos + len
   */
  private byte[] getBytes(final int len)
  {
    checkedSize(len);
    final byte[] rtn = Arrays.copyOfRange(buf, curpos, curpos + len);
    curpos += len;
    return rtn;
  }
  
  /**
   * Check that a size read from the buffer fits in the bytes after the cursor.
   * 
   * @param size Size read from the buffer.
   * @return The size as an int.
   */
  private int checkedSize(final long size)
  {
    // Sizes are compared as longs, so a size near Integer.MAX_VALUE, or an 8-byte size that
    // wrapped negative, is rejected instead of overflowing.
    if (size < 0 || curpos < 0 || size > (long) buf.length - curpos)
      throw new IndexOutOfBoundsException("CBOR item size " + size
                                          + " exceeds the remaining buffer");
    return (int) size;
  }
  
  /**
   * set the curpos so the next get should return the first one
   */
  public void rewind()
  {
    // This keeps the written length before the cursor goes back, so toBytes and atEnd still see
    // every byte written.
    if ( curpos > maxCur)
      maxCur = curpos;
    curpos = 0;
  }
  
  /**
   * Get the used part of the buffer.
   * 
   * @return byte[]
   *            returns a reference to internal buffer if it is fully used
   *                   or a copy of the used part of the internal buffer
   */
  public byte[] toBytes()
  {
    int max = maxCur;
    if (curpos > maxCur)   max = curpos;
    // The internal array itself is returned when it is exactly full; callers then share it.
    if (max == buf.length)
      return buf;
    return Arrays.copyOfRange(buf, 0, max);
  }
  
  /**
   * Test if the cursor is at or beyond the end of the used bytes.
   * @return True if at end.
   *         false if there is data after the cursor.
   */
  public boolean atEnd()
  {
    // Before a fresh buffer is first rewound maxCur is 0, so only the array length ends reading.
    if ( buf.length == 0)
      return true;
    if ( curpos >= buf.length)
      return true;
    //make sure cursor didnt seek way out 
    if ((maxCur != 0) && (curpos >= maxCur))
      return true;
    return false;
  }
  
  /**
   * @return True if nothing has been written to or read from the buffer.
   */
  public boolean isEmpty()
  {
    // After a rewind maxCur holds the used length, so a rewound buffer with data is not empty.
    if ((curpos == 0) && (maxCur == 0))
      return true;
    return false;
  }
  
  /**
   * Convert a string value into a byte array.
   * This uses the ISO-8859-1 character set.
   * 
   * @return A byte array of this String's chars or null
   *         if the encoding is not supported.
   */
  private static byte[] stringToBytes(final String string)
  {
    byte[] rtn = null;
    try
    {
      // Every Java platform supports ISO-8859-1, so the catch does not run in practice. Chars
      // above 0xFF become '?', one byte per char.
      rtn = string.getBytes("ISO-8859-1");    
    }
    catch ( final UnsupportedEncodingException e )
    {
      e.printStackTrace();
    }

    return rtn;
  }
  
  /**
   * Make a string from a byte array using the ISO-8859-1 character set.
   * 
   * @return String value.
   */
  private static String bytesToString(final byte[] bytes)
  {
    String rtn = null;
    try
    {
      rtn = new String(bytes,"ISO-8859-1");
    }
    catch ( final UnsupportedEncodingException e )
    {
      e.printStackTrace();
    }
    
    return rtn;
  }
  
  /**
   * Read the size or value that follows a CBOR initial byte as a long.
   * 
   * @return Converted value.
   */
  private long nextCborSize()
  {
    // Below 24 the low 5 bits are the value itself; 24-27 mean 1, 2, 4 or 8 big-endian bytes
    // follow. E.g. 1a 00 0f 42 40 gives 1000000.
    int tag = buf[curpos++] & 0x1f;
   
    if ( tag < 0x18)   return tag;
    int cnt = 0;
    if (tag == 24)    cnt = 1;
    if (tag == 25)    cnt = 2;
    if (tag == 26)    cnt = 4;
    // Values 28-31 read no bytes and give 0.
    if (tag == 27)    cnt = 8;
    
    long value = 0;
    for (int i=0;i<cnt;i++)
    {
      value <<= 8;
      // An 8-byte value over Long.MAX_VALUE comes back negative, and checkedSize rejects it as a
      // size.
      value += (buf[curpos++] & 0xff);
    }
    return value;
  }
  
  /**
   * Write a CBOR initial byte and its size or value to the buffer.
   * 
   * @param type int for current CBOR type.
   * @param size long, size or value to encode.
   */
  private void writeCborSize(final int type, final long size)
  {
    byte x ;
    if (size < 0x18)
    {
       // type is the major type already in the top 3 bits: 0x00 unsigned, 0x20 negative, 0x40
       // bytes, 0x60 text, 0xc0 tag. E.g. text of length 5 gives 0x65.
       x = (byte) ((type + size) & 0xffl);    // size fits in the initial byte
       append ( x );
       return ;
    }   
    if (size < (1l<<8))
    {    append((byte)(type + 0x18 & 0xff));
         append((byte)size);
    }
    else if (size < (1l<<16))
    {
         // Example: 3446 gives 19 0d 76.
         append((byte)(type + 0x19 & 0xff));
         append((byte)(   size >> 8));
         append((byte)(size & 0xffl));
    }
    else if (size < (1l<<32))
    {
         append((byte)(type + 0x1a & 0xff));
         // Each cast keeps only the low 8 bits of its shift.
         append((byte)(   size >> 8*3));
         append((byte)(   size >> 8*2));
         append((byte)(   size >> 8));
         append((byte)(size & 0xffl));
    }
    else
    {
         append((byte)(type + 0x1b & 0xff));
         append((byte)(   size >> 8*7));
         append((byte)(   size >> 8*6));
         append((byte)(   size >> 8*5));
         append((byte)(   size >> 8*4));
         append((byte)(   size >> 8*3));
         append((byte)(   size >> 8*2));
         append((byte)(   size >> 8));
         append((byte)(size & 0xffl));
    }
  }
  
  /**
   * Get the type of the next CBOR object.
   * 
   * @return String name of the type.
   */
  public String type()
  {
    // End is tested before emptiness, so a zero-length buffer reports "end".
    if (atEnd())
      return "end";
    if (isEmpty())
      return "empty";
    byte tag = (buf[curpos]);
    if ((tag & 0xe0) == 0x40)
      return "Bytes";
    if ((tag & 0xe0) == 0x60)
      return "String";
    if ((tag & 0xe0) == 0)
      return "Integer";
    if ((tag & 0xe0) == 32)
      return "Integer";
    // Bytes are signed here: -97 is 0x9f (array start), -45 is 0xd3 (omap tag), -5 is 0xfb
    // (double), -10 is 0xf6 (null), and -11 and -12 are 0xf5 and 0xf4 (true and false).
    if (tag == -97)
    {
      // An array start followed by the omap tag is an Omap.
      if (buf[curpos + 1] == -45)
        return "Omap";
      else
        return "Array";
    }
    
    if ((tag & 0xe0) == 0xc0)
      return "Tag";
    if (tag == -5 || tag == -6)
      return "Float";
    if (tag == -10)
      return "Null";
    if (tag == -11)
      return "Boolean";
    if (tag == -12)
      return "Boolean";
    return "unknown";
  }
  
  /**
   * Get the next object from the buffer.
   * 
   * @return Object determined by next bytes in buffer. 
   *         Null if no next object.
   */
  public Object getObject()
  {
    // A null return means either the end or a CBOR null; atEnd() tells them apart.
    if ( atEnd() )   return null;
    String type = type();
    if (type.equals("String"))  return getString();
    if (type.equals("Bytes"))   return getByteArray();
    if (type.equals("Integer")) return getLong();
    if (type.equals("Float"))   return getDouble();
    if (type.equals("Array"))   return getArray();
    if (type.equals("Boolean")) return getBoolean();
    if (type.equals("Omap"))    return getOmap();
    if (type.equals("Null"))
    {
      // A null has no payload; only its one byte is consumed.
      curpos++;
      return null;
    }
    // Any other item is stepped over, so a walk over an array moves on; a buffer not yet written
    // is left as it is.
    if (!type.equals("empty"))
      skip();
    return null;
  }
  
  /**
   * Skip the item at the cursor, including all nested items of an array,
   * so the cursor is pointing at the next item.
   */
  public void skip() 
  {
    // An omap also starts with 0x9f, so it is skipped the same way, its 0xd3 tag and name
    // included.
    final int start = curpos;
    if ( buf[curpos] == -97)    // array start tag  nested objects
    {
      curpos++;
      while (!atEnd() && buf[curpos]!= -1)
      {
        skip();
      }
      curpos++;   // skip array end
    }
    else
    {
      byte tag = (buf[curpos]);
      int skipSize=0;
      // At an end tag the cursor stays put; the array branch above steps over it.
      if ( tag == -1 )
        return;
      if ((tag & 0xe0) == 0x40)
      {
        skipSize = checkedSize(nextCborSize());
        curpos+=skipSize;
      }
      if ((tag & 0xe0) == 0x60)
      {
        skipSize = checkedSize(nextCborSize());
        curpos+=skipSize;
      }
      if ((tag & 0xe0) == 0)             nextCborSize();
      if ((tag & 0xe0) == 32)            nextCborSize();
      // This is the tag byte plus 8 bytes, the form put(double) writes.
      if (tag == -5)                     curpos += 9;
      // single and half precision floats
      if (tag == -6)                     curpos += 5;
      if (tag == -7)                     curpos += 3;
      // Only the tag header is consumed; the tagged item after it needs its own skip.
      if ((tag & 0xe0) == 0xc0)          nextCborSize();
      if (tag == -10)                    curpos++;
      if (tag == -11)                    curpos++;
      if (tag == -12)                    curpos++;
      // Any other item is taken as one byte, so a walk over an array always moves on.
      if (curpos == start)               curpos++;
    }
  }
  
  /**
   * Skip the open Array tag ( 0x9f ).
   */
  public void skipArrayStart()
  {
    // The cursor moves one byte without checking that it is 0x9f.
    curpos++;
  }
  
  /**
   * Get the bytes of the next item in this buffer and move past it.
   */
  public byte[] nextItem()
  {
    if (atEnd())
      return null;
    int start = curpos;
    skip();
    // This is a copy of the whole item, nested contents and end tag included.
    return Arrays.copyOfRange(buf, start, curpos);
  }
  
  /**
   * Append the start of a CBOR array to this object.
   */
  public void startArray()
  {
    append((byte) 0x9f);
  }
  
  /**
   * Check if the cursor is at the end of an array of CBOR objects in this
   * buffer.
   * 
   * @return True if cursor is at the end of an array.
   */
  public boolean atArrayEnd()
  {
    // buf[curpos] is read unchecked, so arrays must be closed with end() before being walked.
    if (buf[curpos] == (byte)0xff)
      return true;
    return false;
  }
  
  /**
   * Add a CBOR Omap object to the buffer.
   * This adds an omap start tag followed by the name, or a null
   * when name is null.
   * 
   * @param name Name of the Omap.
   */
  public void startOmap(final String name)
  {
    // An omap is an array start, tag 0xd3, the name, then key/value pairs added by the caller,
    // closed by end().
    append((byte) 0x9f);
    append((byte) 0xd3);
    if (name == null)
    {
      putNull();
    }
    else
    {
      put(name);
    }
  }
  
  /**
   * Append an end of object byte.
   * This may be for array or omap.
   */
  public void end()
  {
    append((byte) 0xff);
  }
   
  public void put(final String value)
  {
    if (value == null)
    {
      putNull();
      return;
    }
    // The size is the count of bytes written: a char outside ISO-8859-1 becomes one '?', and so
    // does a surrogate pair.
    final byte[] bytes = stringToBytes( value );
    writeCborSize(0x60, bytes.length);
    append( bytes );
  }
  
  /**
   * Write a tag on the buffer.
   */
  public void putTag(final int tag)
  {
    writeCborSize(0xc0, tag);
  }
  
  /**
   * Write a pair of strings to the buffer
   */
  public void put(final String value, final String value2)
  {
    put(value);
    put(value2);
  }
  
  /**
   * Write an array of strings to the buffer.
   *             
   * @param val List of strings to add.
   */
  public void put(final ArrayList<String> val)
  {
    startArray();
    val.forEach((item) -> {
      this.put(item);
    });
    end();
  }
  
  /**
   * Write a map of strings to the buffer as an unnamed Omap.
   *             
   * @param val Map of strings to add.
   */
  public void put(final Map<String, String> val)
  {
    startOmap(null);
    val.forEach((String k,String v) -> {
      this.put(k,v);
    });
    end();
  }
  
  /**
   * Get the next string from this buffer.
   */
  public String getString()
  {
    if ( curpos >= buf.length )
      return null;
    final byte tag = buf[curpos];
    // A CBOR null is consumed and gives null; any other non-string item gives null with the cursor
    // unchanged.
    if (tag == -10) {  curpos++; return null;  }
    final byte t = (byte)( 0xe0 & tag) ;
    // Byte strings are accepted too and returned as ISO-8859-1 text.
    if (t != 0x60 && t != 0x40)
      return null;
    final int size = checkedSize(nextCborSize());
    return bytesToString(getBytes(size));
  }
  
  /**
   * Write a long number to the buffer.
   */
  public void put(long value)
  {
    if (value < 0)
    {
      // CBOR negatives store -1-n: -1 becomes 0x20 and -500 becomes 39 01 f3. Long.MIN_VALUE maps
      // to Long.MAX_VALUE, so it fits.
      value = -value - 1;
      writeCborSize(0x20, value);
    }
    else   writeCborSize(0, value);
  }
  
  /**
   * Get a long number from the buffer.
   * 
   * @returns Long value of next bytes.
   */
  public long getLong()
  {
    if ( curpos >= buf.length )
      return 0;
    final byte tag = buf[curpos];
    if ( (tag & 0xe0) == 0)    return nextCborSize();
    if ( (tag & 0xe0) == 32)   return -nextCborSize() - 1;
    // A non-integer item gives 0 without moving the cursor, the same as an encoded 0.
    return 0;
  }
  
  /**
   * Get a tag at the current cursor.
   * 
   * @return Tag or 0.
   */
  public long getTag()
  {
    if ( curpos >= buf.length )
      return 0;
    final byte tag = (buf[curpos]);
    if ( (tag & 0xe0) == 0xc0)
      return nextCborSize();
    return 0;
  }
  
  /**
   * Write a double to the buffer.
   */
  public void put(final double dval)
  {
    append( (byte) 0xfb );
    // ByteBuffer is big-endian by default, the byte order CBOR uses.
    final byte[] b = ByteBuffer.allocate(8).putDouble(dval).array();
    append( b );
  }
  
  /**
   * Get a double from the buffer.
   * 
   * @returns Double value of next bytes.
   */
  public double getDouble()
  {
    if ( curpos >= buf.length )
      return 0;
    final byte tag = (buf[curpos]);
    if (  ( tag & 0xff) == 0xfb ) // double-precision float
    {
      curpos++;
      return ByteBuffer.wrap( getBytes(8)).getDouble();
    }
    if (  ( tag & 0xff) == 0xfa ) // single-precision float
    {
      curpos++;
      return ByteBuffer.wrap( getBytes(4)).getFloat();
    }
    if (  ( tag & 0xff) == 0xf9 ) // half-precision float
    {
      System.err.println( 
              "guruByteBuffer: nextCborDouble: msg contains half-precision float:ignore it" );
    }
    return 0;
  }
  
  /**
   * Write a byte array to the buffer.
   */
  public void put(final byte[] value)
  {
    if (value == null)
    {
      putNull();
      return;
    }
    final int size = value.length;
    writeCborSize( 0x40, size);
    append( value );
  }
  
  /**
   * Get the next byte string in the buffer.
   * 
   * @return A byte array of the bytes of next object.
   *         Null if not byte array at cursor.
   */
  public byte[] getByteArray()
  {
    // Unlike getString, this reads curpos without a bounds check.
    final byte tag = (byte) (0xe0 & (buf[curpos]));
    if (tag != 0x40)
      return null;
    final int size = checkedSize(nextCborSize());
    return getBytes(size);
  }
  
  /**
   * Get the next boolean from the buffer.
   * 
   * @returns False if the byte at the cursor is the CBOR false code,
   *          otherwise true.
   */
  public boolean getBoolean()
  {
    // The byte is consumed whatever it is; only 0xf4 reads as false.
    final int tag = (buf[curpos++]) & 0xff;
    if (tag == 0xf4)   return false;
    return true;
  }
  
  /**
   * Append one byte True or False to the buffer.
   */
  public void put(final boolean bool)
  {
    if (bool)   append((byte) 0xf5);
    else        append((byte) 0xf4);
  }
  
  /**
   * Write the CBOR code for null to this buffer.
   */
  public void putNull()
  { append( (byte) 0xf6  );
  }
  
  /**
   * Appends an Omap to the buffer.
   * If Omap is null then a null is added.
   * If Omap is not null then its contents are added.
   * 
   * @param omap
   *           Object to append.
   */
  public void put(final SmOmap omap)
  {
    if (omap == null)
    {
      putNull();
      return;
    }
    // The omap's encoded bytes are copied in as they are.
    append(omap.toBytes());
  }
  
  /**
   * Appends an Array to the buffer.
   * if Array is null then a null is appended.
   * 
   * @param array
   *           Object to append.
   */
  public void put(final SmArray array)
  {
    if (array == null)
    {
      putNull();
      return;
    }
    append(array.toBytes());
  }
  
  /**
   * Gets an Array from this buffer.
   * 
   * @returns an Array built from the next item, or null at the end.
   * 
   */
  public SmArray getArray()
  {
    final byte[] next = nextItem();
    if (next == null)
      return null;
    // The array wraps a copy of the item, so changes to it do not reach this buffer.
    return new SmArray(next);
  }
  
  /**
   * Gets an Omap from this buffer.
   * 
   * @returns an Omap built from the next item, or null at the end.
   * 
   */
  public SmOmap getOmap()
  {
    final byte[] next = nextItem();
    if (next == null)  return null;
    return new SmOmap(next);
  }
  
  /**
   * Appends an object to the buffer.
   * Strings, Longs, Integers, Doubles, Floats and byte arrays are written,
   * null is written as a CBOR null, other types are ignored.
   * 
   * @param val Object 
   * 
   */
  public void put(final Object val)
  {
    if (val == null)
    {
      putNull();
      return;
    }
    
    final Class<? extends Object> clazz = val.getClass();
    // Classes must match exactly; a Boolean, SmArray or SmOmap passed as Object writes nothing.
    if ( clazz == String.class )
         put( (String) val);
    else if ( clazz == Long.class )
         put(((Long) val).longValue());
    else if ( clazz == Integer.class )
         put(((Integer) val).longValue());
    else if ( clazz == Double.class )
         put(((Double) val).doubleValue());
    else if ( clazz == Float.class )
         put(((Float) val).doubleValue());
    else if ( val instanceof byte[] )
         put((byte[]) val);
  }
  
  /**
   * Prints a few encode and decode checks.
   */
  public static void main(String[] args)
  {
    SmCborBuffer buf = new SmCborBuffer();
     
    // test ints and floats
    buf.put(1000000l);  //test big int
    System.out.println(GuruUtilities.hexIt(buf.toBytes()) + " should equal 1a000f4240");
    // After the rewind maxCur is 5. The double then overwrites from 0, and toBytes shows the
    // larger of maxCur and the cursor, the 9 double bytes.
    buf.rewind();
    buf.put(1.1); //test double
    System.out.println(GuruUtilities.hexIt(buf.toBytes()) + " should equal fb3ff199999999999a");
    Double d = 1.1;
    // A Double variable selects put(Object) over put(double), since overloads needing unboxing are
    // tried last; put(Object) then writes the double.
    buf.put(d);
    buf.rewind();
    // test small ints
    buf.put(3l);
    buf.put(127l);
    buf.put(3446l);
    buf.put(34460l);
    // This is above 2^16, so it uses the 4-byte form starting 0x1a.
    buf.put(3446000000l);
    Long l = 3446000000l;
    buf.put(l);

    buf.rewind();
    System.out.println( buf.getLong() + " should equal 3");
    System.out.println( buf.getLong() + " should equal 127");
    System.out.println( buf.getLong() + " should equal 3446");
    System.out.println( buf.getLong() + " should equal 34460");
    System.out.println( buf.getLong() + " should equal 3446000000");
    buf.rewind();
    
    
    System.out.println("Testing infinite SmOmap");
    buf.startOmap("tag");
    buf.put("key2");
    buf.put("val2");
    buf.put("key3");
    buf.put("val3");
    buf.end();
    buf.rewind();
    SmOmap smom = (SmOmap) buf.getObject();
    System.out.println("check omap with for each "+smom.getName());
    smom.forEach( (key, value) -> {  System.out.println(key + " = " + value);  });
    System.out.println("check adding to omap with toString = "+smom.getName());
    smom.add( "test", "added" );
    System.out.println(smom.toString());
    buf.rewind();

    System.out.println("Testing infinite Array<byte[]>");

    buf.startArray();
    buf.put(GuruUtilities.asBytes("array1"));
    buf.put(GuruUtilities.asBytes("array2"));
    buf.end();
    buf.put("end test");
    
    buf.rewind();
    SmArray bl = (SmArray) buf.getObject();
    bl.forEach((i) -> {
      System.out.println(GuruUtilities.asString((byte[]) i));
    });

    System.out.println("trailing string: " + buf.getString());
  }
}
