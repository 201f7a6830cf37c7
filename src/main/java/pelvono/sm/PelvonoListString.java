package pelvono.sm;

import java.util.Base64;

import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

/**
 * A string sent in an pelvono list.  Besides its text it can carry a tag,
 * an indent, an attribute index, a page index and an action command.
 * <br>
 * <br>
 * <b>Message format:</b>
 * <br><br>
 * The message starts with a byte which identifies the string
 * format as follows:
 * <br>
 * 0x01 : header without action command
 * <br>
 * 0x02 : header with action command
 * <br>
 * any other value : the whole message is plain text
 * <br>
 * <br>
 * If the above byte is 0x01 the message format looks like 
 * <br>
 *    byte 1-4:       4 ascii base 64 chars which encode:  attribNdx (4bits), indentVal (4bits),  pageNdx (2bits) and tag (14 bits)
 * <br>
 *    byte 5-end:     The string
 * <br>
 * <br>
 * If the first byte is 0x02 the message format looks like 
 * <br>
 *    byte 1-6:       6 ascii base 64 chars which encode:  attribNdx (4bits), indentVal (4bits),  pageNdx (2bits), tag (14 bits) and the length of the action cmd
 * <br>
 *    byte 7-n:       The action cmd
 * <br>
 *    byte n+1-end:   The string if the length is not zero; else no string
 * 
 */
public class PelvonoListString
{
  private String _theString="";
  
  private int _tag = 0;
  private int _indent = 0;
  private int _attribNdx = 0;
  private int _pageNdx = 0;
  private String _action = null;
  
  private byte[] _cachedRiriBytes = null;
  private byte[] _source = new byte[ 6 ];
  
  /**
   * Converts a definition string into an encoded PelvonoListString string.
   * 
   * '%' is used as an indicator that def is actually a definition of the
   * form "%tag[:color[:indent]] text".
   * 
   * If '%' is not at the beginning of the string then def is returned.
   * 
   * If '%' is at the beginning of the string then the text after the first
   * space is encoded with the given tag, indent and color values.
   * The low 4 bits of the color are the attribute index, the higher bits
   * are the page index.
   * 
   * @param def String that uses PelvonoListString formatting.
   * 
   * @return def or the encoded PelvonoListString.
   */
  public static String fromDef( final String def )
  {  
    // A null def throws NullPointerException here.
    if ( !def.startsWith( "%" ) )
         return def;
    // The text follows the first space; a definition with no space, such as "%12", has empty text.
    int pos = def.indexOf( " " );
    if ( pos < 0 )
         return fromDef( def + " " );
    // Example: "%12:37:2 Hello" gives tag 12, color 37, indent 2 and text "Hello".
    String parts[] = def.substring( 1, pos ).split( ":" );
    int tag = Integer.parseInt( parts[0] );
    int color = 0;
    int colorSet = 0;
    if ( parts.length > 1 )
    {    int colorValue = Integer.parseInt( parts[1] );
         // 37 splits into page index 37 >> 4 = 2 and attribute index 37 & 0xf = 5. The page index
         // keeps only 2 bits when emitted, so colors of 64 or more wrap.
         colorSet = colorValue >> 4;
         color = colorValue & 0xf;
    }
    int indent = 0;
    if ( parts.length > 2 )
    {    indent = Integer.parseInt( parts[2] );
    }
    // Arguments are text, tag, indent, attribute index, page index, action. With no action the
    // result is a type 1 string, or the plain text when every value is zero.
    return new PelvonoListString( def.substring( pos+1 ), tag, indent, color, colorSet,null ).
               emitSelfAsString();
  }
  
  /**
   * Create a pelvono list string.
   * @param text String to display.
   * @param tag Indicates where to put the string in the string list.
   * @param indent Indent of display string.
   * @param attributesNdx Attribute index of the text.
   * @param pageNdx Page index of the text.
   * @param action Action string for input field. null = none.
   */
  public PelvonoListString( final String text, final int tag, final int indent,
                        final int attributesNdx, final int pageNdx, final String action )
  {  this( text );
     _tag = tag;
     _indent = indent;
     _attribNdx = attributesNdx;
     _pageNdx = pageNdx;
     _action = action;
     // This must be cleared because this(text) stored the raw text bytes as the cache, and
     // emitSelfAsBytes would return them instead of a new header.
     _cachedRiriBytes = null;
  }

  /**
   * Create a pelvono list string.
   * @param text String to display.
   * @param tag Indicates where to put the string in the string list.
   */
  public PelvonoListString( final String text, final int tag )
  {  this( text );
     // If text is itself encoded, the indent, attribute, page index and action parsed by
     // this(text) are kept; only the tag is replaced.
     _tag = tag;
     _cachedRiriBytes = null;
  }
  
