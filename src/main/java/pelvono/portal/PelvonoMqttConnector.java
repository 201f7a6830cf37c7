/*
 * Maintains one asynchronous MQTT client to a cell broker and turns its traffic into calls on the
 * application interface. connect() builds the client and its will message, then either finishes at
 * once for an admin or subscribes to the broker's cellinfo topic, whose first reply is adopted in
 * messageArrived before finishConnection is called. Later messages are split on '/' and handed
 * over as sync or async system messages, bridge messages or raw messages. A daemon timer retries
 * failed or lost connections every ten seconds and replays the recorded subscriptions, and
 * publish, subscribe and unsubscribe each try to reconnect first.
 */
package pelvono.portal;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * Connects to a Cell Broker over MQTT
 *
 */
public class PelvonoMqttConnector implements MqttCallback {
    protected PelvonoAppPortalInterface _application;
    protected MqttAsyncClient _theClient = null;
    protected String _clientId = null;
    protected String _clientName = "";
    public boolean _logSm = false;

    /**
     * Daemon timer, so pending retries do not keep the JVM running; close() cancels it.
     */
    private Timer _reconnectTimer;          // Handles Client reconnection
    private MqttConnectOptions _connOpts;
    public boolean _smMessages = true;      // port of raw mqtt and sm
    public String _ip = null;               //optional broker IP, if null use discovery
    public boolean _bridge = false;
    /**
     * Topics are stored in their full form. Because sessions are clean, the broker forgets them on
     * each new connection, and the timer tasks resubscribe from this list. Copy-on-write lets that
     * replay iterate while other threads add or remove topics.
     */
    private List<String> _activeSubs = new CopyOnWriteArrayList<String>();        //list of topic subscribes to restore on reconnect
    /**
     * Filled once, from the payload of the first cellinfo/info message.
     */
    public HashMap<String, String> _cellinfo = null;
    /**
     * Used as the second topic level in subscribe, formTopic and logBasic; replaced by the
     * cellinfo's cellId once that arrives.
     */
    public String _brokerId = null;
    public String _brokerName = null;
    /**
     * An admin skips waiting for cellinfo and finishes the connection as soon as the client
     * connects.
     */
    public boolean _isAdmin = false;    //connect as admin to broker or not
    /**
     * Set by the first cellinfo message, so later ones are not taken as connection info again.
     */
    private boolean _connectionComplete = false;    //reading cell info

    /**
     * Shared by nextMsgId and nextSyncId, so plain and sync ids never repeat a number between
     * them.
     */
    private AtomicInteger _lastMsg = new AtomicInteger(0);  //for msgid

    /**
     * Starts at 0, so the first nextEid() returns 1.
     */
    private AtomicInteger _nextEntityId = new AtomicInteger(0);
    private long _maxEntityId = 0;

