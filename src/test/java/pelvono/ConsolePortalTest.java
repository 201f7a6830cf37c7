/*
 * Runs a console portal end to end through the launcher, with Cell clients acting as the
 * whiteboard and a tester, and checks two helpers directly. The main test creates the console with
 * an admin app message and registers a menu entry that starts a second console. It runs that
 * console from the menu and by double-click, then sends transcript and log text and checks what
 * the whiteboard receives. Exceptions on any thread are collected, and none may remain at the end.
 */
package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.PelvonoListString;
import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * A console portal created through the launcher, with a stand-in whiteboard hosting its view.
 */
class ConsolePortalTest {

	private static SmOmap omapNamed(SystemMessage sm, String name) {
		// Rewinds first because the same message is searched several times. A null name matches
		// the map that has no name.
		sm.rewind();
		SmOmap omap;
		while ((omap = sm.nextOmap()) != null)
			if (java.util.Objects.equals(name, omap.getName()))
				return omap;
		return null;
	}

	private static SystemMessage event(String widget, String mouse, String selection) {
		SystemMessage sm = new SystemMessage("console", "action", "2", "whiteboard");
		sm.addRiriString("^event+widget=" + widget + (mouse == null ? "" : "+mouse=" + mouse));
		// Backs up over the payload's end so selectionapps is put in before end closes the payload
		// again.
		sm.getPayload().backupOverEnd();
		sm.getPayload().put("selectionapps", selection);
		sm.getPayload().end();
		return sm;
	}

	@Test
	void consoleListsRunsAndShowsText() throws Exception {
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		// Catches exceptions from portal threads, which would not fail the test on their own; the
		// last assertion requires that there are none.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		HashMap<String, String> map = Cell.home("admin=true", "title=Lab console");
		PelvonoMqttLauncher launcher = Cell.launch(map);
		String cellId = map.get("brokerId");
		Cell whiteboard = new Cell("whiteboard", cellId);
		Cell tester = new Cell("tester", cellId);

		SystemMessage app = new SystemMessage("admin", "app", "1", "tester");
		app.addRiriString("^app+className=pelvono.ConsolePortal+channel=console");
		tester.sendSmToCell(app);
		SystemMessage view = whiteboard.serveView("console");
		assertEquals(" Lab console", omapNamed(view, "toppane").get("label"));
		assertEquals("createView", omapNamed(view, null).get("command"));

		SystemMessage register = new SystemMessage("admin", "register", "1", "tester");
		register.addRiriString("^choose+path=Tools/Second console+actionTopic=admin/app"
				+ "^app+className=pelvono.ConsolePortal+channel=console2");
		tester.sendSmToCell(register);
		SystemMessage tree = whiteboard.next(sm -> "console".equals(sm.getSource()) && omapNamed(sm, "apps") != null, "the app tree");
		SmArray rows = (SmArray) omapNamed(tree, "apps").get("contents");
		// The path Tools/Second console yields a folder row and then a leaf row, told apart by
		// their tags.
		PelvonoListString folder = new PelvonoListString((String) rows.toList().get(0));
		String leaf = rows.toList().get(1);
		assertEquals("Tools", folder.getString());
		assertEquals(0, folder.getTag());
		assertEquals(1, new PelvonoListString(leaf).getTag());

		// Choosing the leaf from the app menu runs its admin/app action, so console2 asks the
		// whiteboard for its view.
		whiteboard.sendSmToCell(event("appMenu", null, leaf));
		whiteboard.serveView("console2");
		// a folder row runs nothing
		whiteboard.sendSmToCell(event("apps", "doubleclick", (String) rows.toList().get(0)));
		whiteboard.sendSmToCell(event("apps", "doubleclick", leaf));
		// Only the leaf's double-click can start console2 again, which shows as a new
		// createSubscriber from it.
		whiteboard.next(sm -> sm.getApi().equals("createSubscriber") && "console2".equals(sm.getSource()), "the app run again");

		SystemMessage transcript = new SystemMessage("console", "log", "1", "tester");
		transcript.getPayload().put("to the transcript");
		tester.sendSmToCell(transcript);
		assertEquals("to the transcript", omapNamed(whiteboard.next(sm -> omapNamed(sm, "transcript") != null, "transcript"),
				"transcript").get("append"));
		// The text the console shows ends with the sender's channel and then the message, hence
		// the endsWith check.
		whiteboard.nextWhileSending(() -> tester.log("to the log"), sm -> "console".equals(sm.getSource())
				&& omapNamed(sm, "log") != null && omapNamed(sm, "log").get("append").toString().endsWith("tester to the log"),
				"the log text");
		launcher.close();
		assertEquals(List.of(), uncaught);
	}

	@Test
	void listStringsSplitOnEverySeparator() {
		// A trailing separator still yields a final empty field.
		PelvonoListString[] fields = PelvonoListString.getAsArray("a|", '|', 0);
		assertEquals("a", fields[0].getString());
		assertEquals("", fields[1].getString());
	}

	@Test
	void aSyncReplyThatComesBeforeTheWaitIsKept() {
		SystemMessage reply = new SystemMessage("console", "reply", "!early", "whiteboard");
		PelvonoAppPortal portal = new PelvonoAppPortal() {
			@Override
			public boolean sendSmToCell(SystemMessage sm) {
				// Signals the reply before sendSyncSmToCell starts waiting, so the test passes
				// only if an early reply is kept; otherwise the 2 s timeout bounds the wait.
				_syncDelay.signal(reply, sm.getMessageId());
				return false;
			}

			@Override
			public void passSmToApp(SystemMessage sm) {
			}
		};
		SystemMessage request = new SystemMessage("whiteboard", "createView", null, "console");
		request.setTimeOutSecs(2);
		assertSame(reply, portal.sendSyncSmToCell(request, "!early"));
	}
}
