package org.miroto.calc.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** The jobs of the Sync MIDlet, run in MicroEmulator's headless launcher as the phone would run them. */
public class SyncMidletTest {
	private SyncMidlet midlet;

	@Before
	public void startMidlet() throws Exception {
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
		RecordStore sync = RecordStore.openRecordStore("sync", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(sync.getRecord(1)));
		sync.closeRecordStore();
		assertEquals(SyncMidlet.SYNC_FILE_VERSION, saved.readInt());
		assertEquals("alice", saved.readUTF());
		assertEquals("secret", saved.readUTF());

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
		assertNull(MIDletBridge.getMIDletContext(midlet));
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
		for (int i = 0; i < form.size(); i++) texts.add(((StringItem) form.get(i)).getText().trim());
		return texts;
	}

	private void waitForTitle(final String title) throws InterruptedException {
		waitFor("screen " + title, () -> screen() != null && title.equals(screen().getTitle()));
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue("waited for " + what, done.getAsBoolean());
	}
}