    /**
     * Create the connector with config info
     *
     * @param app
     * @param args
     */
    public PelvonoMqttConnector(PelvonoAppPortalInterface app, HashMap<String, String> args) {
        // Only records settings; no network work happens until connect().
        _reconnectTimer = new Timer(true);
        _application = app;

        if (args.containsKey("clientId")) {
            _clientId = args.get("clientId");
        } else {
            _clientId = MqttAsyncClient.generateClientId();
        }

        if (args.containsKey("clientName")) {
            _clientName = args.get("clientName");

        }
        // The key's presence alone turns on debug logging; its value is ignored.
        if (args.containsKey("logSm")) {
            _logSm = true;
        }

        if (args.containsKey("brokerIp")) {
            _ip = args.get("brokerIp");
        }

        if (args.containsKey("brokerId")) {
            _brokerId = args.get("brokerId");
        }

        if (args.containsKey("brokerName")) {
            _brokerName = args.get("brokerName");
        }

        // A missing broker id is only reported; construction continues.
        if (_brokerId == null) {
            System.out.println("missing brokerID for " + _clientId);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(java.lang.Throwable)
     */
    @Override
    public void connectionLost(Throwable cause) {
        // Prints the cause and leaves recovery to the timer; the same client object is reused.
        cause.printStackTrace();
        scheduleReconnectTask();
    }

    /*
     * Set a delay to reconnect client in case of a lost connection
     */
    private void scheduleReconnectTask() {
        // Runs on the timer thread after 10 s. On failure it schedules itself again, so retries
        // continue every 10 s until a connect succeeds or close() cancels the timer.
        _reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!connectBasic()) {
                    scheduleReconnectTask();
                } else {            //reconnected
                    // Subscriptions are replayed at QoS 0 whatever QoS they were first requested
                    // with, since only topics are stored.
                    _activeSubs.forEach(topic -> subscribeBasic(topic, 0));
                    logDebug(_application.getChannelName() + " reconnected");
                }
            }
        }, 10000);
    }

    /**
     * Retry used when the first connect() attempt fails. On success it also performs the
     * post-connect step that connect() would have done.
     */
    private void scheduleConnectTask() {
        _reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!connectBasic()) {
                    scheduleConnectTask();
                } else {
                    logDebug(_application.getChannelName() + " Connected to broker");
                    // topics subscribed while the broker was not yet reached
                    _activeSubs.forEach(topic -> subscribeBasic(topic, 0));
                    if (!_isAdmin) {
                        try {
                            // QoS 2 for the one-time broker info; its reply drives messageArrived
                            // to finishConnection.
                            _theClient.subscribe("admin/" + _brokerId + "/cellinfo/info/#", 2);
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }

                    } else {
                        _application.finishConnection();
                    }
                }

            }
        }, 10000);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(java.lang.String, org.eclipse.paho.client.mqttv3.MqttMessage)
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Topics follow ra/hops/channel/api/msgId[/ext], so tokens[2] is the channel, tokens[3]
        // the api and tokens[4] the msgId.
        String[] tokens = topic.split("/");
        if (tokens.length > 3) {
            // For admin/B1/cellinfo/info the tokens are admin, B1, cellinfo and info. Only the
            // first such message is consumed here, and it returns early.
            if (!_connectionComplete && tokens[2].equalsIgnoreCase("cellinfo") && tokens[3].equalsIgnoreCase("info")) {
                _connectionComplete = true;
                // The payload is a CBOR map, converted to string keys and values.
                _cellinfo = new SmCborBuffer(message.getPayload()).getOmap().toMap();
                //this could be a cell or broker robot cell
                _brokerId = _cellinfo.get("cellId");
                _brokerName = _cellinfo.get("cellname");
                logDebug(_application.getChannelName() + " Got Broker Info ");
                _application.finishConnection();
                return;
            }
        }
        // Ping traffic on any channel is discarded before dispatch.
        if (tokens.length > 2 && tokens[2].equalsIgnoreCase("ping")) {
            return;
        }

        // System-message mode takes precedence; bridge and raw handling apply only when it is off.
        if (_smMessages) {
            // A topic too short to name a channel, api and msgId carries no system message.
            if (tokens.length < 5) {
                return;
            }
            // A sync reply needs both a msgId starting with '!', as nextSyncId makes, and an api
            // of sync, ack or error. For example, noReply/B1/lights/ack/!7 goes to the sync
            // handler with id !7, while noReply/B1/lights/set/!7 is treated as async.
            if (tokens[4].charAt(0) == '!' && (tokens[3].equalsIgnoreCase("sync") || tokens[3].equalsIgnoreCase("ack") || tokens[3].equalsIgnoreCase("error"))) {
                //sync reply - handed to the application's sync handler
                SystemMessage sm = new SystemMessage(tokens[2], tokens[3], tokens[4], tokens[0]);
                sm.setQos(message.getQos());
                sm.setHeaderId(0);
                sm.setPayload(message.getPayload());

                _application.receiveSyncMessageFromCell(sm, tokens[4]);
            } else {
                //async message
                SystemMessage sm = new SystemMessage(tokens[2], tokens[3], tokens[4], tokens[0]);
                sm.setQos(message.getQos());
                sm.setHeaderId(0);
                sm.setPayload(message.getPayload());
                _application.receiveMessageFromCell(sm);
            }
        } else if (_bridge) {
        	_application.receiveBridgeMessageFromCell(message, topic);
        } else {
            _application.receiveRawMessageFromCell(message, topic);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.paho.client.mqttv3.MqttCallback#deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken)
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Create the mqtt connection to Cell
     */
    public boolean connect() {
        // An explicit brokerIp wins; otherwise the address comes from discovery each time
        // connect() runs.
        String broker = _ip;
        if (broker == null)
         	broker = PelvonoDiscovery.cellAddress();
        
        try {
            _theClient = new MqttAsyncClient(broker, _clientId, null);
        } catch (MqttException e1) {
            e1.printStackTrace();
            return false;
        }

        _connOpts = new MqttConnectOptions();
        _connOpts.setCleanSession(true);
        // The will payload is the text "<channel> connection lost" in a CBOR buffer. The broker
        // publishes it to admin/deregister if the client drops without disconnecting.
        byte[] will = GuruUtilities.asBytes(_application.getChannelName() + " connection lost");
        SmCborBuffer buffer = new SmCborBuffer();
        buffer.put(will);

        if (_isAdmin) {
            _connOpts.setWill("admin/deregister", buffer.toBytes(), 0, false);
        } else {
            _connOpts.setWill("admin/deregister", buffer.toBytes(), 0, false);
        }

        _theClient.setCallback(this);
        // Each attempt gives up after 5 s. The 30 s keep-alive lets the broker notice a dead
        // client and send the will.
        _connOpts.setConnectionTimeout(5);
        _connOpts.setKeepAliveInterval(30);

        // On first success the same follow-up as scheduleConnectTask runs: non-admins ask for
        // cellinfo and admins finish at once. On failure the timer keeps retrying in the
        // background.
        if (connectBasic()) {
            logDebug(_application.getChannelName() + " Connected to broker '" + broker + "' as " + _clientId);
            if (!_isAdmin) {
                try {
                    _theClient.subscribe("admin/" + _brokerId + "/cellinfo/info/#", 2);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else {
                _application.finishConnection();
            }

        } else {
            System.out.println("first connection attempt failed");
            scheduleConnectTask();
        }
        return true;
    }

    /**
     * Shared by every send and subscribe path. It does nothing when already connected, and
     * otherwise makes one blocking attempt that waits up to 30 s. The result is read back from
     * isConnected.
     */
    private boolean connectBasic() {
        boolean rtn = true;
        if (_theClient.isConnected()) {
            return rtn;
        }
        try {
            IMqttToken tk = _theClient.connect(_connOpts);
            tk.waitForCompletion(30000);
        } catch (MqttException e) {
            e.printStackTrace();
            rtn = false;
        }
        rtn = _theClient.isConnected();
        return rtn;
    }

    /**
     * @param reqTopic
     * @param qos
     */
    public void subscribe(String reqTopic, int qos) {
        if (_theClient == null) {
            return;
        }
        // Prefixes a wildcard ra level and the broker id. For example, lights/# with broker B1
        // becomes +/B1/lights/#, matching topics formTopic builds for that broker.
        String topic = "+/" + _brokerId + "/" + reqTopic;
        connectBasic();
        try {
            _theClient.subscribe(topic, qos);
        } catch (MqttException e) {
            logError(" sub " + topic + " " + e.toString());
            e.printStackTrace();
        }
        // Recorded even if the subscribe call failed, so the next reconnect retries it. The
        // contains check keeps the list free of duplicates.
        if (!_activeSubs.contains(topic)) {
            _activeSubs.add(topic);
        }
        logDebug(_application.getChannelName() + " Subscribed to '" + topic + "' with QoS=" + qos);
    }

    /**
     * Same as subscribe, but the topic is used exactly as given; the timer uses it to replay
     * stored full topics.
     */
    public void subscribeBasic(String topic, int qos) {
        if (_theClient == null) {
            return;
        }
        connectBasic();
        try {
            _theClient.subscribe(topic, qos);
        } catch (MqttException e) {
            logError(" sub " + topic + " " + e.toString());
            e.printStackTrace();
        }
        if (!_activeSubs.contains(topic)) {
            _activeSubs.add(topic);
        }
        logDebug(_application.getChannelName() + " Subscribed to '" + topic + "' with QoS=" + qos);
    }

    /**
     * The qos argument is unused. The topic must equal the stored full form, for example
     * +/B1/lights/#, to be dropped from the replay list.
     */
    public void unsubscribe(String topic, int qos) {
        if (_theClient == null) {
            return;
        }
        connectBasic();
        try {
            _theClient.unsubscribe(topic);
        } catch (MqttException e) {
            logError(" unsub " + topic + " " + e.toString());
            e.printStackTrace();
        }
        _activeSubs.remove(topic);
        logDebug(_application.getChannelName() + " Unubscribed to '" + topic);
    }

    /**
     * Disconnect with cell
     */
    protected void disconnect() {
        if (_theClient == null)
            return;
        logDebug(_application.getChannelName() + " Disconnected");
        try {
            // Waits up to 10 s; any error is ignored.
            _theClient.disconnect().waitForCompletion(10000);
        } catch (Exception e) {
        }
    }

    /**
     * @param channel
     * @param api
     * @param msgId
     * @param ext
     * @param hops
     * @param ra
     * @param bytes
     */
    public void publish(String channel, String api, String msgId, String ext, String hops, String ra, byte[] bytes) {
        // Always QoS 0 and not retained.
        publish(formTopic(channel, api, msgId, ext, hops, ra), bytes, 0, false);
    }

    /**
     * @param channel
     * @param api
     * @param msgId
     * @param ext
     * @param hops
     * @param ra
     * @return topic
     */
    public String formTopic(String channel, String api, String msgId, String ext, String hops, String ra) {
        // Example: channel lights and api set, with everything else null, broker B1 and the
        // counter at 4, gives noReply/B1/lights/set/5.
        StringBuffer sb = new StringBuffer();
        //ra/hops/channel/api/msgId/ext
        if (ra == null) {
            sb.append("noReply");
        } else {
            sb.append(ra);
        }

        sb.append('/');
        // A supplied hops value replaces the broker id level rather than adding to it.
        if (hops != null) {
            sb.append(hops);
            sb.append('/');
        } else {
            sb.append(_brokerId);
            sb.append('/');
        }

        sb.append(channel);
        sb.append('/');
        sb.append(api);
        sb.append('/');
        if (msgId == null) {
            // A null msgId consumes a fresh counter value, so every such call advances the id.
            sb.append(nextMsgId());
        } else {
            sb.append(msgId);
        }
        if (ext != null) {
            sb.append('/');
            sb.append(ext);
        }
        return sb.toString();
    }

    public void publish(String topic, byte[] content, int qos, boolean retained) {
        // Before connect() there is no client, and the message is silently dropped.
        if (_theClient == null) {
            return;
        }
        connectBasic();
        MqttMessage message = new MqttMessage(content);
        message.setRetained(retained);
        message.setQos(qos);
        try {
            _theClient.publish(topic, message);
        } catch (MqttPersistenceException e) {
            // Printed, not logged: logging publishes, and would fail the same way again.
            System.out.println("ERROR " + _application.getChannelName() + " publish " + topic + " " + e.toString());
            e.printStackTrace();
        } catch (MqttException e) {
            System.out.println("ERROR " + _application.getChannelName() + " publish " + topic + " " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * If completely shutting down
     */
    public void close() {
        // Cancelling first stops any pending retry from reconnecting the client being closed.
        _reconnectTimer.cancel();
        try {
            disconnect();
            _theClient.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true if connection completed
     */
    public boolean isConnected() {
        // Valid only after connect() has created the client.
        return _theClient.isConnected();
    }

    /**
     * @param msg
     */
    protected void log(String msg) {
        logBasic(msg);
    }

    protected void logDebug(String msg) {
        if (_logSm)
            logBasic(msg);
    }

    protected void logError(String msg) {
        // Errors are logged regardless of _logSm, prefixed with ERROR and the channel name.
        logBasic("ERROR " + _application.getChannelName() + " " + msg);
    }

    /**
     * Builds a short random base 36 identifier whose first character is replaced by lead.
     * Actual length is variable.
     *
     * @return a short random identifier
     */
    public static String shortUUID(char lead) {
        // nextInt may be negative, so abs is taken before base 36 conversion. Overwriting the
        // first digit with lead leaves the length equal to the digit count of the number, which
        // varies.
        SecureRandom random = new SecureRandom();
        int rand = Math.abs(random.nextInt());
        byte[] rtn = GuruUtilities.convertBase36(Long.valueOf(rand));
        rtn[0] = (byte) lead;
        return GuruUtilities.asString(rtn);
    }

    public String nextMsgId() {
        // Increments first, so ids start at 1 and stay unique per connector across threads.
        return Integer.toString(_lastMsg.incrementAndGet());
    }

    public String nextSyncId() {
        // messageArrived and SmSyncDelay.signal test for the '!' prefix to recognise sync replies.
        return "!" + nextMsgId();
    }

    /**
     * @return next entityID
     */
    public int nextEid() {
        return _nextEntityId.incrementAndGet();
    }

    /**
     * @param message
     */
    protected void logBasic(String message) {
        String msg = message;
        // Messages over 1000 characters are cut to 1000 plus " ...".
        if (message.length() > 1000) {
            msg = message.substring(0, 1000) + " ...";
        }
        // When connected, the line goes to the broker's log topic as a CBOR string with an
        // HH:mm:ss.SSS timestamp; otherwise it is printed locally.
        if (isConnected()) {
            SmCborBuffer buffer = new SmCborBuffer();
            String buff = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + msg;
            buffer.put(buff);
            // The topic uses the broker id at both the ra and hops levels, for example
            // B1/B1/log/log/1.
            publish(_brokerId + "/" + _brokerId + "/log/log/1", buffer.toBytes(), 0, false);
        } else {
            System.out.println(msg);
        }
    }

}
