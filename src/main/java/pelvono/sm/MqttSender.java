/*
 * Lets a user connect to an MQTT broker with the Paho client and publish one message at a time
 * from a Swing form. The Connect, Send and Disconnect buttons drive mqttConnect, mqttSend and
 * mqttDisconnect on the shared _theClient, and Paho's callbacks report back into the status label
 * on the event thread. "Add Client" opens a further non-primary window, and the static
 * _clientIndex gives each new window the next client-ID letter and a position to the right of the
 * previous one. Closing the primary window exits the process, while closing any other only
 * disposes it.
 */
package pelvono.sm;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttSender extends JFrame implements MqttCallback {
	
    /**
     * Counts windows made so far; guiInit reads it before the constructor increments it, so the
     * first window is "client-A" at x = 10 and the second "client-B" at one window width plus 15.
     */
    static int _clientIndex = 0;
    
    private JTextField _tfldBroker   = new JTextField("tcp://localhost:1883");
    private JTextField _tfldClientId = new JTextField();
    private JTextField _tfldTopic    = new JTextField("domain/stuff/thing");
    private JComboBox  _cboxQos      = new JComboBox(new String[] { "0: At Most Once", "1: At Least Once", "2: Exactly Once" });
    private JCheckBox  _chkRetained  = new JCheckBox("Retained", false);
    private JTextField _tfldContent  = new JTextField();
    
    private JLabel _lblStatus = new JLabel("");
    
    private MqttClient _theClient = null;

    /**
     * Only the window created by main is primary; closing it ends the whole process, including any
     * added clients.
     */
    private boolean    _isPrimary = true;
    
    public MqttSender(boolean isPrimary) {
    	super("MQTT Packet Sender");
        _isPrimary = isPrimary;
    	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    	guiInit();
    	pack();
    	// pack() has already sized the frame, so getSize() gives the real width used to offset
    	// each window.
    	setLocation(_clientIndex * (this.getSize().width + 5) + 10, 100);
    	setVisible(true);
    	_clientIndex++;
    }
    
    private void guiInit() {
    	_tfldClientId.setText("client-" + (char)('A' + _clientIndex));
    	_tfldContent.setText("Some Content from " + _tfldClientId.getText());

    	JButton butnConnect = new JButton("Connect");
    	JButton butnSend = new JButton("Send");
    	JButton butnDisconnect = new JButton("Disconnect");
    	JButton butnNewClient = new JButton("Add Client");

    	JPanel pnlN = new JPanel(new BorderLayout());
    	JPanel pnlNL = new JPanel(new GridLayout(0,1));
    	JPanel pnlNC = new JPanel(new GridLayout(0,1));
    	JPanel pnlNR = new JPanel(new GridLayout(0,1));
    	pnlN.add(pnlNL, BorderLayout.WEST);
    	pnlN.add(pnlNC, BorderLayout.CENTER);
    	pnlN.add(pnlNR, BorderLayout.EAST);

    	pnlNL.add(new JLabel("Broker:"));
    	pnlNC.add(_tfldBroker);
    	pnlNR.add(butnConnect);

    	pnlNL.add(new JLabel("Client ID:"));
    	pnlNC.add(_tfldClientId);
    	pnlNR.add(butnDisconnect);

    	pnlNL.add(new JLabel("Topic:"));
    	pnlNC.add(_tfldTopic);
    	pnlNR.add(butnSend);

    	pnlNL.add(new JLabel("QoS:"));
    	pnlNC.add(_cboxQos);
    	pnlNR.add(butnNewClient);

    	pnlNL.add(new JLabel("Content:"));
    	pnlNC.add(_tfldContent);
    	pnlNR.add(_chkRetained);

    	JPanel pnlS = new JPanel(new BorderLayout());
    	JPanel pnlS2 = new JPanel(new BorderLayout());
    	pnlS.add(pnlS2, BorderLayout.SOUTH);
    	_lblStatus.setBorder(new EtchedBorder());
    	pnlS2.add(new JLabel("Status:"), BorderLayout.WEST);
    	pnlS2.add(_lblStatus, BorderLayout.CENTER);

    	getContentPane().setLayout(new BorderLayout());
    	getContentPane().add(pnlN, BorderLayout.NORTH);
    	getContentPane().add(pnlS, BorderLayout.SOUTH);

    	butnConnect.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			try {
    				mqttConnect(_tfldBroker.getText(), _tfldClientId.getText());
    			}
    			catch (MqttException ex) { showException(ex); }
    		}
    	});
    	butnSend.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			try {
    				// ArrayIndexOutOfBoundsException is caught too, because mqttSend indexes the
    				// first three topic levels and shows the failure in the status label.
    				mqttSend(_tfldTopic.getText(), _tfldContent.getText(),
    						getQosSetting(), _chkRetained.isSelected());
    			}
    			catch (MqttException | ArrayIndexOutOfBoundsException ex) { showException(ex); }
    		}
    	});
    	butnDisconnect.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			try {
    				mqttDisconnect();
    			}
    			catch (MqttException ex) { showException(ex); }
    		}
    	});
    	butnNewClient.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			new MqttSender(false);
    		}
    	});
    }
    
    /**
     * Reads the leading digit of the selected label, so "2: Exactly Once" gives QoS 2; any parse
     * failure falls back to 0.
     */
    private int getQosSetting() {
    	String s = (String)_cboxQos.getSelectedItem();
    	int qos;
    	try {
    		qos = Integer.parseInt(s.substring(0,1));
    	}
    	catch (Exception e) { qos = 0; }
    	return qos;
    }
    
    private void status(String s) {
    	_lblStatus.setText(s);
    }
    
    private void showException(Exception e) {
    	status("Error: " + e);
    }
    
    // Handle window events
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Disconnect errors are swallowed so the window still exits or disposes.
			try { mqttDisconnect(); }
			catch (Exception ex) {}
			if (_isPrimary) {
				System.exit(0);
			}
			else {
		        setVisible(false);
		        dispose();				
			}
		}
	}
    
    private void mqttConnect(String broker, String clientId) throws MqttException {
    	// Drop and close the current client before it is replaced.
    	if (_theClient != null) {
    		mqttDisconnect();
    	}
    	
        // In-memory persistence means in-flight QoS 1 and 2 state does not outlive the process.
        MemoryPersistence persistence = new MemoryPersistence();
    	_theClient = new MqttClient(broker, clientId, persistence);
        MqttConnectOptions connOpts = new MqttConnectOptions();
        // The session starts fresh at the broker, and the will asks the broker to publish
        // "crashed" to a fixed error topic at QoS 2, not retained, if this client drops without
        // disconnecting.
        connOpts.setCleanSession(true);
        connOpts.setWill("domain/errors/sclient", "crashed".getBytes(), 2, false);
        // Registers this frame for connectionLost, deliveryComplete and messageArrived.
        _theClient.setCallback(this);
        _theClient.connect(connOpts);
        status("Connected to broker '" + broker + "'");
    }
    
    private void mqttSend(String topic, String content, int qos, boolean retained) throws MqttException {
    	if (_theClient == null) {
    		status("Cannot send (not connected)");
    		return;
    	}
        // if no content, just zero bytes
        MqttMessage message = new MqttMessage();
        // Non-empty content is wrapped in a SystemMessage built from the first three topic levels,
        // so "domain/stuff/thing" gives "domain", "stuff" and "thing"; fewer than three levels
        // throws ArrayIndexOutOfBoundsException, and further levels are left out of the wrapper
        // but still used as the publish topic.
        if (content.length() != 0) {
        	String[] tokens = topic.split("/");
        	SystemMessage sm = new SystemMessage(tokens[0], tokens[1], tokens[2], null);
        	sm.addRiriString(content);
            message.setPayload(sm._payload.toBytes());
        }
        message.setRetained(retained);
        message.setQos(qos);
        // The status is set before publish; if publish throws, the Send handler overwrites it with
        // the error.
        status("Message published (" + new Date() + ")");
        _theClient.publish(topic, message);
    }
    
    private void mqttDisconnect() throws MqttException {
    	// Does nothing when no client has been created yet.
    	if (_theClient == null) return;
    	// Errors on disconnect and close are ignored, and _theClient keeps its reference.
    	try {
    		_theClient.disconnect();
    	}
    	catch (Exception e) {}
    	try {
    		_theClient.close();
    	}
    	catch (Exception e) {}
    	status("Disconnected");
    }
        
    // The callbacks come on the MQTT client's thread; the label is changed on the event thread.
    public void connectionLost(Throwable cause) {
    	SwingUtilities.invokeLater(() -> status("Connection lost!"));
    }

    public void deliveryComplete(IMqttDeliveryToken token) {
    	SwingUtilities.invokeLater(() -> status("Message Delivered - " + new Date()));
    }

    public void messageArrived(String topic, MqttMessage message) throws Exception
    {
    	// The payload is decoded with the platform default charset.
    	SwingUtilities.invokeLater(() -> status("GOT [" + topic + "]: " + new String(message.getPayload())));
    }

    /**
     * Maps the printable characters ^ + ~ ` to the separator bytes 0x1C to 0x1F, the reverse of
     * the first four mappings in RiriUtilities.printWithSeps; "a^b" gives bytes 61 1C 62, and null
     * input gives an empty array.
     */
    public static byte[] convertSeps(String string) {
    	if (string == null) return new byte[0];
    	byte[] buffer;
    	try {
    		buffer = string.getBytes("US-ASCII");
    	}
    	catch (UnsupportedEncodingException e) { return new byte[0]; }

    	for (int i = 0; i < buffer.length; i++) {
    		if (buffer[i] == 0x5E) buffer[i] = 0x1C;	// ^ to 1C
    		if (buffer[i] == 0x2b) buffer[i] = 0x1D;		// + to 1D
    		if (buffer[i] == 0x7E) buffer[i] = 0x1E;		// ~ to 1E
    		if (buffer[i] == 0x60) buffer[i] = 0x1F;		// ` to 1F
    	}
        return buffer;
    }

    public static void main(String[] args) {
	    try { 
	    	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    }
	    catch (Exception e) { }
	    new MqttSender(true);
    }
}