  /**
   * Create a pelvono list string.
   * @param text String to display.
   * @param tag Indicates where to put the string in the string list.
   * @param indent Indent of display string.
   */
  public PelvonoListString( final String text, final int tag, final int indent )
  {  this( text );
     // An encoded text keeps its parsed attribute, page index and action.
     _tag = tag;
     _cachedRiriBytes = null;
     _indent = indent;
  }
  
   /**
    * Create a pelvono list string.
    * @param s String to display or an encoded pelvono list string.
    */
  public PelvonoListString( final String s )
  {  this( s == null ? null : GuruUtilities.asBytes( s ) );
  }
  
  /**
   * Create a pelvono list string.
   * @param bytes The bytes to build this object from.
   */
  public PelvonoListString( final byte[] bytes )
  {  _cachedRiriBytes = bytes;      
     // The input bytes are kept as the cache, so emitting an unchanged object returns this same
     // array.
     initFrom( bytes );
  }
  
  /**
   * Fill this object from a byte array.
   * @param bytes Pelvono list string.
   */
  private void initFrom( final byte[] bytes )
  {  final int bytesLen = bytes == null ? 0 : bytes.length;
     // Null or empty input leaves the defaults: text "", all values 0, no action.
     if ( bytesLen == 0 )
          return;
     
     boolean isType1 = false;
     boolean isType2 = false;
     switch ( bytes[ 0 ] )
     {
       case 0x01 :  isType1 = true;   break;
       case 0x02 :  isType2 = true;   break;
       
       default :
            // Any first byte other than 0x01 or 0x02 means plain text.
            _theString = new String( bytes );
            return;
     }
     
     byte[] rawHeaderBytes = null;
     byte[] decodedHeader = null;
     int headerOffset = 0;
     int actionLength = 0;
     
     if ( isType1 )
     {
        // Type 1 needs at least 5 bytes; a shorter array throws ArrayIndexOutOfBoundsException
        // outside the try below.
        rawHeaderBytes = new byte[ 4 ];
        rawHeaderBytes[ 0 ] = bytes[ 1 ];
        rawHeaderBytes[ 1 ] = bytes[ 2 ];
        rawHeaderBytes[ 2 ] = bytes[ 3 ];
        rawHeaderBytes[ 3 ] = bytes[ 4 ];
        
        headerOffset = 5;
     }
     
     else  // (!isType1)
     {
        // Type 2 needs at least 7 bytes. Only chars 0-3 and 6-7 of the 8-char Base64 header are
        // sent, so chars 4 and 5 are restored as 'A', the Base64 digit for zero bits.
        rawHeaderBytes = new byte[ 8 ];
        rawHeaderBytes[ 0 ] = bytes[ 1 ];
        rawHeaderBytes[ 1 ] = bytes[ 2 ];
        rawHeaderBytes[ 2 ] = bytes[ 3 ];
        rawHeaderBytes[ 3 ] = bytes[ 4 ];
        rawHeaderBytes[ 4 ] = 'A';
        rawHeaderBytes[ 5 ] = 'A';
        rawHeaderBytes[ 6 ] = bytes[ 5 ];
        rawHeaderBytes[ 7 ] = bytes[ 6 ];
     
        headerOffset = 7;
     }
     
     // Convert the ascii bytes to bytes.  This will reduce the size to 
     // 3 or 6 bytes.  Take the next few bytes to make a int.
     
     try
     {
       decodedHeader = Base64.getDecoder().decode( rawHeaderBytes );
       // The first 3 decoded bytes form a big-endian 24-bit value; 4 Base64 chars always decode to
       // 3 bytes.
       final int val = ((decodedHeader[ 2 ] & 0xff)      ) +
                       ((decodedHeader[ 1 ] & 0xff) <<  8) +
                       ((decodedHeader[ 0 ] & 0xff) << 16);
     
       // Bits 20-23 are the attribute, 16-19 the indent, 14-15 the page index and 0-13 the tag (0
       // to 16383). Example: attribute 5, indent 2, page 2, tag 12 give 0x52800C.
       _attribNdx = ( val >>> 20 ) & 0xf;
       _indent    = ( val >>> 16 ) & 0xf;
       _pageNdx   = ( val >>> 14 ) & 0x3;
       _tag       = ( val        ) & 0x3fff;
     
       if ( isType2 )
       {
         // Decoded byte 3 is skipped; bytes 4-5 are the big-endian action length in bytes, not
         // chars.
         actionLength = ((decodedHeader[ 4 ] & 0xff) << 8) +
                        ((decodedHeader[ 5 ] & 0xff)     );

         if ( (headerOffset + actionLength) > bytesLen )
         {
            System.out.println( "Error parsing RiString (type 2) action cmd because of "+
                                "length: action cmd length="+actionLength+". "+
                                "Available string length="+(bytesLen-headerOffset) );
            actionLength = 0;  // Ignore an action cmd with an invalid length.
         }
         _action = new String( bytes, headerOffset, actionLength );
       }
     }
     catch ( Exception e )
     {
       // Invalid Base64 raises IllegalArgumentException and lands here; the values keep what they
       // had and the text still starts after the header.
       System.out.println( "Unable to convert RiString header because: "+e );
     }

     final int offset = headerOffset + actionLength;
     // The text is the raw bytes after header and action, decoded with the platform default
     // charset.
     _theString = new String( bytes, offset, bytesLen - offset );
  }
  
