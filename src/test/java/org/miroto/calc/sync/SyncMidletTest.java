/*
 * Runs the Sync MIDlet in MicroEmulator's headless launcher with an in-memory record store and
 * drives it the way a user would: it presses soft-key commands, fills in fields and picks list
 * items, then checks the screens, the record stores and the sheet files the catalog server keeps
 * on disk. The server is a second JVM, started once for the whole class and set as this JVM's HTTP
 * proxy; each line it prints counts as one request. Each test starts a new MIDlet after emptying
 * the server's anonymous folder. Because the MIDlet does its work after a command returns, every
 * check first polls for a screen title or a log line.
 */
package org.miroto.calc.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The jobs of the Sync MIDlet, run in MicroEmulator's headless launcher as the phone would run them,
 * against the catalog server stand-in (stubs/CatalogServer.java) as this JVM's HTTP proxy.
 */
public class SyncMidletTest {
	/**
	 * The child JVM running stubs/CatalogServer.java as a source file; it is destroyed after the
	 * last test.
	 */
	private static Process server;
	private static File folder; //the stand-in's sheets, one folder a user
	private static String port; //the stand-in's
	/**
	 * Counts the server's output lines after its banner; it prints one per request it answers, so
	 * comparing the count before and after an action shows whether a request was sent.
	 */
	private static final AtomicInteger requests = new AtomicInteger();
	private SyncMidlet midlet;

