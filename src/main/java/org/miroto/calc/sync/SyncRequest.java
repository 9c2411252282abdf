package org.miroto.calc.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Description: Implements an HTTP connection and sends a Synchronization Request
 *              to the catalog server on a background thread. The catalog sheets
 *              are transmitted hex-encoded. The HTTP exchange itself is blocking.
 */

public final class SyncRequest extends Thread
{
	HttpConnection connection = null;
	InputStream input = null;
	OutputStream output = null;

	private SyncMidlet midlet; //Parent listener is notified when the request ends
	volatile boolean cancelled; //if user cancels the request
	private String url; //Servlet URL
	private String postData; //HTTP POST string encoded data
	private String sheetName; //if uploading or downloading a sheet
	public String reply = null;

	public
	SyncRequest(SyncMidlet listener)
	{
		midlet = listener;
	}//init

	public
	void startRequest(String servlet, String sheet, String postHexData)
	{
		url = "http://sync.example/calc/catalog/"+servlet;
		postData = postHexData;
		sheetName = sheet;
		cancelled = false;
		start();
	}//startRequest

	public
	void run()
	{
		try {
			//Execute the HTTP connection synchronously!
			reply = sendPost(url, sheetName, postData);
			if (reply.startsWith("ERROR ")) throw new Exception(reply.substring(6));
			if (!reply.startsWith("OK ")) throw new Exception("unknown server reply: "+reply);
			reply = reply.substring(3, reply.length());
			if (cancelled == false) midlet.onRequestDone(null, reply);
		}
		catch (Exception e) {
			e.printStackTrace();
			if (cancelled == false) midlet.onRequestDone(e, null);
		}
	}//run

	public
	void cancel()
	{
		cancelled = true;
		closeConnections();
	}//cancel
  
	private synchronized
	void closeConnections()
	{
		try {
		 //Close the Input/Output streams:
		 if (input != null) input.close();
		 input = null;
		 if (output != null) output.close();
		 output = null;
		 //Close the HTTPconnection:
		 if (connection != null) connection.close();
		 connection = null;
		}
		catch (IOException e) {}
	}//closeConnections
	
	private
	String sendPost(String url, String sheet, String sheetContent)
		throws IOException
	{
		//Try to execute POST-style HTTPConnection request:
		connection = null;
		input = null;
		output = null;
		StringBuffer buff = new StringBuffer();
		try {
			 //Create the POST request string:
			 buff.append("ver=");
			 appendEncoded(buff, Integer.toString(SyncMidlet.SYNC_FILE_VERSION));
			 buff.append("&usr=");
			 appendEncoded(buff, midlet.login);
			 buff.append("&pwd=");
			 appendEncoded(buff, midlet.password);
			 if (sheetName != null) {
    	  buff.append("&sheet=");
	      appendEncoded(buff, sheet);
	     }
			 if (sheetContent != null) {
  	    buff.append("&data=");
	      appendEncoded(buff, sheetContent);
			 }
			 //Open the HTTP connection:
	     connection = (HttpConnection) Connector.open(url);
			 //Try to set the HTTP request method to POST.
			 connection.setRequestMethod(HttpConnection.POST);
			 connection.setRequestProperty("User-Agent", "MicroCalc (" + System.getProperty("microedition.platform") + ")");
			 connection.setRequestProperty("Content-Language", "en-US"); 
			 connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			 byte[] bytes = buff.toString().getBytes();
			 connection.setRequestProperty("Content-Length", String.valueOf(bytes.length)); 
			 //Prepare the connection output stream:
			 output = connection.openOutputStream();
		   output.write(bytes);
			 //Send the POST request:
			 input = connection.openInputStream();
			 buff.setLength(0);
			 //Read the server reply:
			 int replyLength = (int)connection.getLength();
			 if (replyLength > 0) {
  		  byte[] replyBytes = new byte[replyLength];
		 	  int n = 0, r;
		 	  while (n < replyLength && (r = input.read(replyBytes, n, replyLength - n)) != -1) n += r;
			  buff.append(new String(replyBytes));
 		 	} 
			 else {
			  //If no 'Content-Length' header field is returned,
			  //read the data directly from the InputStream and buffer it in the buffer:
			  int ch;
			  while ((ch = input.read()) != -1 && cancelled == false) {
			  	buff.append((char)ch);
				}
			}
		}
		finally {
			//Cleanup code:
			closeConnections();
		}
		return buff.toString();
	}//sendPost
	
	private static
	void appendEncoded(StringBuffer buff, String data)
	{
	 //Perform URLencode:
	 int count = data.length();
	 for (int j = 0; j < count; j++){
	  char d = data.charAt(j);
	  switch (d) { //'+', '%', '=', '&'
		case ' ':
	  case '+':
	  case '%':
	  case 0x3D: //'='
	  case 0x26: //'&'
	  case 0x0D: //CR
	  case 0x0A: //LF
	  case 0x09: //TAB
	   buff.append('%'); //source code '+' => dest code '%2B'
		 if (d < 0x10) buff.append('0');
	   buff.append(Integer.toHexString(d));
	   break;
	  default:
	   buff.append(d);//Unreserved characters
	  }//switch
	 }//for
	}//appendEncoded

}//SyncRequest