  /**
   * Emits this object as a byte array.
   * 
   * @param headerOnly If true then only the header bytes are emitted,
   *                   not the action cmd and the string.
   * 
   * @return Pelvono list made from this object.
   */
  public byte[] emitSelfAsBytes( final boolean headerOnly )
  {
    // Only a full emit may reuse the cache; a header-only emit is always rebuilt.
    if ( _cachedRiriBytes != null &&    // If there is cached value.
         !headerOnly )                  // If we can use it.
         return _cachedRiriBytes;
    
    // If nothing to construct.  Don't make a string (headerOnly=false) will
    // give back _theString as bytes.
    //
    if ( _tag == 0 && _indent == 0 && 
         _attribNdx == 0 && _pageNdx == 0 && 
        _action == null )
    {
       // Plain text has no header, so headerOnly gets null; the text's bytes become the cache
       // either way.
       _cachedRiriBytes = _theString.getBytes();
       if ( headerOnly )
            return null;
       return _cachedRiriBytes;
    }
    
    int expectedLen = 5;  // Type byte and 4 header chars
    expectedLen += (_theString != null && !headerOnly ? _theString.length() : 0);
    expectedLen += (_action == null ? 0 : _action.length()+2);
    // expectedLen counts chars of the text and action, not their encoded bytes.
    final RtByteBuffer bytes = new RtByteBuffer( expectedLen );
     
    // Store the type of encoding.  1 is for no action code, 2 for with action code.
    
    bytes.append( _action == null ? (byte)0x01 : (byte)0x02 );
         
    // Add the indent, attribute, page and tag to the output 
    // encode all of this data to 4 bytes.
     
    int val = 0;
    // The masks cut out-of-range values, e.g. tag 16385 (0x4001) is emitted as 1; the fields
    // themselves keep their values.
    val |= _tag       &  0x3fff;
    val |= (_attribNdx & 0xf)  << 20;
    val |= (_indent    & 0xf)  << 16;
    val |= (_pageNdx   & 0x3)  << 14;
     
    // Stored big-endian; Base64 turns these 3 bytes into exactly 4 chars.
    _source[ 2 ] = (byte)(  val         & 0xff);
    _source[ 1 ] = (byte)( (val & 0xff00) >>> 8 );
    _source[ 0 ] = (byte)( (val & 0xff0000) >>> 16 );
     
    int headerBytesLen = 3;  // Value set when making source array.
    byte[] actionBytes = null;
    int actionLength = 0;
    if ( _action != null )
    {
       actionBytes = _action.getBytes();
       // This is the length in bytes of the default-charset encoding, matching how initFrom slices
       // the action.
       actionLength = actionBytes.length;
      
       _source[ 5 ] = (byte)( actionLength & 0xff );
       _source[ 4 ] = (byte)((actionLength & 0xff00) >>> 8);
       // Base64 chars 4-5 carry this byte and the top 4 bits of byte 4 and are never sent, so only
       // the low 12 bits (0 to 4095) of the length survive decoding.
       _source[ 3 ] = 0;         // Currently un-used byte.
       
       headerBytesLen = 6;       // value used when putting source into bytes.
    }
    
    try
    {
      final byte[] encoded = Base64.getEncoder().encode( _source) ;
      // Without an action only these 4 chars go out, and they depend on _source[0..2] alone, so
      // stale bytes 3-5 from an earlier call do not matter.
      for ( int i=0; i<4; i++ )
            bytes.append( encoded[ i ] );

      // If there is an action cmd, 
      // store the last 2 chars which hold the length.
      
      if ( headerBytesLen == 6 )
      {
        // Chars 6-7 hold the low 4 bits of byte 4 and all of byte 5.
        bytes.append( encoded[ 6 ] );
        bytes.append( encoded[ 7 ] );
      }
     }
     catch ( Exception e )
     {
       System.out.println( "Error creating RiString: "+e );
     }
    
    // A header-only result is not cached.
    if ( headerOnly )
         return bytes.toBytes();
      
    if ( actionBytes != null )
         bytes.append( actionBytes );
    if ( _theString != null )
         bytes.append( _theString.getBytes() );
    
    // The cache stays until a setter clears it; later full emits return this same array.
    _cachedRiriBytes = bytes.toBytes();    
    return _cachedRiriBytes;
  }
  
