package pelvono.guru;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pelvono.sm.SmOmap;
import pelvono.util.GuruUtilities;

/**
 * Guru Cbor Buffer
 *
 * Handles conversion of various types of data into and from CBOR format.
 * Needless to say...not full featured but enough to get by.
 */
public class GuruCborBuffer {

    private byte[] buf;
    /**
     * curpos is the single cursor for both reading and writing.
     */
    private int curpos = 0;
    /**
     * maxCur keeps the length of a wrapped array, so toBytes still returns all of it after only
     * part has been read.
     */
    private int maxCur = 0;

    /**
     * Constructor
     *
     * Constructor that sets the size of the Cbor Buffer.
     *
     * @param capacity
     */
    public GuruCborBuffer(int capacity) {
        buf = new byte[capacity];
    }

    /**
     * Constructor
     *
     * Constructor that accepts an initial buffer.
     *
     * @param initialEntries
     */
    public GuruCborBuffer(byte[] initialEntries) {
        buf = initialEntries;
        // The cursor starts at 0, so reads begin at the first byte and any writes overwrite the
        // wrapped data from the start.
        maxCur = buf.length;
    }

    /**
     * toBytes
     *
     * Convert buffer to a byte array and cull unused bytes if necessary.
     *
     *
     * @return
     */
    public byte[] toBytes() {
        // The result length is the larger of the wrapped length and the write cursor. When that
        // equals the backing array, the array itself is returned.
        int max = maxCur;
        if (curpos > maxCur) {
            max = curpos;
        }
        if (max == buf.length) {
            return buf;
        }
        return Arrays.copyOfRange(buf, 0, max);
    }

    /**
     * Get bytes from buf. Starting at current position and for the next len
     * entries.
     *
     * @param len
     * @return
     */
    private byte[] getBytes(int len) {
        // If curpos + len runs past the end, copyOfRange pads the result with zero bytes.
        byte[] rtn = Arrays.copyOfRange(buf, curpos, curpos + len);
        curpos += len;
        return rtn;
    }

    /**
     * Append (write) a single byte to this buffer.
     *
     * Note that this method increases the allocated space as necessary when the
     * curpos reaches the current limit.
     *
     * @param b
     */
    public void append(byte b) {
        // The buffer grows when this write would fill the last slot, so one slot always stays free
        // after a write.
        if (curpos + 1 >= buf.length) {
            int newLen = buf.length * 2;
            byte[] newBuf = new byte[newLen];
            for (int i = 0, length = buf.length; i < length; i++) {
                newBuf[i] = buf[i];
            }
            buf = newBuf;
        }
        buf[curpos++] = b;
    }

    /**
     * Append (write) a byte array to this buffer.
     *
     * Note that this method increases the allocated space as necessary when the
     * curpos reaches the current limit.
     *
     * @param data
     */
    public void append(byte[] data) {
        if (curpos + data.length >= buf.length) {
            int newLen = buf.length * 2;
            // Doubling alone may be too small. Example: length 8, curpos 6 and 20 bytes to write
            // need 26, and doubling gives 16, so the new length is 16 + 20 = 36.
            if ((curpos + data.length) > newLen) {
                newLen += data.length;
            }
            byte[] newBuf = new byte[newLen];
            for (int i = 0, length = buf.length; i < length; i++) {
                newBuf[i] = buf[i];
            }
            buf = newBuf;
        }

        for (int i = 0; i < data.length; i++) {
            buf[this.curpos++] = data[i];
        }
    }

    /**
     * nextCborSize
     *
     * Method to read the next cbor encoded sized from the buffer.
     *
     * This is effectively a read operation.
     *
     * @return
     */
    private long nextCborSize() {
        // Only the low five bits are kept and the major type is ignored. Values 0 to 23 are the
        // size itself.
        int tag = buf[curpos++] & 0x1f;
        if (tag < 24) {
            return tag;
        }

        //Ok have a size with 1,2,4, or 8 following bytes. -
        int cnt = 0;
        if (tag == 24) {
            cnt = 1;
        }
        if (tag == 25) {
            cnt = 2;
        }
        if (tag == 26) {
            cnt = 4;
        }
        // Values 28 to 31 set no count, so no bytes are read and the size is 0.
        if (tag == 27) {
            cnt = 8;
        }

        long value = 0L;
        for (int i = 0; i < cnt; i++) {
            // The following bytes are big-endian. Example: 0x01 0x2C gives 300.
            value = value << 8;
            value += (buf[curpos++] & 0xff);
        }

        return value;
    }

    /**
     * startArray
     *
     * Write a cbor encoded start of array.
     *
     * @param size
     */
    public void startArray(int size) {
        // 0x80 is the CBOR array major type.
        writeCborSize(0x80, size);
    }

