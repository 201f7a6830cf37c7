/*
 * Opens the launcher's log window, an MqttMonitor and an MqttSender, then drives them through
 * their Swing component trees. Windows are found among Frame.getFrames by title prefix. Components
 * are picked by type and index through Cell.find. Reads and clicks go through invokeAndWait, so
 * they happen on the event thread, and a click's listeners have finished before the test reads the
 * results.
 */
package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import pelvono.sm.MqttMonitor;
import pelvono.sm.MqttSender;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * The log, monitor and sender windows, read and driven through their component trees.
 */
class WindowsTest {

	private static JFrame frame(String titleStart) throws InterruptedException {
		// Keeps only visible frames whose title starts with the prefix; reduce keeps the last
		// match in getFrames order, so a same-titled window from an earlier test can still match.
		Supplier<JFrame> find = () -> (JFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> f.isVisible() && f.getTitle().startsWith(titleStart)).reduce((a, b) -> b).orElse(null);
		Cell.await(() -> find.get() != null, titleStart);
		return find.get();
	}

	private static void click(JFrame frame, String text) throws Exception {
		// Checks buttons in index order and clicks the first whose text matches; the loop has no
		// bound of its own.
		for (int i = 0;; i++) {
			JButton button = Cell.find(frame.getContentPane(), JButton.class, i);
			if (button.getText().equals(text)) {
				// doClick runs on the event thread, and invokeAndWait returns only after the
				// button's listeners have run.
				SwingUtilities.invokeAndWait(button::doClick);
				return;
			}
		}
	}

	/** The text of the area, read on the event thread that writes it. */
	private static String text(JTextArea area) {
		// A one-element array carries the text out of the lambda, which cannot assign a local
		// variable.
		String[] text = new String[1];
		try {
			SwingUtilities.invokeAndWait(() -> text[0] = area.getText());
		} catch (Exception e) {
			// Checked exceptions from invokeAndWait are rethrown unchecked, so the helper can be
			// called inside await conditions.
			throw new IllegalStateException(e);
		}
		return text[0];
	}

	@Test
	void logWindowShowsTheCellsLog() throws Exception {
		// The logWindow flag makes the launcher open its log window.
		HashMap<String, String> map = Cell.home("admin=true", "logWindow");
		PelvonoMqttLauncher launcher = Cell.launch(map);
		JTextArea text = Cell.find(frame("Pelvono Logger Window for cell-").getContentPane(), JTextArea.class, 0);
		Cell.await(() -> text(text).contains("launcher ready"), "the launcher's log line");
		launcher.close();
	}

	@Test
	void monitorShowsTopicAndBody() throws Exception {
		// Watches the channel watched; reject=watched2 is given as well.
		HashMap<String, String> map = Cell.home("filter=watched", "reject=watched2");
		new MqttMonitor(map);
		JTextArea text = Cell.find(frame("Monitor on watched").getContentPane(), JTextArea.class, 0);
		Cell tester = new Cell("tester", map.get("brokerId"));
		SystemMessage sm = new SystemMessage("watched", "action", "7", "tester");
		sm.add("body text".getBytes());
		// The message is resent on every check, so one that goes out before the monitor subscribes
		// does not cause the wait to fail.
		Cell.await(() -> {
			tester.sendSmToCell(sm);
			// The monitor shows the topic, an arrow, the source, then the body on its own line.
			return text(text).contains("watched/action/7 -> tester\nbody text");
		}, "the message in the monitor");
		tester.close();
	}

	@Test
	void senderPublishesTheRiriTyped() throws Exception {
		HashMap<String, String> map = Cell.home();
		// Subscribing to sent/# lets the tester receive the packet published on the topic typed
		// below.
		Cell tester = new Cell("tester", map.get("brokerId"), "sent/#");
		SwingUtilities.invokeAndWait(() -> new MqttSender(false));
		JFrame sender = frame("MQTT Packet Sender");
		// The label at index 6 of the sender's pane is the one that shows connection and send
		// status.
		JLabel status = Cell.find(sender.getContentPane(), JLabel.class, 6);
		click(sender, "Send");
		// Send before Connect only sets the status text.
		assertEquals("Cannot send (not connected)", status.getText());

		SwingUtilities.invokeAndWait(() -> {
			// Field 2 takes the topic and field 3 the riri text, which the sender parses into an
			// omap named hello with who=sender.
			Cell.find(sender.getContentPane(), JTextField.class, 2).setText("x/" + map.get("brokerId") + "/sent/action/1");
			Cell.find(sender.getContentPane(), JTextField.class, 3).setText("^hello+who=sender");
		});
		click(sender, "Connect");
		assertTrue(status.getText().startsWith("Connected"), status.getText());
		click(sender, "Send");
		SmOmap omap = tester.next("sent", "action").nextOmap();
		assertEquals("hello", omap.getName());
		assertEquals("sender", omap.get("who"));

		// Counting frames before and after shows that Add Client opens exactly one new window.
		int frames = Frame.getFrames().length;
		click(sender, "Add Client");
		assertEquals(frames + 1, Frame.getFrames().length);
		click(sender, "Disconnect");
		tester.close();
	}
}
