/*
 * Streams two-way audio to the device over a raw socket as one long HTTP POST. run connects
 * through getStreamSocket, which sends the request headers using the first stream parser's session
 * ID. It then keeps pulling audio from the channel manager and passes each chunk to sendData,
 * which frames it with a header and tail. A write failure in sendData clears isConnect and both
 * streams, which sends run back into its connect loop.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import net.iharder.Base64;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;

/**
 * A extend PSIA class , Capable of sending Audio data through POST method .<BR>
 * 
 */
public class PSIAAudioSender extends AudioSender implements Runnable {
  
	private Socket m_Socket = null;
	private BufferedOutputStream outStream = null;
	private StringBuffer m_strSessionID = new StringBuffer(32);
	private short m_sequence = 0;
	/**
	 * Written through ntohl at the start and end of each audio packet.
	 */
	private static int MAGIC = 0xA74F80E6;
	private static int TAIL = 0xABCD8765;
	/**
	 * Bytes each packet adds around the audio: an 8-byte header plus a 4-byte tail.
	 */
	private static int TOTAL_HEADER_SIZE = 12;

	
	public PSIAAudioSender(Handler handler, MultiView view) {
		super( handler, view );
	}
	
	public void run() {	

		byte[] rawData = new byte[6000];
		m_sequence = 0;
		while (! Thread.interrupted() 
				&& mRun ) {
			
			// Each failed connect closes what was opened and retries after 10 ms, until it
			// succeeds or mRun turns false.
			while (outStream == null 
					&& !isConnect && mRun) {
				try {
					outStream = getStreamSocket();
					isConnect = true ;
				} catch (IOException e) {
					e.printStackTrace();
					closeSenderSocket(outStream);
					isConnect = false;
					closeSenderSocket(m_Socket);
					m_Socket = null;
					try {
						Thread.sleep( 10 ); 
					} catch (InterruptedException ie ) {
						LogUtils.d(TAG, "InterruptedException"); 
					}
				}
			}
			if (!isConnect) {
				continue;
			}

			// twowayBufferInOut with direction 0 fills rawData and returns the length to send;
			// nothing is sent when it returns 0.
			Arrays.fill( rawData , (byte)0);				
			int rawLength = chMgr.twowayBufferInOut( 0, rawData, 0 );	
			LogUtils.d(TAG, "get twowayIn audiosize="+rawLength);			
			if ( rawLength > 0 ) {
				sendData(rawData, rawLength);
			} 				
			
			// Thread.sleep clears the interrupt status when it throws, so after an interrupt
			// caught here the loop ends only through mRun.
			try {
				Thread.sleep( 10 ); 
			} catch (InterruptedException e ) {
				LogUtils.d(TAG, "InterruptedException"); 
			}
		} 
		
		if ( outStream != null ) 
			closeSenderSocket(outStream);
		if ( m_Socket != null )
			closeSenderSocket(m_Socket);
		
		outStream = null;
		m_Socket = null;
		isConnect = false;
	}
	
	/**
	 * The session ID must already exist in the first stream parser, because it goes into the
	 * request line.
	 */
	private BufferedOutputStream getStreamSocket() throws IOException {
		
		m_Socket     = new Socket(mIP, Integer.parseInt(mPort));
		getSeccionID();
		
		// Basic authorization value: the Base64 of name:passwd.
		String tmp = mName +":"+ mPasswd;
		byte[] encbuf = new byte[tmp.getBytes().length];
		System.arraycopy(tmp.getBytes(), 0, encbuf, 0, tmp.getBytes().length);
		String base64 = Base64.encodeBytes(encbuf);
				
		StringBuffer authHeader = new StringBuffer("POST"+ " /cgi-bin/cgiStream?sessionid=" + m_strSessionID + "&video=7&data= HTTP/1.1\r\n");		
		authHeader.append("Content-Type: dorlarel/audioin\r\n");	
		authHeader.append("Connection: Keep-Alive\r\n");			
		// The large declared length lets all later audio packets be sent as one request body.
		authHeader.append("Content-Length: 15436800\r\n");	
		authHeader.append("User-Agent: MobileFocus\r\n");		
		authHeader.append("Host: "+ mIP + "\r\n");		
		authHeader.append("Cache-Control: no-cache\r\n");		
		authHeader.append("Authorization: Basic " + base64 + "\r\n" + "\r");
					
		// Keep the credentials out of the log
		LogUtils.d(TAG, "authHeader =>"+authHeader.toString().replace(base64, "***"));						

		PrintWriter out = new PrintWriter(m_Socket.getOutputStream(), true); 
		// println adds the line separator after the trailing \r, which closes the header block.
		out.println(authHeader.toString());
		out.flush(); 		
		
		// Packets go out on the same socket stream right after the flushed headers.
		return new BufferedOutputStream( m_Socket.getOutputStream());		
	}
	
	/**
	 * Builds one packet: 4 magic bytes, a 2-byte sequence, a 2-byte length, the audio, then 4 tail
	 * bytes. With rawLength 320 the packet is 332 bytes and the tail starts at 328. The sequence
	 * is incremented first, so the first packet after run starts carries 1.
	 */
	@Override
	public void sendData( byte[] rawdata,int rawLength ) {
		if( ! isConnect ) startSender();
		
		// Prepare header information  
		m_sequence++;	
		if( m_sequence > 65535) { m_sequence = 0; }
		LogUtils.d(TAG, "SendData rowdata size = "+rawLength);
		byte[] tmp = new byte[TOTAL_HEADER_SIZE + rawLength];
		byte[] header = new byte[TOTAL_HEADER_SIZE - 4];
		byte[] tailer = new byte[4];
		Arrays.fill( tmp, (byte)0 );
		Arrays.fill( header, (byte)0 );
		Arrays.fill( tailer, (byte)0 );
		
		System.arraycopy(ntohl(MAGIC), 0, header, 0, 4);
		System.arraycopy(ntohl(TAIL), 0, tailer, 0, 4);
		putShort( m_sequence, header, 4 );
		putShort( (short)rawLength, header, 6 );	
		
		// Combine all datas.
		System.arraycopy(header, 0, tmp, 0, header.length);
		System.arraycopy(rawdata, 0, tmp, header.length, rawLength);
		System.arraycopy(tailer, 0, tmp, header.length + rawLength, tailer.length);
		
		if( isConnect ) {
			try {
				outStream.write(tmp, 0, tmp.length);
				outStream.flush(); 
				try { 
					LogUtils.d(TAG, "audioPkt=>" + byteArrayToHexString(tmp));
				} catch(Exception e) {
					e.printStackTrace();
				}			
			} catch (IOException e) {
				e.printStackTrace(); 
    			// After a failed write both streams are dropped and isConnect cleared, so run
    			// reconnects.
    			closeSenderSocket( outStream );
    			outStream = null;
    			closeSenderSocket( m_Socket );
    			m_Socket = null;
    			isConnect = false;
			}
		} 		
	}
	
	/**
	 * Reuses the session of the first stream parser instead of opening a new one.
	 */
	private void getSeccionID() {
		m_strSessionID = chMgr.m_StreamParser[0].getSessionID();
	}
	
}