    /**
     * writeCborSize
     *
     * Represent the size in CBOR encoding at the current position of the
     * buffer.
     *
     * @param type
     * @param size
     */
    private void writeCborSize(int type, long size) {
        // type is the major type already placed in the top three bits. Small sizes share the first
        // byte; for example, a 300-byte byte string gets the header 0x59 0x01 0x2C.
        if (size < 24) {
            byte b = (byte) ((type + size) & 255);
            append(b);
            return;
        }

        if (size < 256) {
            byte b = (byte) ((type + 24) & 255);
            append(b);
            append((byte) size);
            return;
        }

        if (size < 65536) {
            byte b = (byte) ((type + 25));
            append(b);
            append((byte) (size >> 8));
            append((byte) (size & 255));
            return;
        }

        if (size < 4254967296L) {
            byte b = (byte) ((type + 26));
            append(b);
            append((byte) (size >> 24));
            append((byte) (size >> 16));
            append((byte) (size >> 8));
            append((byte) (size & 255));
            return;
        }

        byte b = (byte) ((type + 27));
        append(b);
        append((byte) (size >> 56));
        append((byte) (size >> 48));
        append((byte) (size >> 40));
        append((byte) (size >> 32));
        append((byte) (size >> 24));
        append((byte) (size >> 16));
        append((byte) (size >> 8));
        append((byte) (size & 255));

    }

    /**
     * Read a cbor encoded map of string keys and values into the given map.
     *
     * @param map
     */
    public void fillCborMap(HashMap<String, String> map) {
        // Whatever major type the header has, its value is taken as the pair count. A key or value
        // that is not a string is stored as null.
        long size = nextCborSize();

        for (int i = 0; i < size; i++) {
            String key = getString();
            String value = getString();
            map.put(key, value);
        }
    }

    /**
     * put byte array
     *
     * Store a byte array into this binary buffer using cbor format.
     *
     * @param value
     */
    public void put(byte[] value) {
        if (value == null) {
            putNull();
            return;
        }

        int size = value.length;
        writeCborSize(0x40, size);
        append(value);
    }

    /**
     * put string
     *
     * Store a string into this buffer using cbor format.
     *
     * @param value
     */
    public void put(String value) {
        if (value == null) {
            putNull();
            return;
        }

        // The header records value.length() characters, so the bytes from asBytes must be exactly
        // that many for the next item to be found.
        int size = value.length();
        writeCborSize(0x60, size);
        append(GuruUtilities.asBytes(value));
    }

    /**
     * put null
     *
     * Store an explicit null marker into this buffer.
     */
    public void putNull() {
        // 0xF6 is the CBOR null value.
        append((byte) 0xF6);
        return;
    }

    /**
     *
     * Put
     *
     * Store and object map into this buffer using cbor format.
     *
     * @param omap
     */
    public void put(SmOmap omap) {
        if (omap == null) {
            this.putNull();
            return;
        }
        // The map's bytes are appended as they are, with no header added here.
        this.append(omap.toBytes());
        return;
    }

    /**
     * put tag
     *
     * Store a tag marker into this cbor buffer.
     *
     * @param tag
     */
    public void putTag(int tag) {
        writeCborSize(0xC0, tag);
    }

    /**
     * Get tag.
     *
     * Read the tag value at the current position of this buffer. if the next
     * entry is not a tag, this method returns 0.
     *
     * @return
     */
    public long getTag() {
        // A return of 0 means the end of the data, a non-tag item, or a tag whose value is 0.
        if (curpos >= buf.length) {
            return 0;
        }

        byte tag = buf[curpos];
        // The cursor moves only when the next item has major type 6, a tag.
        if ((tag & 0xe0) != 0xC0) {
            return 0;
        }

        return nextCborSize();
    }

    /**
     * True once the cursor has passed the last byte of the data.
     */
    public boolean atEnd() {
        return curpos >= maxCur;
    }

    /**
     * Read the next tag, stepping over the untagged items before it. Returns 0 at the end.
     */
    public int nextTag() {
        while (!atEnd() && (buf[curpos] & 0xe0) != 0xC0) {
            int type = buf[curpos] & 0xe0;
            long size = nextCborSize();
            // Strings carry their bytes after the header; array and map headers are stepped over
            // and their items read one by one.
            if (type == 0x40 || type == 0x60) {
                curpos += size;
            }
        }
        return (int) getTag();
    }

    /**
     * Get string.
     *
     * Read the string data at the current position of this buffer. If the next
     * entry is not a cbor string this method returns null.
     *
     * @return
     */
    public String getString() {
        if (curpos >= buf.length) {
            return null;
        }

        byte tag = buf[curpos];

        //Check for an explicit null entry
        if (tag == (byte) 0xF6) {         
            curpos++;
            return null;
        }

        // Clearing the low five bits leaves the major type. Text (0x60) and byte strings (0x40)
        // are both decoded as text, and any other type returns null with the cursor left where it
        // was.
        tag = (byte) ((~0x1f) & tag);
        if ((tag != 0x60) && (tag != 0x40)) {
            return null;
        }
        int size = (int) nextCborSize();
        return GuruUtilities.asString(getBytes(size));
    }

    /**
     * put
     *
     * Write a hashmap (<String,String>) as a cbor encoded object map into this
     * binary buffer.
     *
     * @param map
     */
    public void put(Map<String, String> map) {

        int size = map.size();

        // 0xA0 is the map major type. Keys are written as text strings and values as byte
        // strings, with a null value written as an empty byte string.
        writeCborSize(0xA0, size);

        Iterator<String> iter = map.keySet().iterator();
        String key, val;

        while (iter.hasNext()) {
            key = iter.next();
            val = map.get(key);
            this.put(key);
            if (val == null) {
                this.put(new byte[0]);
            } else {
                this.put(GuruUtilities.asBytes(val));
            }
        }
        
        // This only prints a message when the last byte written is zero; the buffer is left
        // unchanged.
        if (buf[curpos -1] == 0){
            System.out.println("bad hash map write cbor");
        }
    }


}
