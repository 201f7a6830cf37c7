/*
 * Shows MQTT traffic in a Swing window: the constructor builds a text area, connects through a
 * PelvonoMqttConnector with itself as the receiver, and subscribes to every topic under the
 * "filter" argument. Messages handed back through receiveMessageFromCell or
 * receiveSyncMessageFromCell are dropped when their channel matches "reject" ignoring case;
 * otherwise their topic and text are appended on the Swing event thread. Closing the window closes
 * the connection, and it ends the process only when main created the monitor.
 */
package pelvono.sm;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.portal.PelvonoMqttConnector;
import pelvono.util.GuruUtilities;

public class MqttMonitor extends JFrame implements PelvonoAppPortalInterface  {
	
	protected PelvonoMqttConnector _connection;
	
	protected String _channel;
	
	private JTextArea _tareaEmit  = new JTextArea();
	
	/**
	 * Set by main only after the constructor returns, so System.exit on close happens only for a
	 * monitor started as its own process.
	 */
	private boolean _isProcess = false;
	
	/**
	 * A null reject matches nothing, because equalsIgnoreCase returns false for a null argument.
	 */
	private String _reject = null;
		
	public MqttMonitor(HashMap<String,String> args) {
		super("Monitor on " );
	    _channel = args.get("filter");
	    _reject = args.get("reject");
	    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	    setTitle("Monitor on " + _channel );
		 
		guiInit();
		setSize(400, 400);
		validate();
		// Places the window one width to the right; with the 400-pixel width set above, x is 400 +
		// 5 + 10 = 415.
		setLocation(this.getSize().width + 5 + 10, 400);
		setVisible(true);

		// connect to the MQTT server
		createConnection( args);
		
		// subscribe to the monitor channel
		_connection.subscribe(_channel + "/#", 2);
	}

	protected void createConnection(HashMap<String,String> args) {
		_connection = new PelvonoMqttConnector(this, args);
		_connection.connect(); 		
	}

	private void guiInit() {
		_tareaEmit.setWrapStyleWord(true);
		_tareaEmit.setLineWrap(true);
		
		JButton butnClear = new JButton("Clear");
		JPanel pnlN = new JPanel();
		pnlN.add(butnClear);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlN, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(_tareaEmit), BorderLayout.CENTER);
		butnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_tareaEmit.setText("");					
			}		
		});
	}
	
	/**
	 * Appends through invokeLater because messages arrive off the Swing event thread; each call
	 * adds one line, so topic and text land on separate lines.
	 */
	private void emit(final String s) {		 
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_tareaEmit.append(s);
				_tareaEmit.append("\n");
				
			}
		});
	}
	
	// Handle window events
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		// The close error is ignored so that a failing close still lets a process monitor exit.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			try {
				_connection.close();
			}
			catch (Exception ex) {}
			if (_isProcess) {
				System.exit(0);
			}
		}
	}
	public void receiveMessageFromCell(SystemMessage sm) {
		if (sm.getChannel().equalsIgnoreCase(_reject)) {
			return;
		}
		String msg = GuruUtilities.asString(sm.nextBytes());
		// Long text is not shown, only its topic and length; a 1500-character payload gives
		// "<topic> too large size = 1500".
		if (msg.length() > 1000) {
			emit(sm.getPrintTopic() + " too large size = " + msg.length());
		}
		else {
			emit(sm.getPrintTopic());
			emit(msg);
		}
	}
	/**
	 * The raw, bridge, send and finish hooks do nothing here; sendSmToCell reports false and
	 * sendSyncSmToCell gives null.
	 */
	public void receiveRawMessageFromCell(MqttMessage msg, String topic) { }
	public void receiveBridgeMessageFromCell(MqttMessage msg, String topic) { }
	public boolean sendSmToCell(SystemMessage sm) { return false; }
	public SystemMessage sendSyncSmToCell(SystemMessage sm, String syncId) { return null; }
	public void finishConnection() {}
	@Override
	public void receiveSyncMessageFromCell(SystemMessage sm, String syncId) {
		if (sm.getChannel().equalsIgnoreCase(_reject)) {
			return;
		}
		String msg = GuruUtilities.asString(sm.nextBytes());
		if (msg.length() > 1000) {
			emit(sm.getPrintTopic() + " too large size = " + msg.length());
		}
		else {
			emit(sm.getPrintTopic());
			emit(msg);
		}
	}
	public String getChannelName() {
		return "monitor on ";
	}
	protected static HashMap<String,String> parseArgs(String[] args) {
		// each argument is key=value; a bare key is stored with the value "true"
		HashMap<String,String> startupArgs = new HashMap<String,String>();
		int len = args.length;
		for (int i = 0; i < len; i++) {
			// Splits at the first '=', so "filter=a=b" gives key "filter" with value "a=b".
			int pos = args[i].indexOf('=');
			if (pos < 0) {
				startupArgs.put(args[i], "true");
			}
			else {
				startupArgs.put(args[i].substring(0,pos), args[i].substring(pos + 1));
			}
		}
		return startupArgs;
	}

	public static void main(String[] args) {
		HashMap<String,String> startupArgs = parseArgs(args);
		try { 
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) { }
		new MqttMonitor(startupArgs)._isProcess = true;
	}
}