	@BeforeClass
	public static void startServer() throws Exception {
		folder = Files.createTempDirectory("sheets").toFile();
		// Port 0 lets the OS pick a free loopback port; the socket is closed right away so the
		// server process can bind that port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = String.valueOf(free.getLocalPort());
		}
		// stderr is merged into stdout so that one reader drains all the child's output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CatalogServer.java",
				port, folder.getPath()).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The banner is printed only after the server has started, so once this line is read the
		// proxy accepts connections.
		assertTrue(out.readLine().startsWith("Catalog server stand-in"));
		// Reading until end of stream also keeps the child from blocking on a full output pipe.
		Thread counter = new Thread(() -> {
			try {
				while (out.readLine() != null) requests.incrementAndGet();
			}
			catch (IOException e) {}
		});
		// Daemon, so this thread does not keep the test JVM alive after the server is destroyed.
		counter.setDaemon(true);
		counter.start();
		// From here on, HTTP requests from the MIDlet in this JVM go to the server process, which
		// answers by the last path segment.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void startMidlet() throws Exception {
		// Only the anonymous user's sheets are removed, since every test runs without a login.
		File[] sheets = new File(folder, "anonymous").listFiles();
		if (sheets != null) for (File sheet : sheets) sheet.delete();
		// The system class loader lets the MIDlet share classes with the test, so the cast below
		// and SyncMidlet.SYNC_FILE_VERSION refer to the same class.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", SyncMidlet.class.getName()});
		midlet = (SyncMidlet) MIDletBridge.getCurrentMIDlet();
		waitForTitle("Catalog Sync:");
	}

	@Test
	public void startShowsCatalogSyncForAnonymous() {
		assertTrue(texts().contains("User login <anonymous>"));
	}

	@Test
	public void syncOptionsOkSavesLoginAndCancelDropsTheEdit() throws Exception {
		press("Sync Options");
		waitForTitle("Sync Options:");
		field(0).setString("alice");
		field(1).setString("secret");
		press("OK");
		waitForTitle("Catalog Sync:");
		assertTrue(texts().contains("User login <alice>"));
		// Record 1 of the sync store holds an int format version, then the login and the password
		// as UTF strings.
		RecordStore sync = RecordStore.openRecordStore("sync", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(sync.getRecord(1)));
		sync.closeRecordStore();
		assertEquals(SyncMidlet.SYNC_FILE_VERSION, saved.readInt());
		assertEquals("alice", saved.readUTF());
		assertEquals("secret", saved.readUTF());

		// Second round: an edit followed by Cancel must leave the saved login at alice.
		press("Sync Options");
		waitForTitle("Sync Options:");
		field(0).setString("bob");
		press("Cancel");
		waitForTitle("Catalog Sync:");
		assertTrue(texts().contains("User login <alice>"));
	}

	@Test
	public void exitEndsTheMidlet() {
		press("Exit");
		// No context left for the MIDlet means it was destroyed.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void catalogDownloadListsSheetsToSync() throws Exception {
		seedSyncCase();
		press("OK");
		waitForTitle("Files to Sync:");
		// "->" marks an upload and "<-" a download: x is only on the phone, w is newer on the
		// phone (0x00020001 against 0x00020000), and y is only on the server; v has the same
		// version on both sides, so it is not listed.
		assertEquals(Arrays.asList("-> w", "-> x", "<- y"), listed());
	}

	@Test
	public void catalogDownloadReadsAReplyThatArrivesInParts() throws Exception {
		// The 8-character body sent first and the 13 sent after the pause add up to the declared
		// Content-Length of 21, so the MIDlet must keep reading past the first chunk to get the
		// whole catalog.
		downloadCatalogFrom(request -> {
			OutputStream reply = request.getOutputStream();
			reply.write("HTTP/1.0 200 OK\r\nContent-Length: 21\r\n\r\nOK 00010".getBytes());
			reply.flush();
			Thread.sleep(300);
			reply.write("0017900010002".getBytes());
			// The socket is closed as soon as this lambda returns, so it waits here until the
			// MIDlet has shown the list.
			waitForTitle("Files to Sync:");
		});
		assertEquals(Arrays.asList("<- y"), listed());
	}

	@Test
	public void transferMovesSheetsBothWaysAndLeavesNothingToDo() throws Exception {
		seedSyncCase();
		press("OK");
		waitForTitle("Files to Sync:");
		press("OK");
		// "-----" is the last log line of a finished or canceled run.
		waitForLog("-----");
		// On upload the server replaces the version with its high 16 bits plus one and zeroes the
		// low 16 bits: x goes from 0x00010005 to 0x00020000, and w from 0x00020001 to 0x00030000.
		assertArrayEquals(sheetFile(0x00020000, "x"), Files.readAllBytes(new File(folder, "anonymous/x").toPath()));
		assertArrayEquals(sheetFile(0x00030000, "w"), Files.readAllBytes(new File(folder, "anonymous/w").toPath()));
		// A downloaded sheet is split as seedSheet writes it: record 1 holds the 6-byte version
		// record, record 2 the sheet.
		RecordStore y = RecordStore.openRecordStore("ff_y", false);
		assertArrayEquals(sheetFile(0x00010002, ""), y.getRecord(1));
		assertArrayEquals("y".getBytes(), y.getRecord(2));
		y.closeRecordStore();

		// Back on Catalog Sync, a fresh download now finds both sides equal.
		press("OK");
		waitForTitle("Catalog Sync:");
		press("OK");
		waitForLog("No files to upload/download!");
	}

	@Test
	public void fileOptionsNoLeavesASheetOutAndCancelKeepsIt() throws Exception {
		seedSyncCase();
		press("OK");
		waitForTitle("Files to Sync:");
		select("-> x");
		press("File Options");
		waitForTitle("File Sync:");
		press("Cancel");
		waitForTitle("Files to Sync:");
		assertEquals(Arrays.asList("-> w", "-> x", "<- y"), listed());

		select("-> x");
		// Calls the handler with List.SELECT_COMMAND directly, as the select key on a List would.
		midlet.commandAction(List.SELECT_COMMAND, screen());
		waitForTitle("File Sync:");
		Form file = (Form) screen();
		// Picking entry 1 of the Upload choice takes x out of the list, so the transfer that
		// follows uploads only w.
		assertEquals("Upload:", file.get(1).getLabel());
		((ChoiceGroup) file.get(1)).setSelectedIndex(1, true);
		press("OK");
		waitForTitle("Files to Sync:");
		assertEquals(Arrays.asList("-> w", "<- y"), listed());
		press("OK");
		waitForLog("-----");
		assertTrue(new File(folder, "anonymous/w").exists());
		assertFalse(new File(folder, "anonymous/x").exists());
	}

	@Test
	public void uploadRefusesASheetInTheOldFormat() throws Exception {
		// The first record is 2 bytes instead of the 6 that sheetFile writes.
		RecordStore old = RecordStore.openRecordStore("ff_old", true);
		old.addRecord(new byte[] {5, 0}, 0, 2);
		old.addRecord("old".getBytes(), 0, 3);
		old.closeRecordStore();
		press("OK");
		waitForTitle("Files to Sync:");
		// Taken after the catalog download, so an unchanged count 300 ms after the error shows
		// that no upload was sent.
		int before = requests.get();
		press("OK");
		waitForLog("ERROR: Old version! Save the sheet in MicroCalc before uploading to the server!");
		Thread.sleep(300);
		assertEquals(before, requests.get());
	}

	@Test
	public void skipComparesWithTheStoredCatalogAndAnErrorReplyIsLogged() throws Exception {
		// gone is on the server for the first download only; Skip must reuse that stored catalog
		// without a request, so it still lists gone, and downloading it then gets the server's
		// error reply.
		new File(folder, "anonymous").mkdirs();
		File gone = new File(folder, "anonymous/gone");
		Files.write(gone.toPath(), sheetFile(0x00010000, "gone"));
		press("OK");
		waitForTitle("Files to Sync:");
		press("Cancel");
		waitForTitle("Catalog Sync:");
		gone.delete();
		int before = requests.get();
		press("Skip");
		waitForTitle("Files to Sync:");
		assertEquals(Arrays.asList("<- gone"), listed());
		Thread.sleep(300);
		assertEquals(before, requests.get());

		press("OK");
		waitForLog("-----");
		assertTrue(texts().contains("Error: no sheet <gone> on the server!"));
	}

	@Test
	public void cancelStopsTheRunningRequest() throws Exception {
		// The test holds back its reply until the log screen is up and Cancel has been pressed;
		// the late reply may fail on a socket the MIDlet has already closed, and the pause gives a
		// late event time to reach the MIDlet.
		downloadCatalogFrom(request -> {
			waitForTitle("Sync Log:");
			press("Cancel");
			try {
				request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 7\r\n\r\nOK 0000".getBytes());
			}
			catch (IOException closedByTheMidlet) {}
			Thread.sleep(500);
		});
		java.util.List<String> log = texts();
		assertEquals(Arrays.asList("Canceled!", "-----"), log.subList(log.size() - 2, log.size()));
		assertFalse(log.contains("unknown state/event combination"));
	}

	/**
	 * A test-written answer to the single request that downloadCatalogFrom accepts.
	 */
	private interface Reply {
		void to(Socket request) throws Exception;
	}

	/** Presses OK on Catalog Sync with this JVM's proxy pointed at a socket of the test's, whose request reply answers. */
	private void downloadCatalogFrom(Reply reply) throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Set before pressing OK so the MIDlet's connection reaches this socket; it is
			// restored in finally so later tests reach the server again.
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			// accept fails with a timeout after 10 s instead of hanging when the MIDlet sends no
			// request.
			proxy.setSoTimeout(10000);
			press("OK");
			try (Socket request = proxy.accept()) {
				reply.to(request);
			}
		}
		finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** Phone: x only there, w newer than on the server, v in sync; server: w, v and y, only there. */
	private static void seedSyncCase() throws Exception {
		seedSheet("x", 0x00010005);
		seedSheet("w", 0x00020001);
		seedSheet("v", 0x00010000);
		new File(folder, "anonymous").mkdirs();
		// The server's files hold the whole 6-byte record followed by the sheet, while on the
		// phone the two are stored as separate records.
		Files.write(new File(folder, "anonymous/w").toPath(), sheetFile(0x00020000, "w"));
		Files.write(new File(folder, "anonymous/v").toPath(), sheetFile(0x00010000, "v"));
		Files.write(new File(folder, "anonymous/y").toPath(), sheetFile(0x00010002, "y"));
	}

	/** A sheet on the phone, as the spreadsheet MIDlet writes it: the version record, then the sheet. */
	private static void seedSheet(String name, int version) throws Exception {
		RecordStore store = RecordStore.openRecordStore("ff_" + name, true);
		byte[] info = sheetFile(version, "");
		store.addRecord(info, 0, info.length);
		// The names are ASCII, so name.length() equals the byte count.
		store.addRecord(name.getBytes(), 0, name.length());
		store.closeRecordStore();
	}

	/** The 6-byte version record followed by the sheet. */
	private static byte[] sheetFile(int version, String sheet) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		// A 2-byte short plus a 4-byte int make the 6-byte record; the server reads the sheet
		// version as the int at offset 2.
		dos.writeShort(SyncMidlet.SYNC_FILE_VERSION);
		dos.writeInt(version);
		dos.write(sheet.getBytes());
		return bytes.toByteArray();
	}

	// --- driving the emulator ---

	private Displayable screen() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
	}

	/** Presses the command with this label on the screen shown, as the emulator's soft keys do. */
	private void press(String label) {
		Displayable screen = screen();
		for (Object ui : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().trim().equals(label)) {
				midlet.commandAction(command, screen);
				return;
			}
		}
		fail("no command " + label + " on " + screen.getTitle());
	}

	private TextField field(int index) {
		return (TextField) ((Form) screen()).get(index);
	}

	/** The texts of the form shown, one a line. */
	private java.util.List<String> texts() {
		Form form = (Form) screen();
		java.util.List<String> texts = new ArrayList<String>();
		// Every item is cast to StringItem, so this is meant only for forms that hold text items
		// alone, such as Catalog Sync and the log.
		for (int i = 0; i < form.size(); i++) texts.add(((StringItem) form.get(i)).getText().trim());
		return texts;
	}

	/** The items of the list shown, sorted. */
	private java.util.List<String> listed() {
		List list = (List) screen();
		java.util.List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) items.add(list.getString(i));
		// Natural order makes the check independent of the MIDlet's order; "-" sorts before "<",
		// so uploads come first.
		items.sort(null);
		return items;
	}

	private void select(String item) {
		List list = (List) screen();
		// Sets every entry that matches and does nothing when none does.
		for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(item)) list.setSelectedIndex(i, true);
	}

	private void waitForLog(final String line) throws InterruptedException {
		waitFor("log line " + line, () -> screen() instanceof Form && texts().contains(line));
	}

	private void waitForTitle(final String title) throws InterruptedException {
		waitFor("screen " + title, () -> screen() != null && title.equals(screen().getTitle()));
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms for up to about 10 s, then checks once more so that a condition met
		// on the last sleep still passes.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue("waited for " + what, done.getAsBoolean());
	}
}
