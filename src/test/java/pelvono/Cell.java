package pelvono;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import pelvono.portal.NodeIdentifier;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SystemMessage;

/**
 * A client portal of a cell for tests: it connects to the broker on localhost, keeps every
 * message of the channels it subscribes to, and sends as any portal does.
 */
public class Cell extends PelvonoAppPortal {
	private final LinkedBlockingQueue<SystemMessage> _inbox = new LinkedBlockingQueue<>();

	public Cell(String channel, String cellId, String... subscriptions) {
		_channel = channel;
		HashMap<String, String> args = new HashMap<>();
		args.put("brokerId", cellId);
		_args = args;
		_connection = new pelvono.portal.PelvonoMqttConnector(this, args);
		// The cell id is known, so the client does not wait for the cell info.
		_connection._isAdmin = true;
		_connection.connect();
		subscribe(channel + "/#");
		for (String s : subscriptions)
			subscribe(s);
	}

	@Override
	public void passSmToApp(SystemMessage sm) {
		_inbox.add(sm);
	}

	/** The cell info map the cell publishes, once received. */
	public HashMap<String, String> cellInfo() {
		return _connection._cellinfo;
	}

	/**
	 * Plays the whiteboard (the view host) for a portal on the channel: subscribes the portal when
	 * it asks, then answers its createView. Returns the createView message.
	 */
	public SystemMessage serveView(String portalChannel) throws InterruptedException {
		SystemMessage ask = next(sm -> sm.getApi().equals("createSubscriber") && portalChannel.equals(sm.getSource()),
				"createSubscriber from " + portalChannel);
		sendSmToCell(ask.replyFrom(_channel, "subscribe", null));
		SystemMessage view = next(sm -> sm.isSync() && portalChannel.equals(sm.getSource()), "createView");
		sendSmToCell(view.syncReplyFrom(_channel, "sync"));
		return view;
	}

	/** The next message on the channel with the api, waiting up to 20 s. */
	public SystemMessage next(String channel, String api) throws InterruptedException {
		return next(sm -> sm.getChannel().equals(channel) && sm.getApi().equals(api), channel + "/" + api);
	}

	public SystemMessage next(Predicate<SystemMessage> wanted, String what) throws InterruptedException {
		SystemMessage sm = poll(wanted, 20000);
		if (sm == null)
			fail("no message " + what);
		return sm;
	}

	/**
	 * Sends again every 2 s until the wanted message comes, for up to 20 s: for a receiver whose
	 * subscription may not be in place yet.
	 */
	public SystemMessage nextWhileSending(Runnable send, Predicate<SystemMessage> wanted, String what)
			throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			send.run();
			SystemMessage sm = poll(wanted, 2000);
			if (sm != null)
				return sm;
		}
		fail("no message " + what);
		return null;
	}

	/** The next wanted message within the time, or null; the others stay in the inbox. */
	public SystemMessage poll(Predicate<SystemMessage> wanted, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		ArrayList<SystemMessage> others = new ArrayList<>();
		try {
			while (System.currentTimeMillis() < end) {
				SystemMessage sm = _inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (sm != null && wanted.test(sm))
					return sm;
				if (sm != null)
					others.add(sm);
			}
		} finally {
			_inbox.addAll(others);
		}
		return null;
	}

	/** A new home directory with its cell identity already made. */
	public static HashMap<String, String> home(String... args) throws Exception {
		HashMap<String, String> map = parseArgs(args);
		map.put("home", Files.createTempDirectory("cell").toString());
		map.put("brokerId", new NodeIdentifier(map).cellID);
		return map;
	}

	public static PelvonoMqttLauncher launch(HashMap<String, String> map) {
		HashMap<String, String> args = new HashMap<>(map);
		args.remove("brokerId");
		return new PelvonoMqttLauncher(new String[0], args);
	}

	/** The first component of the type in the tree, in the order the tree is laid out. */
	public static <T> T find(Container root, Class<T> type, int skip) {
		ArrayList<Component> all = new ArrayList<>();
		collect(root, all);
		for (Component c : all)
			if (type.isInstance(c) && skip-- == 0)
				return type.cast(c);
		fail("no " + type.getSimpleName());
		return null;
	}

	private static void collect(Container root, ArrayList<Component> all) {
		for (Component c : root.getComponents()) {
			all.add(c);
			if (c instanceof Container)
				collect((Container) c, all);
		}
	}

	/** Waits up to 20 s for the condition. */
	public static void await(java.util.function.BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}
}
