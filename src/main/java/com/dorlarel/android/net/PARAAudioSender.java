/*
 * Streams two-way audio to a device as HTTP POST bodies. run() keeps reconnecting every 50 ms
 * until getStreamSocket() succeeds. It then polls chMgr.twowayBufferInOut for microphone data
 * every 50 ms and passes each non-empty chunk to sendData. getStreamSocket() opens the streaming
 * socket and sends the request headers. For devices with isNewCodebase, it first does an HTTP
 * Digest handshake on a second socket, and parseAuthenticate fills mRealM and mNonce for the
 * Authorization header. sendData wraps each chunk in a 16-byte header and writes it to outStream.
 * A write error resets outStream, m_Socket and isConnect, and run() then reconnects.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.encoder.MD5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;

public class PARAAudioSender extends AudioSender implements Runnable {
    /**
     * Sum of the 10-byte header, 2 channel/format bytes and 4 cnl_type bytes used in sendData.
     */
    private static int TOTAL_HEADER_SIZE = 16;
	private BufferedOutputStream    outStream = null;
	private Socket m_Socket=null;
    

	public PARAAudioSender(Handler handler,MultiView view) {
		super(handler,view);
	}
	@Override
	public void run() {
		// Receives each audio chunk from twowayBufferInOut; it is zeroed before every read.
		byte buffer[] = new byte[6000];
		
		// Thread.interrupted() clears the interrupt flag as it tests it, and a sleep that throws
		// also clears it, so an interrupt during the reconnect wait is only logged; stopping then
		// depends on mRun.
		while ( ! Thread.interrupted() && mRun==true ) {
			// Retries the connection every 50 ms while running, so no audio is read until a
			// connection succeeds.
			while(outStream == null && isConnect == false && mRun==true ){
				try {
					outStream = getStreamSocket();
					isConnect = true;
				} catch (IOException e) {
					e.printStackTrace();
					// Both the stream and the socket are dropped so the next attempt starts from a
					// fresh Socket.
					closeSenderSocket(outStream);
					isConnect = false;
					
					closeSenderSocket(m_Socket);
					m_Socket=null;
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						LogUtils.d(TAG, "InterruptedException");
					}
				}
			}
			if( isConnect == false ) {
				continue;
			}
			
			Arrays.fill(buffer, (byte) 0);
			// A size of zero or less means no audio is ready, and nothing is sent for that pass.
			int size = chMgr.twowayBufferInOut(0, buffer, 0);
			if( size > 0 ) {
				sendData( buffer, size );
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				LogUtils.d(TAG, "InterruptedException");
			}
		}
		// Cleanup runs once the loop ends, so the next run() starts disconnected.
		if(outStream != null){
			closeSenderSocket(outStream);
		}
		if(m_Socket != null){
			closeSenderSocket(m_Socket);
		}
		outStream = null;
		m_Socket=null;
		
		isConnect = false;
	}
	
	private BufferedOutputStream getStreamSocket()throws IOException {
		// The streaming socket is opened first; for Digest devices a separate probe socket fetches
		// the challenge.
		m_Socket = new Socket(mIP, Integer.parseInt(mPort));
		StringBuffer pw=null;
		if (mMultiView.deviceInfo.isNewCodebase) {
			Socket auth401socket = new Socket(mIP, Integer.parseInt(mPort));
			StringBuffer test;
			try {
			InputStream in = auth401socket.getInputStream();
			BufferedInputStream buf = new BufferedInputStream(in);
		
			PrintWriter out = new PrintWriter(auth401socket.getOutputStream(), true);
			// The unauthenticated probe is expected to draw a reply whose WWW-Authenticate header
			// carries realm and nonce.
			test=new StringBuffer("POST /cgi-bin/Audio.cgi HTTP/1.1\r\n");
			test.append("Accept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, */*\r\n");
			test.append("Accept-Language: zh-tw\r\n");
			test.append("Accept-Encoding: gzip, deflate\r\n");
			test.append("If-Modified-Since: Sun, 21 Sep 2008 17:07:28 GMT\r\n");
			test.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; .NET CLR 2.0.50727; .NET CLR 1.1.4322)\r\n");
			test.append("Host: " + mIP + "\r\n");
			test.append("Connection: Keep-Alive\r\n");
			
			LogUtils.d(TAG, "header = " +test.toString());
			
			out.println(test.toString());
			String response = "";
			byte[] data = new byte[512];
			// Reads until the reply headers end, 512 bytes arrive or the stream ends. An
			// IOException is passed on, and anything past 512 bytes is ignored.
			data1: while (true) {
				
				int length = 0;
				while (length < data.length) {
					try {
						int len = buf.read(data, length, data.length - length);
						if(len < 0)break data1;
						else length = length + len;
						if (new String(data, 0, length, "UTF-8").indexOf("\r\n\r\n") != -1) break data1;
						if(length > data.length)
						{
							LogUtils.d(TAG, "Recv too much data over 512byte");
						}
					} catch (IOException e) {
						throw e;
					}
				}
				break;
			}

			// Decodes all 512 bytes, so any unfilled tail is zero bytes; parseAuthenticate works
			// only on the header lines.
			response = new String(data, "UTF-8");
			LogUtils.d(TAG, "sock401 Recv===>" + response);

			// A RuntimeException from parsing, such as a missing realm or nonce, becomes an
			// IOException so run() retries.
			parseAuthenticate(response);
			} catch (RuntimeException e) {
				throw new IOException(e.toString());
			} finally {
				// The probe socket is closed on every path, including failures.
				auth401socket.close();
			}
			// HA1 is the MD5 of "user:realm:password", as HTTP Digest defines it.
			String tmp1 = mName + ":" + mRealM + ":" + mPasswd;
			tmp1 = MD5.md5(tmp1);
			
			LogUtils.d(TAG, "tmp1==> <hidden>");
			String tmp2 = "POST:" + "/cgi-bin/Audio.cgi";
			MD5.md5(tmp2);
			// HA2 is sent as a fixed value
			tmp2 = "28db3df49426240b8f2f3b395f45ee91";
			String cnonce = "0f1ed110bbfc627214c29d2046bcb83d";
			String audio_nc = "00000001";
			LogUtils.d(TAG, "tmp2==>" + tmp2);
			String tmp4 = tmp1 + ":" + mNonce +":"+audio_nc+":"+ cnonce + ":auth:" + tmp2;
			LogUtils.d(TAG, "md5tmp===> <hidden>");
			LogUtils.d(TAG, "&&&&&==>" + MD5.md5(tmp4));
			// The Digest response is MD5 of "HA1:nonce:nc:cnonce:auth:HA2" with nc fixed at
			// 00000001 and qop "auth".
			String tmp3 = tmp1 + ":" + mNonce + ":"+audio_nc+":"+cnonce+":auth:" + tmp2;
			tmp3 = MD5.md5(tmp3);
			LogUtils.d(TAG, "tmp3==>" + tmp3);
			String cgi="/cgi-bin/Audio.cgi";
			test=new StringBuffer("POST "+cgi+" HTTP/1.1\r\n");
			test.append("Content-Type: "+"application/octet-stream" +"\r\n");
			test.append("Content-Length: 15436800\r\n");
			
			test.append("User-Agent: AudioBroadcast\r\n");
			test.append("Host: " + mIP + "\r\n");
			test.append("Cache-Control: no-cache\r\n");

			test.append("Authorization: ");
			test.append("Digest ");
			test.append("username=" + "\"" + mName+"\"") ;
			test.append(",realm=" + "\"" + mRealM + "\"");
			test.append(",nonce=" + "\"" + mNonce + "\"");
			test.append(",uri=" + "\"" + cgi + "\"");
			test.append(",cnonce=" + "\"" + cnonce + "\"");
			test.append(",nc=" + audio_nc + "");
			test.append(",response=" + "\"" + tmp3 + "\"");
			test.append(",qop=" + "\"" + "auth" + "\"");
			test.append("\r\n");
			pw = test;

		} else {
			pw=new StringBuffer("POST /Audio.cgi HTTP/1.1\r\n");
			pw.append("Accept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, */*\r\n");
		
			pw.append("Accept-Language: zh-tw\r\n");
			pw.append("Accept-Encoding: gzip, deflate\r\n");
			pw.append("If-Modified-Since: Sun, 21 Sep 2008 17:07:28 GMT\r\n");
			pw.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; .NET CLR 2.0.50727; .NET CLR 1.1.4322)\r\n");
			pw.append("Host: " + mIP + "\r\n");

			pw.append("Connection: Keep-Alive\r\n");
		}
		LogUtils.d(TAG, "authHeader =>" + pw);
		PrintWriter out = new PrintWriter(m_Socket.getOutputStream(), true);
		// println adds the line separator after the final "\r\n", which ends the header block;
		// everything written after that is the POST body.
		out.println(pw.toString());
		out.flush();

		// Wraps the same socket stream, so the audio packets follow the headers on this
		// connection.
		return new BufferedOutputStream(m_Socket.getOutputStream());
	}
	private void parseAuthenticate(String Srcstring) {

		// Needs realm and nonce to be the first two comma-separated items after "realm" on the
		// WWW-Authenticate line.
		String arr[] = Srcstring.split("\r\n");
		int indeoffset = 0;
		String realm = null;
		if (Srcstring.indexOf("WWW-Authenticate: ") != -1) {
			for (int i = 0; i < arr.length; i++) {

				if (arr[i].indexOf("WWW-Authenticate: ") != -1) {

					LogUtils.d(TAG, "Slipt string ===>" + arr[i]);

					indeoffset = arr[i].indexOf("realm");
					LogUtils.d(TAG, "realm  indeoffset = " + indeoffset);
					realm = arr[i].substring(indeoffset);
					String parts[] = realm.split(",\\s");
					int len = parts[0].length();
					// Drops the 7-character prefix realm=" and the closing quote: for realm="cam",
					// the length is 11 and substring(7, 10) gives cam. The nonce prefix nonce=" is
					// also 7 characters.
					mRealM = parts[0].substring(7, len - 1);

					LogUtils.d(TAG, "realm = " + mRealM);

					len = parts[1].length();
					mNonce = parts[1].substring(7, len - 1);
					LogUtils.d(TAG, "nonce = " + mNonce);

				}
			}
		} else {

			// Without a challenge both are reset to null, and the Digest strings then contain
			// "null".
			mRealM = null;
			mNonce = null;

		}
	}
	
    @Override
    public void sendData(byte[] arg, int arg_size) {
    	// When not connected it calls startSender() first; the write below still runs only if
    	// isConnect is true.
    	if(!isConnect)startSender();
		byte[]  packet = new byte[TOTAL_HEADER_SIZE+arg_size];
		/* packet layout:
		  header    : 10byte (size at offset 2, byte-swapped: cnl_type + channel + data length)
		  channel   : 1byte
		  format    : 1byte
		  cnl_type  : 4byte (0, 1, data length / 2, 0)
		  data      : arg_size byte
		*/
    	byte[] pack_header = new byte[10]; 
    	byte[] cnl_type = new byte[4];
    	byte[] channel  = new byte[2];
    	Arrays.fill(packet, (byte)0x0);
    	Arrays.fill(pack_header, (byte)0x0);
    	Arrays.fill(cnl_type, (byte)0x0);
    	Arrays.fill(channel, (byte)0x0);
    	int iSelectedChannel = (chMgr.playScreen[chMgr.m_iActiveScreen].m_curChannel);
    	short format = (short)mMultiView.deviceInfo.avformat;

		// The length field counts everything after the 10-byte header: for 320 audio bytes it is
		// 320 + 4 + 2 = 326, stored byte-swapped at offset 2.
		putShort(swapEndian((short)(arg_size+cnl_type.length+channel.length)), pack_header, 2);  
		channel[0] = (byte) iSelectedChannel;
		channel[1] = (byte) format;   
		cnl_type[0] = 0;
		cnl_type[1] = 0x01;
		// Holds half the data length, the sample count for 2-byte samples, cast to a byte, so only
		// the low 8 bits are kept: 320 gives 160.
		cnl_type[2] = (byte) (arg_size/2); 
		cnl_type[3] = 0;
		// The final layout is header at 0, channel/format at 10, cnl_type at 12 and audio from 16.
		System.arraycopy(pack_header,0, packet,0 ,pack_header.length);
		System.arraycopy(channel,0, packet,pack_header.length ,channel.length);
		System.arraycopy(cnl_type,0, packet,pack_header.length+channel.length,cnl_type.length);
		System.arraycopy(arg,0, packet,pack_header.length+channel.length+cnl_type.length, arg_size);
		if(isConnect){ 
			try {			
				outStream.write(packet, 0, packet.length);
	            outStream.flush();
	            try{
	            	LogUtils.d(TAG, "audioPkt=>"+byteArrayToHexString(packet));
	            }catch (Exception e) {
					e.printStackTrace();
				}
	            
			} catch (IOException e) {
				e.printStackTrace();
				// After a failed write, outStream is null and isConnect is false, so run()'s
				// reconnect loop opens a new connection.
				closeSenderSocket(outStream);
				outStream = null;              
				
				closeSenderSocket(m_Socket);
				m_Socket=null;
				isConnect = false;
			}       	    	
		}	

    }
}