  /**
   * Calls emitSelfAsString (false).
   * 
   * @see #emitSelfAsString( boolean )
   */
  public String emitSelfAsString(  )
  {  return emitSelfAsString( false );
  }

  /**
   * @see #emitSelfAsBytes( boolean )
   * 
   * @return Bytes of this object as a string.
   */
  public String emitSelfAsString( final boolean headerOnly )
  {  final byte[] bytes = emitSelfAsBytes( headerOnly );
     // The result is null only for headerOnly on an object with no tag, indent, attribute, page
     // index or action.
     return bytes == null ? null : new String( bytes );
  }

  /**
   * Set the string of this object and clear cache.
   * @param s New text.
   */
  public void setString( final String s )
  {  _cachedRiriBytes = null;
     _theString = s;
  }

  /**
   * @return This objects string.
   */
  public String getString()
  {  return _theString;
  }
  
  /**
   * @return This objects indent value.
   */
  public int getIndentVal()
  {  return _indent;
  }
  
  /**
   * Set the color value of this slo.
   * @param val Color.
   */
  public void setColorVal( final int val )
  {  _cachedRiriBytes = null;
     // Only the low 4 bits are emitted.
     _attribNdx = val;
  }

  /**
   * @return The attribute index of this objects text.
   */
  public int getAttrIndex()
  {  return _attribNdx;
  }

  /**
   * @return The page index of this objects text.
   */
  public int getFontStyle()
  {  return _pageNdx;
  }
  
  /**
   * @return The slo tag for this slo string.
   */
  public int getTag()
  {  return _tag;
  }
  
  /**
   * @return The contents of the _action token as a string
   */
  public String getAction()
  {  return _action;
  }
  
  private static final PelvonoListString[] EMPTY_ARRAY = new PelvonoListString[ 0 ];
  
  /**
   * Chops up s using sepBy such that each substring between sepBy is a new
   * string in the array.
   * If offset is negative, then parsing starts at the beginning of the string,
   * skipping the first char if it's the separator char.
   */
  public static PelvonoListString[] getAsArray( final String s, 
                                              final char sepBy,
                                              int offset )
  {
    final int strLen = (s == null ? 0 : s.length() );
    if ( offset < 0 )
    {
      if (strLen < 1 )
            return EMPTY_ARRAY;
      // With a negative offset, a leading separator is skipped so it does not make an empty first
      // field.
      if ( s.charAt( 0 ) == sepBy )   offset = 1;
      else                            offset = 0;
    }

    // This also covers a null s and a non-negative offset at or past the end.
    if ( strLen - offset <= 0 )
         return EMPTY_ARRAY;

    // There is one field per separator plus one, e.g. "a||b" from 0 gives 3 fields "a", "", "b".
    int fieldCnt = 0;
    for ( int i=offset; i<strLen; i++ )
    {
      if ( s.charAt( i ) == sepBy )
           fieldCnt++;
    }
    fieldCnt++;

    // A trailing separator ends the scan before its empty last field, which is added after the
    // loop, e.g. "a|" gives {"a", ""}.
    PelvonoListString[] outArray = new PelvonoListString[ fieldCnt ];

    int whichString = 0;
    int i = offset;
    boolean done = false;

    do
    {
      StringBuffer sb = new StringBuffer();

      boolean loopDone = false;
      do {
        char ch = s.charAt( i );
        if ( ch == sepBy )
             loopDone = true;
        else sb.append( ch );
        i++;
        if ( i >= strLen )
             loopDone = done = true;
      }
      while ( !loopDone );

      // Each field goes through the String constructor, so a field starting with 0x01 or 0x02 is
      // decoded as an encoded list string.
      outArray[ whichString++ ] = new PelvonoListString( sb.toString() );
    }
    while ( !done );
    if ( whichString < fieldCnt )
         outArray[ whichString ] = new PelvonoListString( "" );

    return outArray;
  }

   /**
    * For use in debugging.
    */
   public String toString()
   {  return getString() + " tag:" + getTag();
   }
}
