/*
 * Synchronises the sheet record stores named with the "ff_" prefix against a server catalog, using
 * a small state machine driven by integer events. Commands from the screens and completions of the
 * background SyncRequest are turned into event numbers; handleEvent asks nextState for the next
 * state (running data side effects there), then runStateAction builds and shows that state's
 * screen or starts a transfer, and only then stores the new state. The catalog and the local
 * sheets are held in parallel name, version and status arrays, which buildFileList joins into one
 * list through listIndexMap. The "sync" store keeps login data in record 1 and the catalog in
 * record 2.
 */
package org.miroto.calc.sync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public
final class SyncMidlet extends MIDlet implements CommandListener
{
	/**
	 * Written as an int into record 1 of the "sync" store and as a short at the head of each
	 * sheet's version record; SyncRequest also sends it as the ver field.
	 */
	public static final int SYNC_FILE_VERSION = 0x0500;

	/**
	 * Shared by every screen and told apart by reference in toEvent, so each command yields one
	 * fixed event number whichever screen raised it.
	 */
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 3);
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	private static final Command cancelCommand = new Command("Cancel", Command.BACK, 2);
	private static final Command skipCommand = new Command("Skip", Command.SCREEN, 4);
	private static final Command fileOptionsCommand = new Command("File Options ", Command.OK, 5);
	private static final Command syncOptionsCommand = new Command("Sync Options", Command.SCREEN, 4);

	private Display display;
	/**
	 * Current state number 1 to 8 as understood by nextState; 0 is passed to runStateAction only
	 * once, from the constructor.
	 */
	private int state;
	private int catalogSize;
	private int localFileCount;
	private String[] catalogNames;
	private String[] localFileNames;
	private int[] catalogVersions;
	private int[] localVersions;
	/**
	 * Status codes used by both status arrays: 0 in sync, 1 local only, 2 local newer, 3 catalog
	 * only, 4 catalog newer; each array is indexed like its matching name and version arrays.
	 */
	private byte[] catalogStatus;
	private byte[] localStatus;
	/**
	 * Maps a file-list row to an array index: rows below uploadCount point into the local arrays,
	 * later rows into the catalog arrays.
	 */
	private short[] listIndexMap;
	private int uploadCount;
	private int downloadCount;
	/**
	 * File-list row being transferred while in state 6; reset to 0 whenever the machine leaves
	 * state 2.
	 */
	private int currentIndex;
	//Background HTTP client request object:
	SyncRequest request;
	//UI Forms and Lists:
	List fileList;
	Form catalogForm;
	Form optionsForm;
	TextField loginField;
	TextField passwordField;
	Form fileForm;
	ChoiceGroup uploadChoice;
	int selectedIndex; //currently selected file index in filelist
	Form logForm;
	//Catalog persistent properties:
	String login;
	String password;

	public
	SyncMidlet()
	{
		display = Display.getDisplay(this);
		try {
			// Pseudo-state 0 builds the log form and a first request object before entering state
			// 1, which loads the catalog and shows its form; any failure is ignored and the state
			// is still set to 1.
			runStateAction(0, 1);
		}
		catch (Exception e) {}
		state = 1;
	}

	protected
	void destroyApp(boolean uncond)
	{
	}

	protected
	void startApp()
	{
	}

	protected
	void pauseApp()
	{
	}
	
	private 
	void showScreen(Displayable screen)
	{
		//Set visible screen:
		display.setCurrent(screen);
	}

	public
	void appendLog(String text)
	{
		// Messages are dropped until the log form exists, which is the first action the
		// constructor performs.
		if (logForm != null) logForm.append(text+"\n");
	}

	private
	void loadCatalog()
	{
		RecordStore sync = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		// Defaults are set before reading, so a missing store or record leaves an empty catalog
		// and the anonymous login.
		catalogSize = 0;
		login = "anonymous";
		password = "";

		appendLog("Reading local copy of catalog...");
		// Every failure here is swallowed, so whatever was parsed before the failure, such as the
		// login alone, is kept.
		try {
			try {
				sync = RecordStore.openRecordStore("sync", false);
				bais = new ByteArrayInputStream(sync.getRecord(1));
				dis = new DataInputStream(bais);

				//Version
				dis.readInt();

				//Login name
				login = dis.readUTF();

				//Login password
				password = dis.readUTF();

				//Read catalog size:
				dis.close();
				dis = null;
				bais.close();
				bais = null;
				bais = new ByteArrayInputStream(sync.getRecord(2));
				dis = new DataInputStream(bais);
				// Record 2 holds a short count followed by that many name and int version pairs,
				// the layout saveCatalog writes.
				catalogSize = dis.readShort();
				if (catalogSize > 0) {
					catalogNames = new String[catalogSize];
					catalogVersions = new int[catalogSize];
					catalogStatus = new byte[catalogSize];
					for (int f = 0; f < catalogSize; f++) {
						catalogNames[f] = dis.readUTF();
						catalogVersions[f] = dis.readInt();
						// Every entry starts as catalog-only; computeSyncActions rewrites the
						// status of entries that match a local sheet.
						catalogStatus[f] = 3; //Unloaded=3
					}
				}
			}
			finally {
				//Clean up resources
				if (dis != null) dis.close();
				if (bais != null) bais.close();
				if (sync != null) sync.closeRecordStore();
			}
		}
		catch (Exception e) {
			//Catches: RecordStoreException, RecordStoreNotFoundException, 
			//         InvalidRecordIdException, IOException
		}
	}//loadCatalog

	private 
	void saveCatalog()
		throws RecordStoreException, IOException
	{
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		appendLog("Saving catalog locally...");
		try {
			try {
				//Delete existing catalog record store
				try {
					// Deleting and recreating the store makes the two added records get IDs 1 and
					// 2, the IDs loadCatalog reads back.
					RecordStore.deleteRecordStore("sync");
				}
				catch (RecordStoreNotFoundException nf) {}

				//Open and write new catalog
				rs = RecordStore.openRecordStore("sync", true);

				//Save version, login and password
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeInt(SYNC_FILE_VERSION);
				dos.writeUTF(login);
				dos.writeUTF(password);
				byte[] data = baos.toByteArray();
				rs.addRecord(data, 0, data.length);
				// Clearing the buffer makes record 2 hold only the catalog data; dos keeps writing
				// into the same buffer.
				baos.reset();

				//Save catalog records
				dos.writeShort(catalogSize);
				for (int j=0; j < catalogSize; j++) {
					dos.writeUTF(catalogNames[j]);
					dos.writeInt(catalogVersions[j]);
				}
				data = baos.toByteArray();
				rs.addRecord(data, 0, data.length);
			}
			finally {
				//Clean up resources
				if (dos != null) dos.close();
				if (baos != null) baos.close();
				if (rs != null) rs.closeRecordStore();
			}
		}
		catch (IOException e) {
			// IOException is passed on unchanged; a RecordStoreException leaves through the
			// method's throws clause.
			throw e;
		}
	}//saveCatalog

	private
	void loadLocalFiles()
	{
		//Open all the RecordStores in the suite:
		String[] stores = RecordStore.listRecordStores();
		appendLog("Reading local files info...");
		//Get a count of local sheet files:
		localFileCount = 0;
		// listRecordStores returns null when the suite owns no stores, which leaves zero local
		// files.
		if (stores == null) return;

		for (int x = 0; x < stores.length; x++) {
			if (stores[x].startsWith("ff_")) localFileCount++;
		}
		localFileNames = new String[localFileCount];
		localVersions = new int[localFileCount];
		localStatus = new byte[localFileCount];
		//Load the file info:
		int el = 0;
		for (int x = 0; x < stores.length; x++) {
			//Skip non app-file record stores:
			String storeName = stores[x];
			if (!storeName.startsWith("ff_")) continue;
			// Strips the three-character prefix, so store "ff_budget" yields sheet name "budget".
			localFileNames[el] = storeName.substring(3);
			// A sheet whose version record cannot be read gets version 0.
			localVersions[el] = readLocalVersion(localFileNames[el]);
			// Every local sheet starts as local-only until computeSyncActions finds a catalog
			// entry with the same name.
			localStatus[el] = 1; //IsNew=1
			el++;
		}// for x
	}//loadLocalFiles

	private
	int computeSyncActions()
	{
		// Starts at the total entry count and subtracts one per mismatched pair and two per equal
		// pair, so it ends equal to the number of rows buildFileList will show; e.g. 2 local and 3
		// catalog entries with one equal pair give 5 - 2 = 3.
		int toFetch = localFileCount + catalogSize;
		int lf = 0;
		//Check remote files against the local ones:
		while (lf < localFileCount)
		{
			int status = 0;
			String lname = localFileNames[lf];
			int match = 0;
			//Match local file to one on the catalog list:
			while (match < catalogSize) {
				//Step on names that do not match:
				if (lname.compareTo(catalogNames[match]) != 0) {
					match++;
					continue;
				}
				// Versions are compared as signed ints, major part in the upper 16 bits.
				if (localVersions[lf] < catalogVersions[match]) {
					status = 4; //NewVersion=4
					toFetch--;
				}
				else if (localVersions[lf] > catalogVersions[match]) {
					status = 2; //UploadPending=2;
					toFetch--;
				}
				else {
					status = 0; //OK
					toFetch -= 2;
				}
				// Writing the same code to both sides keeps a mismatched pair to one row: status 2
				// is listed only as an upload and status 4 only as a download.
				localStatus[lf] = (byte)status;
				catalogStatus[match] = (byte)status;
				break;
			}// while

			lf++;
		}// while
		return toFetch;
	}//computeSyncActions

	private
	Form buildCatalogForm()
	{
		Form form = new Form("Catalog Sync:");
		
		form.append("Update catalog from the server?");
		form.append("User login <"+login+">");
		form.addCommand(exitCommand);
		form.addCommand(okCommand);
		form.addCommand(skipCommand);
		form.addCommand(syncOptionsCommand);
		form.setCommandListener(this);
		return form;
	}//buildCatalogForm
	
	private
	Form buildLogForm()
	{
		Form form = new Form("Sync Log:");
		form.setCommandListener(this);
		return form;
	}//buildLogForm
	
	private
	Form buildOptionsForm()
	{
		Form form = new Form("Sync Options:");
		loginField = new TextField("login name", login, 12, TextField.ANY);
		form.append(loginField);
		passwordField = new TextField("login password", password, 12, TextField.PASSWORD);
		form.append(passwordField);
		form.addCommand(cancelCommand);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		return form;
	}//buildOptionsForm

	private
	List buildFileList()
	{
		List list = new List("Files to Sync:", List.IMPLICIT);

		//Get counts for upload/download:
		uploadCount = 0;
		downloadCount = 0;
		// These counts size listIndexMap and split it: the first uploadCount rows are uploads, the
		// rest downloads.
		for (int f = 0; f < localFileCount; f++) if (localStatus[f] == 1 || localStatus[f] == 2) uploadCount++;
		for (int f = 0; f < catalogSize; f++) if (catalogStatus[f] == 3 || catalogStatus[f] == 4) downloadCount++;

		listIndexMap = new short[uploadCount+downloadCount];
		int el = 0;
		//Upload list:
		for (int y = 0; y < localFileCount; y++) {
			if (localStatus[y] != 1 && localStatus[y] != 2) continue;
			// The arrow prefix shows the direction of the row.
			list.append("-> "+localFileNames[y], null);
			listIndexMap[el++] = (short)y;
		}// for y
		//Download list:
		for (int y = 0; y < catalogSize; y++) {
			if (catalogStatus[y] != 3 && catalogStatus[y] != 4) continue;
			list.append("<- "+catalogNames[y], null);
			listIndexMap[el++] = (short)y;
		}// for y
		list.addCommand(cancelCommand);
		list.addCommand(okCommand);
		list.addCommand(fileOptionsCommand);
		list.setCommandListener(this);
		return list;
	}//buildFileList
	
	private
	Form buildFileForm(int fileIndex)
	{
		//Upload target is local file:
		int realIndex;
		String fname;
		// A negative index, meaning no selection, is treated as the first row.
		if (fileIndex < 0) fileIndex = 0;
		realIndex = listIndexMap[fileIndex];
		// The row's position, not its text, decides which array holds the name.
		fname = fileIndex < uploadCount ? localFileNames[realIndex] : catalogNames[realIndex];
		//UI form with file name an upload/download option:
		Form form = new Form("File Sync:");
		form.append("File: "+fname);
		uploadChoice = new ChoiceGroup(fileIndex < uploadCount ? "Upload:" : "Download:", List.EXCLUSIVE);
		uploadChoice.append("Yes", null);
		uploadChoice.append("No", null);
		// Yes is preselected; choosing No is handled in state 3 of nextState.
		uploadChoice.setSelectedIndex(0, true);
		form.append(uploadChoice);
		form.addCommand(cancelCommand);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		return form;
	}//buildFileForm
	
	/**
	 * Returns the state to enter for an event; events 1 and 2 come from onRequestDone, 3 to 9 from
	 * toEvent. Data changes happen here, screens in runStateAction. An unknown pairing returns
	 * currentState, so runStateAction rebuilds the current screen.
	 */
	private
	int nextState(int currentState, int event, String eventData)
	{
		try {
		 switch (currentState) {
		 // OK asks the server for a fresh catalog; Skip (6) works from the stored copy instead.
		 case 1: if (event == 5) return 5; //DownloadCatalog=5
						 if (event == 6) { //EndCatalogSync=6
							 loadCatalog();
							 loadLocalFiles();
							 int toFetch = computeSyncActions();
	 	 			 	 // Zero rows means nothing to transfer, so the machine goes straight to
	 	 			 	 // the end state.
	 	 			 	 if (toFetch <= 0) {
						   appendLog("No files to upload/download!");
						   return 7; //EndSync=7
						 }
						 return 2; //StartFileSync=2
						}
						if (event == 8) return 4; //EditParams=8
						if (event == 3) return 8; //AbortSync=3
					 break;
		 case 2: if (event == 5) { //EndFileSync=5
							 	// OK on the file list starts transfers only when the rebuilt list
							 	// has rows.
							 	if (uploadCount+downloadCount > 0) return 6; //StartUpload=6
								appendLog("No files to upload/download!");
								return 7; //EndSync=7
							}
						 if (event == 4) return 1; //CancelFileSync=4
						 if (event == 7 || event == 9) {//FileOptions=7,ListSelect=9
								// The selection is read here so state 3 and the later Yes/No
								// handling refer to the same row; no selection keeps the list.
								selectedIndex = fileList.getSelectedIndex();
							 	return selectedIndex < 0 ? 2 : 3; //StartFileSync=2, EditFileSync=3
							}
					 break;
		 case 3: if (event == 5) { //CloseEditFileSync=5
							 	//Toggle upload state:
							 	if (uploadChoice.getSelectedIndex() != 0) {
									int f = listIndexMap[selectedIndex];
									if (selectedIndex < uploadCount) {
								  	localStatus[f] = 0; //InSync=0
									}
									else {
								  	catalogStatus[f] = 0; //InSync=0
									}
								}
							 	return 2; //StartFileSync=2
						 }
						 if (event == 4) return 2; //StartFileSync=2
					 break;
		 case 4: if (event == 5) {//SaveAndExit=5
						 	 // New credentials are saved together with the current catalog at
						 	 // once.
						 	 login = loginField.getString();
						 	 password = passwordField.getString();
							 saveCatalog();
						 	 return 1; //StartCatalogSync=1
						 }
						 if (event == 4) return 1; //StartCatalogSync=1
					 break;
		 case 5: if (event == 1) { //EndDownload=1
					 	 	 // The server reply is hex catalog data stored as record 2, then
					 	 	 // handled along the same path as Skip.
					 	 	 updateCatalog(eventData);
							 loadCatalog();
							 loadLocalFiles();
							 int toFetch = computeSyncActions();
		 	 			 	 if (toFetch <= 0) {
							   appendLog("No files to upload/download!");
							   return 7; //EndSync=7
							 }
							 return 2; //StartFileSync=2
							}
							if (event == 2) {//Fault=2
							  appendLog("Error: " + eventData + "!");
							  return 7; //EndSync=7
							}
						  if (event == 4) {//Cancel=4
							  // Cancelling sets the request's flag so its completion is not
							  // reported back as an event.
							  request.cancel();
							  appendLog("Canceled!");
							  return 7; //EndSync=7
							}
					 break;
		 case 6: if (event == 1) { //EndUpload=1
							 int f = listIndexMap[currentIndex];
							 if (currentIndex < uploadCount) {
								 //Bump the major version of the uploaded sheet:
								 int newVersion = ((localVersions[f] >> 16) + 1) << 16;
								 localVersions[f] = newVersion;
								 // Status 2 means a catalog entry of that name exists; otherwise
								 // the sheet was local-only and is appended.
								 if (localStatus[f] == 2) {
									 //Update the existing catalog entry:
									 for (int c = 0; c < catalogSize; c++) {
										 if (localFileNames[f].compareTo(catalogNames[c]) == 0) {
											 catalogVersions[c] = newVersion;
											 break;
										 }
									 }
								 }
								 else {
									 //Append the new sheet to the catalog:
									 String[] names = new String[catalogSize+1];
									 int[] versions = new int[catalogSize+1];
									 for (int c = 0; c < catalogSize; c++) {
										 names[c] = catalogNames[c];
										 versions[c] = catalogVersions[c];
									 }
									 names[catalogSize] = localFileNames[f];
									 versions[catalogSize] = newVersion;
									 catalogNames = names;
									 catalogVersions = versions;
									 catalogSize++;
								 }
								 // Both the sheet's version record and the catalog are saved after
								 // each upload, so uploads finished before a later fault stay
								 // recorded.
								 writeSheetVersion(localFileNames[f], newVersion);
								 saveCatalog();
							 }
							 else {
								 // A download reply is the sheet's hex data, split into records by
								 // saveSheet.
								 saveSheet(catalogNames[f], eventData);
							 }
					 	 	 currentIndex++;
						 	 // Moves to the next row; re-entering state 6 starts that row's
						 	 // transfer.
						 	 if (currentIndex < uploadCount+downloadCount) return 6; //StartUpload=6
							 return 7; //EndSync=7
							}
							if (event == 2) {//Fault=2
							  appendLog("Error: " + eventData + "!");
							  return 7; //EndSync=7
							}
						  if (event == 4) {//Cancel=4
							  request.cancel();
							  appendLog("Canceled!");
							  return 7; //EndSync=7
							}
					 break;
		 // OK on the finished log returns to the catalog screen.
		 case 7: if (event == 5) return 1; //StartCatalogSync=1
					 break;
		 }//switch
		} //try
		catch (RecordStoreFullException e) {
			appendLog("Error: RecordStore is full!");
			return 7; //EndSync=7
		}
		catch (Exception e) {
			appendLog("Internal error: "+e.getMessage()+"!");
			return 7; //EndSync=7
		}
		// Reached through the break of any unmatched event within a known state.
		appendLog("unknown state/event combination");
		return currentState;
	}//nextState

	/**
	 * The first switch runs exit actions of the old state, the second entry actions of the new
	 * one; handleEvent passes the old state before storing the new one.
	 */
	private
	void runStateAction(int state, int newState)
	throws IOException
	{
	 switch (state) {
	 case 0: logForm = buildLogForm(); //LogForm=0
				   request = new SyncRequest(this);
					 break;
	 case 2: currentIndex = 0; //CurrentIndex=2
					 break;           
	 }
	 switch (newState) {
	 // During a sync the log form offers Cancel; case 7 swaps it back to OK at the end.
	 case 1: logForm.removeCommand(okCommand);
					 logForm.addCommand(cancelCommand);
					 loadCatalog();
					 catalogForm = buildCatalogForm();
					 showScreen(catalogForm);
					 break; //StartCatalogSync=1
	 case 2: fileList = buildFileList();
	 				 showScreen(fileList);
					 break; //StartFileSync=2
	 case 3: selectedIndex = fileList.getSelectedIndex();
	 				 fileForm = buildFileForm(selectedIndex);
					 showScreen(fileForm);
					 break; //EditFileSync=3
	 case 4: optionsForm = buildOptionsForm();
					 showScreen(optionsForm);
					 break; //EditParams=4
	 // A fresh SyncRequest is needed for each transfer because a Thread can be started only once.
	 case 5: request = new SyncRequest(this);
					 request.startRequest("catalogdownload.asp", null, null);
					 appendLog("Downloading catalog for user <"+login+">...");
					 showScreen(logForm);
					 break; //DownloadCatalog=5
	 case 6: boolean isUp = currentIndex < uploadCount;
	 				 if (isUp) {
		 				 String localName = localFileNames[listIndexMap[currentIndex]];
		 				 request = new SyncRequest(this);
		 				 // readSheetHex throws for a sheet in the older format; handleEvent then
		 				 // logs it and forces state 7.
		 				 request.startRequest("fileupload.asp", localName, readSheetHex(localName));
						 appendLog("Uploading sheet <"+localName+">...");
						 }
	 				 else { //!isUp
		 				 String remoteName = catalogNames[listIndexMap[currentIndex]];
		 				 request = new SyncRequest(this);
		 				 request.startRequest("filedownload.asp", remoteName, null);
						 appendLog("Downloading sheet <"+remoteName+">...");
		 				 }
					 showScreen(logForm);
					 break; //Upload=6
	 case 7: appendLog("-----\n");
	 	 		 logForm.removeCommand(cancelCommand);
					 logForm.addCommand(okCommand);
					 showScreen(logForm);
					 break; //EndSync=7
	 // Exit closes any open connection of the request before ending the MIDlet.
	 case 8: request.cancel();
	 	 		 notifyDestroyed();
					 break; //AbortSync=8
	 }//switch
	}//runStateAction
	
	private
	int toEvent(Command cmd, Displayable disp)
	{
		// Unmatched commands give -1, which nextState reports as an unknown combination.
		if (cmd == okCommand) return 5; //Finish=5
		if (cmd == exitCommand) return 3; //AbortSync=3
		if (cmd == cancelCommand) return 4; //Cancel=4
		if (cmd == skipCommand) return 6; //Skip=6
		if (cmd == fileOptionsCommand) return 7; //FileOptions=7
		if (cmd == syncOptionsCommand) return 8; //EditParams=8
		if (cmd == List.SELECT_COMMAND) return 9; //ListSelect=9
		System.out.println("unknown command event");
		return -1;
	}//toEvent
	
	/**
	 * Synchronized because both the UI thread and the request thread call it.
	 */
	private synchronized
	void handleEvent(int event, String data)
	{
		try {
		 int newState = nextState(state, event, data);
		 // If the state action throws, state is not advanced to newState; the catch sets 7 and
		 // shows the log instead.
		 runStateAction(state, newState);
		 state = newState;
		}
		catch (Exception e) {
			appendLog("ERROR: "+e.getMessage());
		 state = 7; //EndSync=7
		 showScreen(logForm);
		}
	}//handleEvent
	
	public
	void onRequestDone(Exception excp, String msg)
	{
		// A failed request passes its exception message as the event data logged by nextState.
		int event = 1; //1=OK
		if (excp != null) {
		 event = 2; //2=FAULT
		 msg = excp.getMessage();
		}
		handleEvent(event, msg);
	}//onRequestDone
	
	public
	void commandAction(Command cmd, Displayable disp)
	{
		int event = toEvent(cmd, disp);
  	handleEvent(event, null);
	}//commandAction
	
