package pelvono.sm;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * An array of CBOR encoded objects held in an SmCborBuffer.
 * The array starts with an array start tag and ends with an end tag.
 */
public class SmArray
{
   /**
    * This buffer contains all the objects in my array.
    */
   SmCborBuffer _contents = null;

   /**
    * Create an empty array.  The array start tag is already written.
    */
   public SmArray() 
   {
     // Only the start tag is written. Add items and end() through getContents() before forEach or
     // toList, which stop only at the 0xff end tag.
     _contents = new SmCborBuffer();
     _contents.startArray();
   }
   
   /**
    * Create an array from CBOR bytes which begin with an array start tag.
    */
   public SmArray( final byte[] bytes )
   {
     // The bytes become the buffer itself, not a copy.
     _contents = new SmCborBuffer( bytes );
   }

   /**
    * Test to see if the array is at its end tag.
    * 
    * @return True if _contents is at an array end.
    */
   public boolean atEnd()
   {
     return _contents.atArrayEnd();
   }

   /**
    * forEach: A foreach style loop that runs action on each entry in the
    * array.  Rewinds the array to position 0 first.
    * 
    * @param action Action to run on each entry.
    */
   public void forEach( final Consumer<Object> action )
   {  _contents.rewind();
      // One byte is skipped without checking that it is the start tag.
      _contents.skipArrayStart();
      
      // Nested arrays and omaps come back whole as SmArray or SmOmap, so only top-level items
      // reach action.
      while ( !atEnd() )
      {  action.accept( _contents.getObject() );
      }
   }

   /**
    * @return The SmCborBuffer of this objects array.
    */
   public SmCborBuffer getContents()
   {  return _contents;
   }

   /**
    * Build an ArrayList of the strings in this array.
    * 
    * @return Empty or array list of Strings.
    */
   public ArrayList<String> toList()
   {
      final ArrayList<String> rtn = new ArrayList<>();

      // The cursor is shared with forEach and toString; calling either during a walk restarts it.
      _contents.rewind();                // set cursor to start of buffer
      _contents.skipArrayStart();        // skip array start

      // Byte strings also come back as ISO-8859-1 text, and null items add null.
      while ( !atEnd() )
      {  rtn.add( _contents.getString() );
      }

      return rtn;
   }
   
   /**
    * @return The encoded bytes of this array.
    */
   public byte[] toBytes()
   {
     return _contents.toBytes();
   }

   /**
    * Return this array as a string of its items, each preceded by '~'.
    */
   public String toString()
   {
      final StringBuilder builder = new StringBuilder();
      forEach( (item) -> {  builder.append( '~' );
                            builder.append( item );
                         } );
      return builder.toString();
   }
}
