/*
 * Tests start PelvonoMqttLauncher in three ways: through main with a piped stdin and a captured
 * stdout, through Cell.launch with argument maps, and as a separate JVM. They check the cell info
 * it publishes, the identity it keeps in its home, its boot file, and the admin requests it
 * serves. startMain must install the pipe as System.in before main starts, so the test can type
 * commands such as q at the Cmd> prompt. Tests that swap System.out restore it in finally, because
 * every test in the JVM shares those streams.
 */
package pelvono;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

import pelvono.portal.NodeIdentifier;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * The launcher as its users start it: its main, a boot file and the admin requests it serves.
 */
class LauncherTest {

	/** Runs main with the arguments; the returned stream types at its Cmd> prompt. */
	private static PipedOutputStream startMain(String... args) throws Exception {
		// The pipe becomes System.in before main runs, so main's console reader reads exactly what
		// the test writes to the returned stream.
		PipedOutputStream keys = new PipedOutputStream();
		System.setIn(new PipedInputStream(keys));
		// main runs on its own unjoined thread, so the test thread stays free to wait for output
		// and type commands.
		new Thread(() -> PelvonoMqttLauncher.main(args)).start();
		return keys;
	}

	@Test
	void mainPublishesCellInfoAndQuits() throws Exception {
		// A fresh temporary home makes main create a new identity there, which the test reads back
		// below to learn the cell ID.
		Path home = Files.createTempDirectory("cell");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush pushes each printed line into the buffer that the await conditions below
		// inspect.
		System.setOut(new PrintStream(out, true));
		try {
			PipedOutputStream keys = startMain("admin=true", "home=" + home, "cellname=lab");
			Cell.await(() -> out.toString().contains("Cmd>"), "Cmd>");
			HashMap<String, String> args = new HashMap<>();
			args.put("home", home.toString());
			// A NodeIdentifier built over the same home reads the identity main saved there, so
			// cellId is the launcher's cell ID. identityIsMadeInANewHome checks that a second read
			// gives the same ID.
			String cellId = new NodeIdentifier(args).cellID;
			// The client subscribes after main is running and still gets the cell info, because
			// that info stays retained on the broker until q clears it.
			Cell client = new Cell("tester", cellId, "cellinfo/#");
			Cell.await(() -> client.cellInfo() != null, "cell info");
			assertEquals(cellId, client.cellInfo().get("cellId"));
			assertEquals("lab", client.cellInfo().get("cellname"));
			// a message on a topic too short for a system message leaves the client connected
			publish("tcp://localhost:1883", "admin/" + cellId + "/cellinfo/info", new byte[0]);
			// The tester client can only receive this action addressed to it if the malformed
			// publish above left it connected.
			Cell sender = new Cell("sender", cellId);
			sender.sendSmToCell(new SystemMessage("tester", "action", "1", "sender"));
			assertNotNull(client.poll(sm -> sm.getApi().equals("action"), 5000), "the client still receives");
			sender.close();

			// Typing q ends main's command loop; main echoes it as Cmd=q, which the next line
			// waits for.
			keys.write("q\n".getBytes());
			keys.flush();
			Cell.await(() -> out.toString().contains("Cmd=q"), "quit");
			// This pause gives the launcher time to clear the retained cell info before a new
			// subscriber connects.
			Thread.sleep(500);
			Cell late = new Cell("tester2", cellId, "cellinfo/#");
			// This pause lets the late subscriber receive any retained message, so a null cell
			// info means nothing was retained.
			Thread.sleep(1000);
			assertNull(late.cellInfo(), "q clears the retained cell info");
			client.close();
			late.close();
		} finally {
			System.setOut(stdout);
		}
	}

	/**
	 * Uses a bare Paho client rather than Cell, so any topic and an empty payload can be sent. QoS
	 * 0 and retained=false mean the stray message does not linger for later subscribers.
	 */
	private static void publish(String broker, String topic, byte[] payload) throws Exception {
		MqttClient raw = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
		raw.connect();
		raw.publish(topic, payload, 0, false);
		raw.disconnect();
		raw.close();
	}

