/*
 * Holds one message's addressing, a small binary header and a CBOR payload. Addressing is the
 * channel, api, message id, reply-to, optional topic extension and optional destination. getTopic
 * and send combine the addressing parts, the add methods append payload items, and the next
 * methods read them in order. All readers share the payload's cursor, so call rewind to read from
 * the start again. Replies take their channel from this message's source, splitting it on colons
 * and rejoining the parts with slashes.
 */
package pelvono.sm;

import java.util.ArrayList;
import java.util.Map;

import pelvono.portal.PelvonoMqttConnector;
import pelvono.util.GuruUtilities;

/**
 * System messages are complex messages.
 *
 */
public class SystemMessage {
    /**
     * Header layout used below: byte 1 bit 0 is the error flag, byte 2 the QoS, byte 3 the timeout
     * in seconds, and bytes 4 and 5 the id, high byte first.
     */
    public byte[] _header = new byte[8];
    private String _topic = null;
    private String _sendTo = null;
    private String _channel;
    private String _api;
    private String _msgId;
    private String _replyTo;
    private String _topicExtension;
    
    public SmCborBuffer _payload = null;

  public SystemMessage(String channel, String api, String id, String replyTo) {
      _channel = channel;
      _api = api;
      _msgId = id;
      _replyTo = replyTo;
      
      // New messages get a 30 second timeout. The api check below calls equals on the api, so a
      // null api throws NullPointerException.
      setTimeOutSecs(30);
      _payload = new SmCborBuffer();
      if (this.getApi().equals("error")) {
          setError();
      }
  }

  public boolean atEnd() {
      return _payload.atEnd();
  }
  
  public boolean isError() {
      if ((_header[1]&0x1)!=0) {
         return true;
      }
      return false;
  }
  
  public void setError(String err) {
      _header[1] |= 0x1; // set the error bit in the mqtt header.
      _payload = new SmCborBuffer();
      // Replaces the whole payload, so anything added before is lost.
      this.addRiriString("^error+message="+err);
  }
  
  public void setAck(String ack) {
      _header[1] &= ~0x1; // an acknowledgement is no error: clear the error bit.
      _payload = new SmCborBuffer();
      this.addRiriString("^OK+message="+ack);
  }
  
  public void setError() {
      _header[1] |= 0x1; // set the error bit in the mqtt header.
  }
  
  public void setQos(int qos) {
      // Stored as one signed byte and read back without masking, so only 0 to 127 round-trip
      // unchanged.
      _header[2] = (byte)qos;        
  }
  
  public int getQos() {
      return _header[2];        
  }
  
  
  /**
   * sets the header id in header bytes 4 and 5
   * @param id header id, an unsigned short
   */
  public void setHeaderId(int id) {
      // Example: id 3000 is 0x0BB8, so byte 4 holds 11 and byte 5 holds 0xB8. getHeaderId masks
      // both bytes with 0xff and returns 11*256+184 = 3000.
      _header[4] = (byte)((id>>8)&0xff);
      _header[5] = (byte)(id&0xff);      
  }
  
  /**
   * gets the header id from header bytes 4 and 5
   * @return header field, an unsigned short
   */
  public int getHeaderId() {
      return ((_header[4]&0xff)*256)+(_header[5]&0xff);   
  }
  
  public void setTimeOutSecs(int time) {
      // Keeps only the low 8 bits. The getter masks with 0xff, so 220 reads back as 220 but 300
      // reads back as 44.
      _header[3] = (byte)(time);      
  }
  
  public int getTimeOutSecs() {
      return _header[3]&0xff;      
  }
  
  public void setPayload(byte[] payload) {
      // A null argument gives an empty buffer, so the payload field stays non-null.
      if (payload == null) {
          _payload = new SmCborBuffer();
      } else {
          _payload = new SmCborBuffer(payload);
      }
  }
  
  public SmCborBuffer getPayload() {
      return _payload;
  }
  
  public void rewind() {
      _payload.rewind();
  }
  
  public byte[] nextBytes() {
      return _payload.getByteArray();
  }
  
  public ArrayList<String> nextByteStringList() {
      SmArray list = _payload.getArray();
      return list.toList();
  }
  
  public void skipItem() {
    _payload.skip();
  }
  
  public SmOmap nextOmap() {
      return _payload.getOmap();      
  }
  
  public String nextItemType() {
     return _payload.type();      
  }
 
  public void add(Map<String, String> a_map) {
      // The starting call gets a null name, and keys are written in the map's own iteration order.
      _payload.startOmap(null);
      a_map.forEach(
              (k,v)  -> { _payload.put(k); _payload.put(v);});
      _payload.end();
  }
  
  public void add(ArrayList<String> items) {
      _payload.startArray();
      items.forEach((k) -> { _payload.put(k);});
      _payload.end();
  }
  
  public void add(String name, Map<String,String> a_map) {
      _payload.startOmap(name);
      a_map.forEach(
              (k,v)  -> { _payload.put(k); _payload.put(v);});
      _payload.end();
  }
  