//--- File utilities ---
	private static int readLocalVersion(String fname)
	{
		//Open the file settings record store:
		RecordStore store = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		// Record 1 holds a short store version, optionally followed by the int sheet version; when
		// the int is absent or the store cannot be read, 0 is returned.
		int vinfo = 0;
		try {
			try {
				store = RecordStore.openRecordStore("ff_"+fname, false);
				//Skip the record store version:
				bais = new ByteArrayInputStream(store.getRecord(1));
				dis = new DataInputStream(bais);
				dis.readShort();
				//Read the sheet version, if present:
				try {
					vinfo = dis.readInt();
				}
				catch (Exception e) {}
			}
			finally {
				//Cleanup resources:
				if (store != null) store.closeRecordStore();
				if (dis != null) dis.close();
				if (bais != null) bais.close();
			}
		}
		catch (Exception e) {}
		return vinfo;
	}//readLocalVersion
	
	/**
	 * Overwrites record 1 with a short and an int, six bytes, the size readSheetHex requires; the
	 * store must already exist.
	 */
	private
	void writeSheetVersion(String fname, int vinfo)
		throws RecordStoreException, IOException
	{
		//Open the file settings record store:
		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		appendLog("Updating version of sheet <"+fname+">...");
		try {
			try {
				store = RecordStore.openRecordStore("ff_"+fname, false);
				//Write the record store version:
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeShort(SYNC_FILE_VERSION);
				dos.writeInt(vinfo);
				byte[] data = baos.toByteArray();
				store.setRecord(1, data, 0, data.length);
			}
			finally {
				//Cleanup resources:
				if (dos != null) dos.close();
				if (baos != null) baos.close();
				if (store != null) store.closeRecordStore();
			}
		}
		catch (IOException e) {
			throw e;
		}
	}//writeSheetVersion
	
	/**
	 * Decodes each pair of hex digits into one byte, e.g. "1f" gives 0x1F; a trailing odd digit is
	 * ignored and a pair with a non-hex digit is left as 0.
	 */
	private static
	byte[] hexToBytes(String hex)
	{
		//Convert hexadecimal-filedata to byte array:
		int datalen = hex.length() / 2;
		byte[] content = new byte[datalen];
		for (int r = 0; r < datalen; r++) {
			try {
		    // The first digit of the pair becomes the high nibble.
		    content[r] = (byte)((Integer.parseInt(hex.substring(r*2, r*2+1), 16) << 4)
		        | Integer.parseInt(hex.substring(r*2+1, (r+1)*2), 16));
				}
			catch (NumberFormatException e) {}
		}//for
		return content;
	}//hexToBytes

	/**
	 * Encodes each byte as two lowercase hex digits, e.g. -1 gives "ff".
	 */
	private static
	String bytesToHex(byte[] content)
	{
		//Convert byte array to hexadecimal StringBuffer:
		int datalen = content.length;
		StringBuffer buff = new StringBuffer(datalen*2);
		for (int r = 0; r < datalen; r++) {
		    byte elem = content[r];
				// The mask removes sign extension from the shifted byte.
				buff.append(Integer.toString((elem >> 4) & 0xF, 16));
				buff.append(Integer.toString(elem & 0xF, 16));
		}//for
		return buff.toString();
	}//bytesToHex
	
	/**
	 * The first six decoded bytes become record 1, the version info, and the rest record 2, the
	 * sheet data, the layout readSheetHex reads.
	 */
	private
	void saveSheet(String fname, String filedata)
		throws RecordStoreException
	{
		//Delete existing app-files settings store
		RecordStore store = null;
		appendLog("Writting sheet <"+fname+"> to record store ...");
		try {
			try {
				try {
					RecordStore.deleteRecordStore("ff_"+fname);
					}
				catch (RecordStoreNotFoundException nf) {}
				//Write the version record and the sheet data record:
				store = RecordStore.openRecordStore("ff_"+fname, true);
				byte[] content = hexToBytes(filedata);
				// The decoded data must be at least six bytes long.
				store.addRecord(content, 0, 6);
				store.addRecord(content, 6, content.length-6);
				}	
			finally {
				//Cleanup resources:
				if (store != null) store.closeRecordStore();
				}//finally
 		}//try
		catch (RecordStoreException e) {
			throw e;
		}//catch
	}//saveSheet

	/**
	 * Rebuilds the "sync" store like saveCatalog, but record 2 is the server's decoded bytes,
	 * later parsed by loadCatalog as a count plus name and version pairs.
	 */
	private
	void updateCatalog(String filedata)
		throws RecordStoreException, IOException
	{
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		appendLog("Updating catalog in record store...");
		try {
			try {
				//Delete existing catalog record store
				try {
					RecordStore.deleteRecordStore("sync");
				}
				catch (RecordStoreNotFoundException nf) {}

				//Open and write new catalog
				rs = RecordStore.openRecordStore("sync", true);

				//Save version, login and password
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeInt(SYNC_FILE_VERSION);
				dos.writeUTF(login);
				dos.writeUTF(password);
				byte[] data = baos.toByteArray();
				rs.addRecord(data, 0, data.length);

				//Save catalog records
				byte[] content = hexToBytes(filedata);
				rs.addRecord(content, 0, content.length);
			}
			finally {
				//Clean up resources
				if (dos != null) dos.close();
				if (baos != null) baos.close();
				if (rs != null) rs.closeRecordStore();
			}
		}
		catch (IOException e) {
			throw e;
		}
	}//updateCatalog

	/**
	 * Returns record 1 and record 2 as one hex string, e.g. six version bytes plus 100 sheet bytes
	 * give 212 characters.
	 */
	private
	String readSheetHex(String fname)
		throws IOException
	{
		//Read from named RecordStore:
		RecordStore store = null;
		StringBuffer buff = new StringBuffer();
		appendLog("Reading sheet <"+fname+">...");
		try {
			try {
				store = RecordStore.openRecordStore("ff_"+fname, false);
				//Read the data stream from the store:
				byte[] vinfo = store.getRecord(1); //version info
				if (vinfo.length != 6) {
					// Thrown inside the try, it is re-wrapped by the outer catch with the same
					// message.
					throw new IOException("Old version! Save the sheet in MicroCalc before uploading to the server!");
				}
				buff.append(bytesToHex(vinfo));
				byte[] sheet = store.getRecord(2); //sheet data
				buff.append(bytesToHex(sheet));
			}
			finally {
				//Clean up:
				if (store != null) store.closeRecordStore();
			}
		}
		catch (Exception ex) {
			//Passes on: RecordStoreException, RecordStoreNotFoundException,
			//           InvalidRecordIdException, IOException
			throw new IOException(ex.getMessage());
		}
		return buff.toString();
	}//readSheetHex

}//SyncMidlet
