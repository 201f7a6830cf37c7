/*
 * Builds and reads a tagged CBOR attribute block that describes a stored object. createGatBytes
 * hashes the object and fills in the required system attributes in the object map. It then copies
 * selected values into the search map and writes the search map under tag 129, the object map
 * under tag 130, and a signature section under tags 134 and 135, all into one buffer. Both input
 * maps are changed in place. convertGatCborToMap reads the maps back by tag, and getAttributeMaps
 * splits a flat map into object, search and info maps by key form.
 */
package pelvono.guru;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class GuruAttributesCreator
{
    public static byte[] createGatBytes(HashMap<String,String> objAttrs, HashMap<String,String> searchAttrs, byte[] object)
    {
        // The object hash is computed once and reused for the ObjHash attribute and for both
        // signature arrays.
        byte[] objHash = GuruIdentityManager.guruHash(object);
        GuruCborBuffer gatBytes = new GuruCborBuffer(1024);
        cleanAttributes(objAttrs, searchAttrs);
        // Must run before addSearchAttributes, which reads ri.sys.Cid, Owner, RevisionOf and
        // CreationDate from the object map.
        addRequiredAttributes(objAttrs);
        String oHash = GuruUtilities.hexIt(objHash);
        objAttrs.put("ri.sys.ObjHash", oHash);
        objAttrs.put("ri.sys.ObjSize", Integer.toString(object.length));
        // The write order, search then object then signature, fixes the bytes that signAttributes
        // hashes, so reordering these calls changes the signature.
        addSearchAttributes(searchAttrs,  objAttrs, gatBytes);
        addObjectAttributes(objAttrs, gatBytes);
        signAttributes(objAttrs, gatBytes, objHash);
 
        return gatBytes.toBytes();
    }

    private static void cleanAttributes(HashMap<String,String> objAttrs, HashMap<String,String> searchAttrs)
    {
        Iterator<String> iter = objAttrs.keySet().iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            String s = objAttrs.get(key);
        }
    }

    private static void addRequiredAttributes(HashMap<String,String> attributes)
    {
        // Stays 0 when no earlier Cid is present, so newCID then gets 0.
        Long oldCid = 0L;
        if (attributes.containsKey("ri.sys.Cid"))
        {
            try
            {
                // Everything after the first eight characters of the previous Cid is parsed as
                // base 36. US-ASCII is a charset every Java platform must support, so the catch is
                // not expected to run.
                oldCid = GuruUtilities.convertBase36(attributes.get("ri.sys.Cid").substring(8).getBytes("US-ASCII"));
            }
            catch (UnsupportedEncodingException e1)
            {
                e1.printStackTrace();
            }
        }
        String cid = GuruIdentityManager.newCID(oldCid);
        attributes.put("ri.sys.Cid", cid);
        // A first revision points at its own new Cid.
        if (!attributes.containsKey("ri.sys.RevisionOf")) {
            attributes.put("ri.sys.RevisionOf",cid);
        }
        if (!attributes.containsKey("ri.sys.Obsoleted")) {
            attributes.put("ri.sys.Obsoleted","false");
        }
        // Owner is always overwritten, even when the caller supplied one, with the same eight
        // leading characters that become Creator in the search map.
        attributes.put("ri.sys.Owner", cid.substring(0, 8));
        if (!attributes.containsKey("ri.sys.CreationDate"))
        {
            Calendar cal = Calendar.getInstance();
            // Local time with no zone, to the second, and only when no date was supplied.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            attributes.put("ri.sys.CreationDate", df.format(cal.getTime()));
        }
    }

    /**
     * The parameter named identity is the caller's search map, and entries written here replace
     * any matching keys it already held.
     */
    private static void addSearchAttributes(HashMap<String,String> identity, HashMap<String,String> attributes, GuruCborBuffer gatBytes)
    {
        identity.put("Cid", attributes.get("ri.sys.Cid"));
        identity.put("ObjHash", attributes.get("ri.sys.ObjHash"));
        identity.put("Obsoleted", attributes.get("ri.sys.Obsoleted"));
        if (attributes.containsKey("ri.sys.ObjClass")) {
            identity.put("ObjClass", attributes.get("ri.sys.ObjClass"));
        }
        if (attributes.containsKey("ri.sys.Title")) {
            identity.put("Title", attributes.get("ri.sys.Title"));
        }
        identity.put("RevisionOf", attributes.get("ri.sys.RevisionOf"));
        // Requires a Cid of at least 16 characters: characters 8 to 15 become Sequence and 0 to 7
        // become Creator. A shorter Cid throws StringIndexOutOfBoundsException.
        identity.put("Sequence", attributes.get("ri.sys.Cid").substring(8, 16));
        identity.put("Creator", attributes.get("ri.sys.Cid").substring(0, 8));
        if (attributes.containsKey("ri.sys.Owner")) {
            identity.put("Owner", attributes.get("ri.sys.Owner"));
        }
        identity.put("CreationDate", attributes.get("ri.sys.CreationDate"));
        if (attributes.containsKey("ri.sys.Permission"))
        {
            identity.put("Permission", attributes.get("ri.sys.Permission"));
        }
        else
        {
            // Without an explicit ri.sys.Permission, search entries default to ALL.
            identity.put("Permission", "ALL");
        }
        gatBytes.putTag(129);
        gatBytes.put(identity);
    }

    private static void addObjectAttributes(HashMap<String,String> attributes, GuruCborBuffer gatBytes)
    {
        gatBytes.putTag(130);
        gatBytes.put(attributes);
    }

    private static HashMap<String,String> signAttributes(HashMap<String,String> attributes, GuruCborBuffer gatBytes, byte[] objHash)
    {
        gatBytes.putTag(134);
        // The array holds four items: the attribute hash, the object hash, the guru id, and the
        // encrypted pair.
        gatBytes.startArray(4);
        // The hash covers every byte written so far, including tag 134 and this array header, but
        // not the hash itself.
        byte[] attrHash = GuruIdentityManager.guruHash(gatBytes.toBytes());
        gatBytes.put(attrHash);
        gatBytes.put(objHash);
        gatBytes.put(GuruIdentityManager.getGuruId());

        // The two hashes are concatenated, attribute hash first, and then encrypted as one block.
        RtByteBuffer tBuf = new RtByteBuffer();
        tBuf.append(attrHash);
        tBuf.append(objHash);

        gatBytes.put(GuruIdentityManager.encryptToBytes(tBuf.toBytes()));

        // The second hash also covers the whole tag 134 section, so tag 135 seals the signature
        // too.
        attrHash = GuruIdentityManager.guruHash(gatBytes.toBytes());
        gatBytes.putTag(135);
        gatBytes.startArray(2);
        gatBytes.put(attrHash);
        gatBytes.put(objHash);

        // Returns the input map unchanged, and createGatBytes ignores the result.
        return attributes;
    }

    /**
     * Both the 129 and 130 maps are merged into one result, so a key present in both keeps the
     * value read last.
     */
    public static HashMap<String,String> convertGatCborToMap(byte[] attribs)
    {
        HashMap<String, String> guruKeys = new HashMap<String,String>(32, 0.9F);
        GuruCborBuffer buffer = new GuruCborBuffer(attribs);
        while (!buffer.atEnd())
        {
            int tag = buffer.nextTag();
            if ((tag == 129) || (tag == 130)) {
                buffer.fillCborMap(guruKeys);
            }
        }
        return guruKeys;
    }

    /**
     * Stops at the first section whose tag equals target and returns an empty map when none
     * matches.
     */
    public static HashMap<String,String> convertGatCborToMap(int target, byte[] attribs)
    {
        HashMap<String, String> guruKeys = new HashMap<String,String>(32, 0.9F);
        GuruCborBuffer buffer = new GuruCborBuffer(attribs);
        while (!buffer.atEnd())
        {
            int tag = buffer.nextTag();
            if (tag == target) 
            {
                buffer.fillCborMap(guruKeys);
                break;
            }
        }
        return guruKeys;
    }

    public static ArrayList<HashMap<String,String>> getAttributeMaps(HashMap<String,String> map)
    {
        HashMap<String,String> objAttrs = new HashMap<String,String>();
        HashMap<String,String> searchAttrs = new HashMap<String,String>();
        HashMap<String,String> infoAttrs = new HashMap<String,String>();

        ArrayList<HashMap<String,String>> rtn = new ArrayList<HashMap<String,String>>();
        rtn.add(0, objAttrs);
        rtn.add(1, searchAttrs);
        rtn.add(2, infoAttrs);

        Iterator<String> iter = map.keySet().iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            // An empty key throws here. Examples: "Title" goes to search, "ri.sys.Title" goes to
            // object, and "info.note" and "plain" go to info.
            if (Character.isUpperCase(key.charAt(0)))
            {
                searchAttrs.put(key, map.get(key));
            }
            else if (key.contains("."))
            {
                // Keys shorter than five characters are compared whole, and any key starting with
                // "local", such as "locale.x", counts as info.
                String lead = key.length() >= 5 ? key.substring(0, 5) : key;
                if ((lead.equalsIgnoreCase("local")) || (lead.equalsIgnoreCase("info.")))
                {
                    infoAttrs.put(key, map.get(key));
                }
                else
                {
                    objAttrs.put(key, map.get(key));
                }
            }
            else 
            {
                infoAttrs.put(key, map.get(key));
            }
        }
        return rtn;
    }
    /**
     * Builds a block for a short text body and parses its search and object maps back.
     */
    public static void main(String args[]) 
    {
        HashMap<String,String> obj = new HashMap<String,String>();
        obj.put("ri.sys.Obsoleted", "false");
        HashMap<String,String> search = new HashMap<String,String>();
        search.put("Obsoleted", "false");
        byte[] body = GuruUtilities.asBytes("quick brown fox");
        byte[] gat = createGatBytes(obj, search, body);
        HashMap<String,String> newList = convertGatCborToMap(gat);
    }

}
