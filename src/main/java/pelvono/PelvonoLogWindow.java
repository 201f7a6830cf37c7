/*
 * Shows broker traffic as text lines in a Swing window for debugging. createConnection connects
 * with _smMessages turned off and subscribes to log, admin and println topics. finishConnection
 * may add one more topic from "logSub". receiveRawMessageFromCell decodes log payloads and stamps
 * event topics with the time. sendSmToCell echoes each outgoing topic and body before sending it.
 * Every text update goes through emit, which queues appends on the Swing event thread. Closing the
 * window closes the launcher, or the connection when there is no launcher, and then exits the JVM.
 */
package pelvono;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.portal.PelvonoMqttConnector;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SystemMessage;

/**
 * A window that sends all log messages from the Pelvono message broker
 * to a scrolling text pane. For use in debugging and testing Pelvono.
 *
 */

public class PelvonoLogWindow extends JFrame implements PelvonoAppPortalInterface {
	protected PelvonoMqttConnector _connection;
	protected String _channel;
	private JTextArea _tareaEmit = new JTextArea();
	private HashMap<String, String> _args;
	private PelvonoAppPortal _launcher = null;
	
	
	public PelvonoLogWindow(HashMap<String, String> args) {
		super("Pelvono Logger Window");
		if(args.containsKey("title"))
			setTitle(args.get("title"));
		// Needed so that processWindowEvent receives the closing event.
		enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
		guiInit();
		setSize(400, 400);
		validate();
		// Places the window at x = 400 + 5 + 10 = 415, y = 400.
		setLocation(getSize().width + 5 + 10, 400);
		setVisible(true);
		createConnection(args);
		
	}

	public PelvonoLogWindow(HashMap<String, String> args, PelvonoAppPortal launcher) {
		super("Pelvono Logger Window for " + args.get("brokerName"));
		if(args.containsKey("title"))
			setTitle(args.get("title"));
		enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
		guiInit();
		setSize(400, 400);
		validate();
		setLocation(getSize().width + 5 + 10, 400);
		setVisible(true);
		_launcher = launcher;
		createConnection(args);
		
	}
	protected void createConnection(HashMap<String, String> args) {
		_args = args;
		_connection = new PelvonoMqttConnector(this, args);
		// Set before connect() so that it applies from the first message received.
		_connection._smMessages = false;
		_connection.connect();
		_connection.subscribe("log/#",2);
		_connection.subscribe("admin/#",2);
		_connection.subscribeBasic("println/#",2);
	}

	@Override
	public void finishConnection() {
		// "logSub" is an optional extra topic added after the connection completes.
		if(_args.containsKey("logSub"))
			_connection.subscribe(_args.get("logSub"), 2);
		
	}
	
	private void guiInit() {
		_tareaEmit.setWrapStyleWord(true);
		_tareaEmit.setLineWrap(true);
		JButton butnClear = new JButton("Clear");
		JPanel pnlN = new JPanel();
		pnlN.add(butnClear);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlN,BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(_tareaEmit),BorderLayout.CENTER);
		
		butnClear.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				_tareaEmit.setText("");
				
			}
		});
	}
	
	private void emit(String s) {
		// JTextArea updates are queued on the Swing event thread, and each string gets its own
		// trailing newline.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_tareaEmit.append(s);
				_tareaEmit.append("\n");
			}
		});
	}
	private void emit(String[] s) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for(int i=0; i<s.length; i++) {
					_tareaEmit.append(s[i]);
					_tareaEmit.append("\n");
				}
			}
		});
	}
	private void emit(ArrayList<String> s) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				s.forEach(y -> {
					_tareaEmit.append(y);
					_tareaEmit.append("\n");
				});
			}
		});
	}
	
	
	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// With a launcher, closing the launcher stands in for closing this window's own
			// connection.
			if(_launcher == null) {
				try { _connection.close(); }
				catch(Exception e1) {}
			}
			else {
				try { _launcher.close(); }
				catch(Exception e1) {}
			}
			// Close failures are ignored, so the JVM always exits.
			System.exit(0);
		}
	}

	@Override
	public void receiveMessageFromCell(SystemMessage msg) {
	}

	@Override
	public void receiveSyncMessageFromCell(SystemMessage msg, String syncID) {
	}

	@Override
	public void receiveRawMessageFromCell(MqttMessage msg, String topic) {
    	// The third token is read only when the topic has more than three tokens. For example,
    	// "a/b/event/c" logs a timestamp and the topic, while "log/x" is decoded because its first
    	// token is "log".
    	String[] tokens = topic.split("/");
        String action = "action";
    	if(tokens.length>3)
    		action = tokens[2];
        if(action.equals("event")) {
        	emit(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        	emit("event "+topic);
        }
        if(action.equals("log")|tokens[0].equals("log")) {
			SmCborBuffer buffer = new SmCborBuffer(msg.getPayload());
			Object text = buffer.getObject();
			if(text==null)
				emit("empty");
			else
				emit(text.toString());
		}
	}

	@Override
	public SystemMessage sendSyncSmToCell(SystemMessage sm, String syncId) {
		return null;
	}

	@Override
	public String getChannelName() {
		return "logger";
	}
	@Override
	public boolean sendSmToCell(SystemMessage sm) {
		emit("publish "+sm.getPrintTopic());
		emit("body " + sm.getPayload().getObject().toString());
		// Reading the body for display moves the buffer position, so the buffer is rewound before
		// sending the full payload.
		sm.getPayload().rewind();
		sm.send(_connection);
		return false;
	}

	@Override
	public void receiveBridgeMessageFromCell(MqttMessage msg, String topic) {}

}