	@Test
	void identityIsMadeInANewHome() throws Exception {
		// The path's parent folders do not exist yet, so NodeIdentifier must create them before it
		// writes gurukey.dat.
		Path home = Files.createTempDirectory("cell").resolve("new/home");
		HashMap<String, String> args = new HashMap<>();
		args.put("home", home.toString());
		NodeIdentifier made = new NodeIdentifier(args);
		assertTrue(Files.exists(home.resolve("gurukey.dat")));
		// A second NodeIdentifier over the same home loads the saved key file instead of making a
		// new key, so both cell IDs match.
		assertEquals(made.cellID, new NodeIdentifier(args).cellID);
		assertEquals(2048, GuruUtilities.fromHexString(made.publicKey).bitLength());
	}

	@Test
	void aLauncherStartedBeforeItsBrokerPublishesItsCellInfoOnceConnected() throws Exception {
		int port;
		// Binding to port 0 gets a free port from the system; the socket is closed at once so that
		// mosquitto can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The launcher starts while nothing is listening on the port, so it must publish its cell
		// info later, once the broker comes up.
		PelvonoMqttLauncher launcher = Cell.launch(Cell.home("admin=true", "brokerIp=tcp://localhost:" + port));
		// Needs a mosquitto executable on the PATH; it serves the port the launcher was told to
		// use.
		Process broker = new ProcessBuilder("mosquitto", "-p", Integer.toString(port)).start();
		try {
			CompletableFuture<String> info = new CompletableFuture<>();
			MqttClient watcher = new MqttClient("tcp://localhost:" + port, MqttClient.generateClientId(), new MemoryPersistence());
			// Connecting is retried until the broker accepts, which absorbs mosquitto's startup
			// time.
			Cell.await(() -> {
				try {
					watcher.connect();
					return true;
				} catch (Exception e) {
					return false;
				}
			}, "the broker");
			// The wildcard matches any cell's info topic, and the first message completes the
			// future with its topic.
			watcher.subscribe("admin/+/cellinfo/info/#", (topic, message) -> info.complete(topic));
			assertTrue(info.get(25, TimeUnit.SECONDS).startsWith("admin/"));
			watcher.disconnect();
			watcher.close();
			launcher.close();
		} finally {
			// The broker is destroyed in finally, so a failed assertion does not leave it holding
			// the port.
			broker.destroy();
		}
	}

