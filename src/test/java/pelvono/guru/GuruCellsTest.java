/*
 * Runs gurus in separate cell homes to move objects between them and to use a second guru through
 * the update guru channel. For export and import, an object saved in cell A is exported with IE,
 * its files are copied into cell B's guru/import folder, and IE in B brings the object in. For the
 * update guru, a thread in the test answers sync requests on the updateGuru channel and queues the
 * async copies it receives.
 */
package pelvono.guru;

import static org.junit.jupiter.api.Assertions.*;
import static pelvono.guru.GuruPortalTest.command;
import static pelvono.guru.GuruPortalTest.read;
import static pelvono.guru.GuruPortalTest.save;
import static pelvono.guru.GuruPortalTest.sync;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pelvono.Cell;
import pelvono.PelvonoMqttLauncher;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * Gurus that share objects: export from one and import into another, and an update guru.
 */
class GuruCellsTest {

	@Test
	void importAfterExport() throws Exception {
		HashMap<String, String> a = Cell.home("admin=true", "guru");
		PelvonoMqttLauncher launcherA = Cell.launch(a);
		Cell clientA = new Cell("tester", a.get("brokerId"));
		String cid = save(clientA, Map.of("ri.sys.Title", "Travels"), "travelling body").get("ri.sys.Cid");
		// IE with a list of cids writes those objects into guru/export under the home.
		clientA.sendSmToCell(command("IE", "1", "cids", List.of(cid)));
		File export = new File(a.get("home"), "guru/export");
		// Exporting the one object gives two files; the wait ends once both are there.
		Cell.await(() -> export.list() != null && export.list().length == 2, "the exported files");
		// Cell A is closed before cell B starts with its own home and broker ID.
		launcherA.close();
		clientA.close();

		HashMap<String, String> b = Cell.home("admin=true", "guru");
		PelvonoMqttLauncher launcherB = Cell.launch(b);
		Cell clientB = new Cell("tester", b.get("brokerId"));
		Path importDir = Files.createDirectories(Path.of(b.get("home"), "guru/import"));
		for (File f : export.listFiles())
			Files.copy(f.toPath(), importDir.resolve(f.getName()));
		// IE without cids runs once the exported files are in guru/import.
		clientB.sendSmToCell(command("IE", "2"));
		// read returns the error message until the object is found, so the wait repeats the read
		// until the body matches.
		Cell.await(() -> "travelling body".equals(read(clientB, Map.of("ri.sys.Cid", cid))), "the imported object");
		launcherB.close();
		clientB.close();
	}

	@Test
	void updateGuruAnswersReadsAndGetsSaves() throws Exception {
		HashMap<String, String> map = Cell.home("admin=true", "guru", "updateGuruChannel=true");
		PelvonoMqttLauncher launcher = Cell.launch(map);
		Cell client = new Cell("tester", map.get("brokerId"));
		Cell update = new Cell("updateGuru", map.get("brokerId"));
		byte[] body = GuruUtilities.asBytes("from the update guru");
		byte[] gat = GuruAttributesCreator.createGatBytes(new HashMap<>(Map.of("ri.sys.Title", "Remote")), new HashMap<>(), body);
		LinkedBlockingQueue<SystemMessage> copies = new LinkedBlockingQueue<>();
		// Answers each sync request on the updateGuru channel: GU gets the prepared GAT and body,
		// and any other command gets a one-item list "remote " plus the command name. Async
		// messages are the guru's copies and go to the queue.
		Thread standIn = new Thread(() -> {
			try {
				while (true) {
					SystemMessage ask = update.next(sm -> true, "a request");
					if (!ask.isSync()) {
						copies.add(ask);
						continue;
					}
					String cmd = ask.nextOmap().getName();
					SystemMessage reply = ask.syncReplyFrom("updateGuru", "sync");
					if (cmd.equals("GU")) {
						reply.add(gat);
						reply.add(body);
					} else {
						reply.add(new ArrayList<>(List.of("remote " + cmd)));
					}
					update.sendSmToCell(reply);
				}
			} catch (Throwable e) {
				// the test is over
			}
		});
		// A daemon thread cannot keep the JVM running after the tests end.
		standIn.setDaemon(true);
		standIn.start();

		assertEquals("from the update guru", read(client, Map.of("ri.sys.Title", "Remote")));
		SystemMessage kr = sync(client, command("KR", null, "query", Map.of("ri.sys.Title", "Remote"),
				"keys", List.of("ri.sys.Title"), "scope", "all"));
		// Both lists are sorted before comparing, so the order of local and remote results does
		// not matter.
		assertEquals(List.of("Remote", "remote KR").stream().sorted().toList(), kr.nextByteStringList().stream().sorted().toList());

		String cid = save(client, Map.of("ri.sys.Title", "Copied"), "copied body").get("ri.sys.Cid");
		SystemMessage copy = copies.poll(20, TimeUnit.SECONDS);
		assertEquals("GS", copy.nextOmap().getName());
		assertEquals(cid, GuruAttributesIndexer.convertGatToMap(copy.nextBytes()).get("Cid"));
		assertEquals("copied body", GuruUtilities.asString(copy.nextBytes()));
		launcher.close();
		client.close();
		update.close();
	}
}