  public void add(SmOmap a_map) {
      // Splices in the omap's already encoded bytes instead of writing the entries one by one.
      _payload.append(a_map.toBytes());
  }
  
  public void add(byte[] bytes) {
      _payload.put(bytes);
  }

  public void addCbor(byte[] bytes) {
      _payload.append(bytes);
  }
  
  public void addRiriString(String riri) {
     GuruUtilities.insertRiriString(riri, _payload);
  }
  
  public String getTopic() {
      // The topic is rebuilt on every call while _topic is null. For example, "dest", "action",
      // "id" and "test" give "dest/action/id/test". A null field is appended as the text "null".
      if (_topic == null) {
          StringBuffer sb = new StringBuffer();
          sb.append(_channel);
          sb.append('/');
          sb.append(_api);
          sb.append('/');
          sb.append(_msgId);
          sb.append('/');
          sb.append(_replyTo);
          if (_topicExtension!=null) {
             sb.append('/');
             sb.append(_topicExtension);
          }
          return sb.toString();
      }
      return _topic;
  }
  
  public String getPrintTopic() {
      // Same parts as getTopic, with the destination first when set and an arrow before the
      // reply-to, e.g. "dest/action/id -> test".
      if (_topic == null) {
          StringBuffer sb = new StringBuffer();
          if (_sendTo!=null) {
              sb.append(_sendTo);
              sb.append(' ');
          }
          sb.append(_channel);
          sb.append('/');
          sb.append(_api);
          sb.append('/');
          sb.append(_msgId);
          sb.append(" -> ");
          sb.append(_replyTo);
          if (_topicExtension!=null) {
             sb.append('/');
             sb.append(_topicExtension);
          }
          return sb.toString();
      }
      return _topic;
  }
  
  public void send(PelvonoMqttConnector conn) {
      // The topic parts are handed over separately, not as the getTopic string.
      conn.publish(_channel, _api, _msgId,_topicExtension,_sendTo,_replyTo,_payload.toBytes());
  }

  public String getChannel() {
      return _channel;
  }

  public void setChannel(String chan) {
      _channel = chan;
  }

  public String getMessageId() {
      return _msgId;
  }

  public void setMessageId(String id) {
      _msgId = id;
  }

  public boolean isSync() {
      if (_msgId == null)
          return false;
      // A message id starting with '!' marks the message as synchronous.
      return _msgId.startsWith("!");
  }

  public String getSource() {
      return _replyTo;
  }

  public void setReplyTo(String rto) {
      _replyTo = rto;
  }
  
  public void setDestination(String dest) {
      _sendTo = dest;
  }
  
  public String getApi() {
      return _api;
  }

  public void setApi(String api) {
      _api = api;  
  }
  
  public void setTopicExtension(String ext) {
      _topicExtension = ext;
  }
  
  /**
   * Creates a reply to this message, addressed to its source.
   * @param channelName is the specific source name associated with this system
   * @param api the api of the reply
   * @return a sync message that is addressed to the replyTo parameter
   */
  public SystemMessage syncReplyFrom(String channelName,String api) {
      // A source such as "a:b:c" becomes the channel "a/b/c". The reply keeps this message's id
      // and uses channelName as its reply-to.
      String[] replyTo = this.getSource().split(":");
      return new SystemMessage( SystemMessage.tokensToTopic(replyTo, '/',     0),api,this.getMessageId(),channelName);
  }
  
  public SystemMessage replyFrom(String channelName,String action, String to) {
      String channel = null;
      // A non-null to overrides the channel derived from the source.
      if (to == null) {
          String[] replyTo = this.getSource().split(":");
          channel = SystemMessage.tokensToTopic(replyTo, '/',     0);
      } else {
          channel = to;
      }
      return new SystemMessage(
                               channel,action,this.getMessageId(),channelName);
  }
  
  static public String tokensToTopic(String[] tokens, Character sep,int start) {
      StringBuffer sb = new StringBuffer();
      // Adds the separator after every token except the last. A start at or past the array length
      // gives "".
      for(int i = start;i<tokens.length;i++) {
           sb.append(tokens[i]);
           if (i<tokens.length-1) {
               sb.append(sep);
           }
      }
      return sb.toString();
  }

  
  public String printNextCbor() {
      // Rewinds before and after reading, so the printed item is always the first and the cursor
      // is left at the start. A null item is shown by its type.
      _payload.rewind();         
      Object item = _payload.getObject();
      String rtn;
      if (item==null){
          rtn = _payload.type();
      } else {
          rtn = item.toString();
      }
      _payload.rewind();         
      return rtn;
  }
  
  static public void main(String[] args) {
      // Prints 3000, then 220, then true, because setError sets the error bit.
      SystemMessage send = new  SystemMessage("dest","action","id","test");
      send.setHeaderId(3000);
      System.out.println(send.getHeaderId());
      send.setError("foo");
      send.setTimeOutSecs(220);
      System.out.println(send.getTimeOutSecs());
      System.out.println(send.isError());
  }

}