	@Test
	void mainWithTheGuruEndsOnQ() throws Exception {
		// A separate JVM on the same class path lets waitFor show that the whole program ends
		// after q. Merging stderr into stdout means the loop below sees all output, and neither
		// pipe can fill and block the child.
		Process main = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "pelvono.PelvonoMqttLauncher",
				"admin=true", "home=" + Files.createTempDirectory("cell"), "guru").redirectErrorStream(true).start();
		try {
			StringBuilder out = new StringBuilder();
			// Reads one byte at a time until the prompt appears; a -1 fails the assertion with
			// everything printed so far.
			while (out.indexOf("Cmd>") < 0) {
				int c = main.getInputStream().read();
				assertTrue(c >= 0, out.toString());
				out.append((char) c);
			}
			main.getOutputStream().write("q\n".getBytes());
			main.getOutputStream().flush();
			// waitFor returns false if the process is still running after 20 seconds.
			assertTrue(main.waitFor(20, TimeUnit.SECONDS));
		} finally {
			// destroyForcibly in finally kills the child even when an assertion failed; it has no
			// effect once the child has already exited.
			main.destroyForcibly();
		}
	}

	@Test
	void mainSaysWhenThereIsNoBroker() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			// brokerIp points at port 1, where the test expects no broker, so main reports that no
			// broker was found.
			PipedOutputStream keys = startMain("admin=true", "home=" + Files.createTempDirectory("cell"),
					"brokerIp=tcp://localhost:1");
			Cell.await(() -> out.toString().contains(" no MQTT broker found "), "no broker");
			// q ends main's command loop, so its thread does not keep waiting on the pipe after
			// the test.
			keys.write("q\n".getBytes());
			keys.flush();
		} finally {
			System.setOut(stdout);
		}
	}

	@Test
	void bootFileGivesArgumentsAndSendsItsActions() throws Exception {
		// The command-line title differs from the boot file's title; the assertion on the view
		// below shows that the command-line title wins.
		HashMap<String, String> map = Cell.home("title=Command title");
		File boot = new File(map.get("home"), "boot.cff");
		// The :INFO item supplies key=value arguments, with a bare admin flag among them. Each
		// :ACTIONS line is an entry name, a topic, and an omap whose parameters are joined by +.
		Files.writeString(boot.toPath(), ":INFO\r\ncellname=lab\r\nadmin\r\ntitle=Boot title\r\n"
				+ ":ACTIONS,handler=RtAppLoader\r\n"
				+ "sync,topic=admin/app/1,omap=app+className=pelvono.ConsolePortal+channel=bootconsole\r\n"
				+ "async,topic=admin/monitor/2,omap=watch+channel=demo+className=pelvono.ConsolePortal\r\n");
		map.put("boot", boot.getPath());
		String cellId = map.get("brokerId");
		// The whiteboard subscribes before the launch, so it sees the cell info and the console's
		// view request from the start.
		Cell whiteboard = new Cell("whiteboard", cellId, "cellinfo/#");
		// Launching on another thread leaves the test thread free to answer the boot console's
		// view request while launch is still running.
		CompletableFuture<PelvonoMqttLauncher> launching = CompletableFuture.supplyAsync(() -> Cell.launch(map));

		SystemMessage view = whiteboard.serveView("bootconsole");
		assertTrue(view.nextOmap().get("label").toString().contains("Command title"));
		PelvonoMqttLauncher launcher = launching.get(20, TimeUnit.SECONDS);
		// cellname came only from the boot file's INFO item.
		assertEquals("lab", whiteboard.cellInfo().get("cellname"));

		// the async entry made the launcher monitor channel demo
		Cell tester = new Cell("tester", cellId);
		SystemMessage ping = new SystemMessage("demo", "action", "1", "tester");
		ping.addRiriString("^ping");
		// Waits for a message whose source is demo, sent while the ping to demo goes out.
		whiteboard.nextWhileSending(() -> tester.sendSmToCell(ping), sm -> "demo".equals(sm.getSource()), "an app on channel demo");
		launcher.close();
	}

	@Test
	void adminRequestsForProcessesAndEntityIds() throws Exception {
		HashMap<String, String> map = Cell.home("admin=true");
		Path jars = Files.createDirectories(Path.of(map.get("home"), "jars"));
		// the classes folder stands in for the jar here: the package phase builds the jar after the tests
		Files.createSymbolicLink(jars.resolve("pelvono"), Path.of("classes").toAbsolutePath());
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		// Collects exceptions that escape any thread, such as the launcher's threads, so the final
		// assertion can require that none occurred.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		PelvonoMqttLauncher launcher = Cell.launch(map);
		Cell tester = new Cell("tester", map.get("brokerId"));
		// an app that cannot be made is reported, and ends its request
		for (String className : List.of("no.such.App", "pelvono.cff.CffWriter")) {
			SystemMessage app = new SystemMessage("admin", "app", "1", "tester");
			app.addRiriString("^app+className=" + className);
			tester.sendSmToCell(app);
		}

		SystemMessage process = new SystemMessage("admin", "process", "1", "tester");
		// Asks the launcher to run CffWriter from the jar named pelvono in a new process.
		process.addRiriString("^process+jar=pelvono+className=pelvono.cff.CffWriter");
		tester.sendSmToCell(process);
		// The sampleOut.cff that CffWriter writes, appearing in the home folder, is the sign that
		// the process ran.
		Cell.await(() -> new File(map.get("home"), "sampleOut.cff").exists(), "the new process's file");

		// Two requests of quantity 5 must get consecutive ranges: the first starts at 0, the
		// second at 5.
		for (int start = 0; start <= 5; start += 5) {
			// A null message ID is used for this request, which goes out through sendSyncSmToCell,
			// and the reply is read from it.
			SystemMessage ask = new SystemMessage("admin", "action", null, "tester");
			ask.addRiriString("^requestEids+quantity=5");
			SmOmap range = tester.sendSyncSmToCell(ask, null).nextOmap();
			assertEquals("setEntityIdRange", range.getName());
			assertEquals(Integer.toString(start), range.get("start"));
			assertEquals("5", range.get("range"));
		}
		launcher.close();
		tester.close();
		assertEquals(List.of(), uncaught);
	}
}
