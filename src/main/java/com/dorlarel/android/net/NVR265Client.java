/*
 * Finds recorders on the local network by UDP broadcast, and builds RTSP live and playback URLs
 * and per-channel details for them. searchEF_3rdParty_NVR265 sends one request, parses each reply
 * at fixed byte offsets and appends unseen devices to the caller's list; stopSearchNVR265 can end
 * that loop from another thread. The static MAX_CHANNEL_NUMBERS is shared state: the search,
 * getMaxChannelNumber and getRTSP_URL all write it, and getAllChannelPTZInfo sizes its result from
 * it. getPortForwardInfo must run before the per-channel getters, since they only read the map it
 * fills.
 */
package com.dorlarel.android.net;

import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.ui.DeviceInfoM;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class NVR265Client
{
	/**
	 * Volatile so that a stopSearchNVR265 call from another thread is seen by the receive loop.
	 * The search resets it to false after sending its request, so a stop issued before that point
	 * is overwritten.
	 */
	private static volatile boolean mIsStopSearching = false;
	
	/*
	 * NVR265 Search 
	 */
	private static final int NVR265_LOCAL_PORT = 57777;
	/**
	 * The request goes to this device port, while replies come back on the fixed local port 57777,
	 * so a second search running at the same time fails to bind and returns false.
	 */
	private static final int NVR265_REMOTE_PORT = 9333;
	// broadcast discovery request
	private static final byte[] NVR265_TX_MAGIC = {0x00, 0x00, 0x00, 0x00
                                            , 0x0B, 0x00, 0x00, 0x00
                                            , 0x00, 0x00, 0x00, 0x00
                                            , 0x04, 0x00, 0x00, 0x00
    };

		/**
		 * Receive timeout in milliseconds; a receive that waits this long throws, and that
		 * exception is the normal way the search loop ends.
		 */
		private static final int SOCKET_TIMEOUT = 5*1000;
	
	/**
	 * Only 32 or 16 are assigned in this class, and the search copies the current value into each
	 * new entry's chnNum.
	 */
	public static int MAX_CHANNEL_NUMBERS = 32;	
	
	/**
	 * Raw map from the device's Channel text to ChannelInfo; the channel getters build their key
	 * as the number plus "", so a key matches only if the device sent the same decimal text.
	 */
	private static Map mChannelInfoMap = new HashMap(); 
	
	/**
	 * Returns true only if at least one reply carried a MAC not already in nvrServerList; iNvrType
	 * is stored as each new entry's id.
	 */
	public static boolean searchEF_3rdParty_NVR265(ArrayList<HashMap<String,String>> nvrServerList,int iNvrType )
	{
		boolean bGotNewItem = false;
		DatagramSocket mSocket = null;
		DatagramPacket rxPacket = null;
		// A single 4096-byte buffer is reused for every reply, and a longer datagram is truncated
		// to this size.
		byte[] DVR_Config_Info_Buffer = new byte[4096];	
		
		try {
			LogUtils.d("### searchEFDevice()-searchEF_3rdParty_NVR265()");				
			mSocket = new DatagramSocket(NVR265_LOCAL_PORT);												
			mSocket.setBroadcast(true);
			mSocket.setSoTimeout(SOCKET_TIMEOUT);
			InetAddress mAdress = InetAddress.getByName(UdpServer.broadcastAddress());
			DatagramPacket tx = new DatagramPacket(NVR265_TX_MAGIC, NVR265_TX_MAGIC.length, mAdress, NVR265_REMOTE_PORT);
			mSocket.send(tx);

			rxPacket = new DatagramPacket(DVR_Config_Info_Buffer,DVR_Config_Info_Buffer.length);
			mIsStopSearching = false;
			String strModelName = "";
			// receive replies until the socket times out or searching is stopped
			while(!mIsStopSearching)
			{
				// Zeroing before each receive stops a shorter reply from inheriting bytes of an
				// earlier, longer one in fields it does not fill.
				java.util.Arrays.fill(DVR_Config_Info_Buffer, (byte)0);								
				mSocket.receive(rxPacket);
				String strHostIP = rxPacket.getAddress().getHostAddress();				
				LogUtils.d("### strHostIP="+strHostIP);
				LogUtils.d("### m_ByteBuffer str="+ new String(DVR_Config_Info_Buffer));

				// ISO-8859-1 maps each byte to exactly one char, so byte offsets equal string
				// offsets, and trim removes the zero padding because it strips every char up to
				// space.
				String strFWVersion = new String(Arrays.copyOfRange(DVR_Config_Info_Buffer, 180, 196), "ISO-8859-1").trim();
				String strResv1 = new String(Arrays.copyOfRange(DVR_Config_Info_Buffer, 68, 84), "ISO-8859-1").trim();
				String strResv2 = new String(Arrays.copyOfRange(DVR_Config_Info_Buffer, 84, 100), "ISO-8859-1").trim();
				String strResv3 = new String(Arrays.copyOfRange(DVR_Config_Info_Buffer, 100, 116), "ISO-8859-1").trim();
				String strResv4 = new String(Arrays.copyOfRange(DVR_Config_Info_Buffer, 116, 132), "ISO-8859-1").trim();
				
				String strMACAddress = new String(Arrays.copyOfRange(DVR_Config_Info_Buffer, 256, 288), "ISO-8859-1").trim();  //MAC Address
				String strDevName = new String(Arrays.copyOfRange(DVR_Config_Info_Buffer, 220, 236), "ISO-8859-1").trim();				
				
				String strMachineName = new String(Arrays.copyOfRange(DVR_Config_Info_Buffer, 144, 160), "ISO-8859-1").trim();
				
				// When the machine name is blank, strModelName and MAX_CHANNEL_NUMBERS keep the
				// values from an earlier reply or from before the search, and on a first reply
				// strModelName stays empty.
				if( strMachineName.trim().length() > 0 ){
				    // Order matters: a name containing both "DVR" and "NVR" gets the 32-channel
				    // model, and a name matching neither also falls back to 32.
				    if( strMachineName.contains("DVR")){
				      strModelName = DVRModelList.VANGUARDS.GetModelName();
				      MAX_CHANNEL_NUMBERS = 32;
				    }else if( strMachineName.contains("N5032") || strMachineName.contains("NVR") ){
				      strModelName = DVRModelList.EPRONVR.GetModelName();
				      MAX_CHANNEL_NUMBERS = 16;
				    }else{
                      strModelName = DVRModelList.VANGUARDS.GetModelName();
                      MAX_CHANNEL_NUMBERS = 32;    				      
				    }
				    LogUtils.d("#### strModelName="+strModelName+", MAX_CHANNEL_NUMBERS="+MAX_CHANNEL_NUMBERS);
				}
				
				LogUtils.d("### searchEFDevice()-> searchEF_3rdParty_NVR265(): lenght="+rxPacket.getLength());
				LogUtils.d("### strModelName="+strModelName+", strFWVersion="+strFWVersion+", strMACAddress="+strMACAddress+", strDevName="+strDevName+", strMachineName="+strMachineName);						
				
				// Duplicates are found by MAC only, so a device that replies twice, or one already
				// listed by an earlier search, adds nothing.
				if (isExist(nvrServerList,strMACAddress)==false){
					bGotNewItem = true;																						
					HashMap<String,String> dvrInfo = new HashMap<String, String>();
					dvrInfo.put("id", iNvrType+"");
					dvrInfo.put("modelName",strModelName);
					dvrInfo.put("name", strDevName);
					dvrInfo.put("ip", strHostIP);
					// Every discovered device gets the fixed port "9000" and type "0"; chnNum
					// copies the count chosen above.
					dvrInfo.put("port", "9000");
					dvrInfo.put("mac", strMACAddress);
					dvrInfo.put("type", "0");
					dvrInfo.put("chnNum", MAX_CHANNEL_NUMBERS+"");
					// Adds under a lock on the list object, so other code that synchronizes on the
					// same list does not interleave with the add.
					synchronized (nvrServerList) {
						nvrServerList.add(dvrInfo);
					}
				}					
				
				// Checked after each processed reply so that a stop ends the loop without another
				// receive; a receive that is already blocked still waits up to SOCKET_TIMEOUT.
				if (mIsStopSearching){
					mSocket.disconnect();
					mSocket.close();
					break;	
				}																																			

			}
		    
		}catch(Exception e){
			// A SocketTimeoutException lands here when no more replies arrive, so this catch is
			// the usual end of a search, and bGotNewItem still reports what was found.
			LogUtils.e("#### Exception : "+e.getMessage(),e);
		}finally{
			if( mSocket != null ){
				mSocket.disconnect();
				mSocket.close();		
			}
		}

		
		return bGotNewItem;
	}
	
	
	/**
	 * The loop notices this flag only after its current receive returns a reply or times out.
	 */
	public static void stopSearchNVR265()
	{
		mIsStopSearching = true;
	}

	/**
	 * Stores its result in the shared MAX_CHANNEL_NUMBERS instead of returning it: 32 for models
	 * that isVANGUARDS accepts, 16 for all others.
	 */
	public static void getMaxChannelNumber(int iModelID1)
	{
		if( DVRModelList.isVANGUARDS(iModelID1) ){
			MAX_CHANNEL_NUMBERS = 32;
		}else{
			MAX_CHANNEL_NUMBERS = 16;
		}				

		LogUtils.d("#### MAX_CHANNEL_NUMBERS="+MAX_CHANNEL_NUMBERS);
	}
	
	
	public static String getRTSP_URL(DeviceInfoM deviceInfo, int  i_iChannel1_Base0)
	{			
		String strRTSPURL = "rtsp://";
		String strUserName = null;									
		String strPassword = null;				
		String strRtspURI = "";
		
		if( deviceInfo == null ){
			return strRTSPURL;
		}
		
		try {			
			// Refreshes the shared channel count from this device's model before the index is
			// wrapped against it.
			getMaxChannelNumber(deviceInfo.mModel_ID1);
			
			// wrap the channel index around the supported channel range
			if ( ( i_iChannel1_Base0+1) > MAX_CHANNEL_NUMBERS ){
				i_iChannel1_Base0 = 0;
			}else if ( i_iChannel1_Base0 < 0 ){
				i_iChannel1_Base0 = MAX_CHANNEL_NUMBERS - 1;
			}	
			
			// Indexes 0 to 31 give "chNN" with NN = index+1; 32 and above give "ipNN" counting
			// from 01, so 32 gives ip01 and 33 gives ip02.
			if ( i_iChannel1_Base0 < 32 ){
				strRtspURI = String.format("ch%02d", i_iChannel1_Base0+1);
			}else{
				strRtspURI = String.format("ip%02d", i_iChannel1_Base0-31);
			}

		    // Credentials are percent-encoded so that '@' or ':' inside them cannot break the
		    // authority part. A user without a password gives "user@", and a password without a
		    // user is left out.
		    if ( deviceInfo.serverUser != null && deviceInfo.serverUser.length() > 0 ){
		    	strUserName = encodeUserInfo(deviceInfo.serverUser);
		    }		    
		    
		    if ( deviceInfo.serverPass != null && deviceInfo.serverPass.length() > 0 ){
		    	strPassword = encodeUserInfo(deviceInfo.serverPass);
		    }

		    if ( strUserName != null ){
				strRTSPURL = "rtsp://"+strUserName;
				if ( strPassword != null ){
					strRTSPURL = strRTSPURL+":"+strPassword+"@";
				}else{
					strRTSPURL = strRTSPURL+"@";
				}		    	
		    }
		    
			// Stream type 0 picks ptRtspAvStream1 and 1 picks ptRtspAvStream2; any other value
			// leaves the URL with only the scheme and credentials.
			if( deviceInfo.mStreamSourceType == 0 ){ //Main Stream
				strRTSPURL = strRTSPURL+deviceInfo.serverIP+":"+deviceInfo.serverRTSPPort+"/"+strRtspURI+"/"+deviceInfo.ptRtspAvStream1;
			}else if( deviceInfo.mStreamSourceType == 1 ){ // Sub Stream
				strRTSPURL = strRTSPURL+deviceInfo.serverIP+":"+deviceInfo.serverRTSPPort+"/"+strRtspURI+"/"+deviceInfo.ptRtspAvStream2;		 
			}		    
			
		}catch(Exception e){
			LogUtils.e("#### Exception:"+e.getMessage(),e);
		}				
		
		
		// The log masks the password by replacing ":password@" with ":****@".
		LogUtils.d("##### strRTSPURL="+(strPassword != null ? strRTSPURL.replace(":"+strPassword+"@", ":****@") : strRTSPURL));
		
		
		return strRTSPURL;
	}

	
    public static String getRTSP_Playback_URL(DeviceInfoM deviceInfo, int  i_iChannel1_Base0, long i_lStartTime)
    {       
        String strRTSPURL = "rtsp://";
        String strUserName = null;                                  
        String strPassword = null;              
        String strStartTime = null;
        String strEndTime = "2050-01-01T00:00:00Z";
        int iOffsetSecondsByLocalTimeZone = 0;
        SimpleDateFormat dateFormat = null;

        long lLocalStartTime = 0;
        
        if( deviceInfo == null ){
            return strRTSPURL;
        }
        
        try {                       

            if ( deviceInfo.serverUser != null && deviceInfo.serverUser.length() > 0 ){
                strUserName = encodeUserInfo(deviceInfo.serverUser);
            }               
            
            if ( deviceInfo.serverPass != null && deviceInfo.serverPass.length() > 0 ){
                strPassword = encodeUserInfo(deviceInfo.serverPass);
            }

            if ( strUserName != null ){
                strRTSPURL = "rtsp://"+strUserName;
                if ( strPassword != null ){
                    strRTSPURL = strRTSPURL+":"+strPassword+"@";
                }else{
                    strRTSPURL = strRTSPURL+"@";
                }               
            }
            
            // convert to start time 
            if ( i_lStartTime > 0 ){
                TimeZone tz = TimeZone.getDefault();
                iOffsetSecondsByLocalTimeZone = tz.getOffset(i_lStartTime * 1000);
                iOffsetSecondsByLocalTimeZone = iOffsetSecondsByLocalTimeZone / 1000;
                lLocalStartTime = i_lStartTime - iOffsetSecondsByLocalTimeZone;                
                
                LogUtils.d("### TimeZone.getDefault()="+TimeZone.getDefault()+", iOffsetSecondsByLocalTimeZone="+iOffsetSecondsByLocalTimeZone);
                dateFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                // The pattern writes a literal Z, so the formatter must use GMT for the text to be
                // a UTC time.
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                strStartTime = dateFormat.format(new Date(lLocalStartTime*1000));
                
                LogUtils.d("### iStartTime(Local)="+i_lStartTime+", finalTimeSecs="+lLocalStartTime+", strStartTime="+strStartTime);
            }

            strRTSPURL = strRTSPURL+deviceInfo.serverIP+":"+deviceInfo.serverRTSPPort+"/cam/playback?"+"channel="+(i_iChannel1_Base0+1)+"&"+"starttime="+strStartTime+"&"+"endtime="+strEndTime;
            
        }catch(Exception e){
            LogUtils.e("#### Exception:"+e.getMessage(),e);
        }
        
        
        LogUtils.d("##### strRTSPURL="+(strPassword != null ? strRTSPURL.replace(":"+strPassword+"@", ":****@") : strRTSPURL));
        
        
        return strRTSPURL;
    }	
	
	/**
	 * Form-encodes in UTF-8, then turns the '+' used for spaces into %20, because URL userinfo
	 * does not read '+' as a space. A literal '+' in the input was already encoded as %2B, so only
	 * spaces change; "a b@c" becomes "a%20b%40c".
	 */
	private static String encodeUserInfo(String str) throws java.io.UnsupportedEncodingException
	{
		return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
	}

	/**
	 * Compares exact, case-sensitive strings, so the same MAC in a different letter case counts as
	 * new.
	 */
	static boolean isExist(ArrayList<HashMap<String,String>> nvrServerList, String strMAC)
	{
		for(int i=0 ; i<nvrServerList.size() ; i++){
			if ( strMAC.equals(nvrServerList.get(i).get("mac").toString())){
				return true;
			}
		}
		return false;
	}	
	
	
	/**
	 * Returns true only when the JSON parses and every IPDevice entry has all six keys read below.
	 * On failure the map may be left empty or hold only the entries parsed before the error.
	 */
	public static boolean getPortForwardInfo(String strIP, String strPort, String strUsername, String strPassword)
	{
		boolean bRes = false;
		String strJsonUrl = null;
		String strCGICMDUrl = null;
		String strContent = null;
		ChannelInfo channelInfo = null;

		try {
			strJsonUrl = "http://"+strIP+":"+strPort+"/html/port_forward.json";
			strCGICMDUrl = "http://"+strIP+":"+strPort+"/cgi-bin/GetPortForwardInfo";
			strContent = NetUtils.exeHttpGet(strJsonUrl, strUsername, strPassword);
		    // Cleared before fetching, so a failed call never leaves an earlier device's channels
		    // behind.
		    mChannelInfoMap.clear();
		    int iTtotalChannelNumber = 0;
			
			// Tries the static JSON file first, then the CGI command, and then the CGI command
			// once more if it also comes back empty; there are no further retries.
			if ( strContent == null || strContent.trim().length()==0){
				LogUtils.d("#### "+strJsonUrl+", response is null or empty response, so try another CGI cmd !!!");
				
				strContent = NetUtils.exeHttpGet(strCGICMDUrl, strUsername, strPassword);
				
				if ( strContent == null || strContent.trim().length()==0){
					LogUtils.d("#### "+strCGICMDUrl+", response is null or empty response, so try another CGI cmd again !!!");
				    strContent = NetUtils.exeHttpGet(strCGICMDUrl, strUsername, strPassword);
				}				
			}			
			
			JSONObject jsonMainObj = new JSONObject(strContent);	
			
			
			// getString throws if "Total" is absent, which fails the whole call. The parsed total
			// is only logged, and the map's contents come from the IPDevice array.
			String strTotal = jsonMainObj.getString("Total");
			
			if ( strTotal != null ){
				iTtotalChannelNumber = Integer.parseInt(strTotal);
			}
			
			JSONArray aryJsonArray = jsonMainObj.getJSONArray("IPDevice");				
			for( int i=0 ; i < aryJsonArray.length() ; i++ ){					
        		channelInfo = new ChannelInfo();
        		
        		JSONObject aJsonObject = aryJsonArray.getJSONObject(i);
        		
        		channelInfo.ChannelID = aJsonObject.getString("Channel");
        		channelInfo.PTZ = aJsonObject.getString("PTZ");
        		channelInfo.UserName = aJsonObject.getString("Username");
        		channelInfo.Password = aJsonObject.getString("Password");
        		channelInfo.LocalPort = aJsonObject.getString("LocalPort");   
        		channelInfo.URL = aJsonObject.getString("URI");
        		// Keyed by the Channel text, so a repeated Channel value replaces the earlier
        		// entry.
        		mChannelInfoMap.put(channelInfo.ChannelID, channelInfo);            		             		
			}							
			
			LogUtils.d("#### mChannelInfoMap(iTtotalChannelNumber"+iTtotalChannelNumber+")="+mChannelInfoMap);
												
			bRes = true;
		}catch (Exception e){
			LogUtils.e("#### Exception:"+e.getMessage(),e);
		}
		
		return bRes;
	}	
	
	/**
	 * True only when the channel's PTZ field equals "Yes", ignoring case; an unknown channel gives
	 * false.
	 */
	public static boolean hasPTZ(int iChannel_Base0)
	{
		boolean bRes = false;
		
		try {
			ChannelInfo channelInfo = (ChannelInfo) mChannelInfoMap.get(iChannel_Base0+"");
			if ( channelInfo != null ){
				if ( "Yes".equalsIgnoreCase(channelInfo.PTZ) ){
					bRes = true;
				}
			}

			
		}catch(Exception e){
			LogUtils.e("#### Exception:"+e.getMessage(),e);
		}
		
		
		LogUtils.e("#### iChannel="+iChannel_Base0+" has PTZ="+bRes);
		
		
		return bRes;
	}
	
	public static String getChannelIP(int iChannel_Base0)
	{
		String strHostIP = "";
		
		try {
			ChannelInfo channelInfo = (ChannelInfo) mChannelInfoMap.get(iChannel_Base0+"");
			if ( channelInfo != null ){
				strHostIP = channelInfo.URL.replace("http://", "").trim();
				
				if( strHostIP.contains(":")){
					strHostIP = strHostIP.substring(0, strHostIP.indexOf(":"));
				}else{
					strHostIP = strHostIP.substring(0, strHostIP.indexOf("/"));
				}
				
			}
			
		}catch(Exception e){
			LogUtils.e("#### Exception:"+e.getMessage(),e);
		}		
		
		LogUtils.d("### Channel "+iChannel_Base0+" IP="+strHostIP);		
		
		return strHostIP;
	}
	
	public static String getChannelURI(int iChannel_Base0)
	{
		String strURI = "";
		
		try {
			ChannelInfo channelInfo = (ChannelInfo) mChannelInfoMap.get(iChannel_Base0+"");
			if ( channelInfo != null ){
				strURI = channelInfo.URL.replace("http://", "").trim();
				
				strURI = strURI.indexOf("/") >= 0 ? strURI.substring(strURI.indexOf("/")) : "";
			}
			
		}catch(Exception e){
			LogUtils.e("#### Exception:"+e.getMessage(),e);
		}		
		
		LogUtils.d("###### Channel "+iChannel_Base0+" URI="+strURI);		
		
		return strURI;
	}	
	
	
	/**
	 * Returns the stored LocalPort text, or "" for an unknown channel.
	 */
	public static String getChannelLocalPort(int iChannel_Base0)
	{
		String strLocalPort = "";
		
		try {
			ChannelInfo channelInfo = (ChannelInfo) mChannelInfoMap.get(iChannel_Base0+"");
			if ( channelInfo != null ){
				strLocalPort = channelInfo.LocalPort;
			}
			
		}catch(Exception e){
			LogUtils.e("#### Exception:"+e.getMessage(),e);
		}		
		
		LogUtils.d("### Channel LocalPort="+strLocalPort);		
		
		return strLocalPort;
	}	
	
	/**
	 * Returns the stored password, or "" for an unknown channel; the log shows "****" whenever it
	 * is non-empty.
	 */
	public static String getChannelUserPass(int iChannel_Base0)
	{
		String strUserPass = "";
		
		try {
			ChannelInfo channelInfo = (ChannelInfo) mChannelInfoMap.get(iChannel_Base0+"");
			if ( channelInfo != null ){
				strUserPass = channelInfo.Password;
			}
			
		}catch(Exception e){
			LogUtils.e("#### Exception:"+e.getMessage(),e);
		}		
		
		LogUtils.d("### Channel strUserPass="+((strUserPass != null && strUserPass.length() > 0) ? "****" : strUserPass));		
		
		return strUserPass;
	}		

	/**
	 * Uses the same lookup to return the Username field, or "" for an unknown channel.
	 */
	public static String getChannelUserName(int iChannel_Base0)
	{
		String strUserName = "";
		
		try {
			ChannelInfo channelInfo = (ChannelInfo) mChannelInfoMap.get(iChannel_Base0+"");
			if ( channelInfo != null ){
				strUserName = channelInfo.UserName;
			}
			
		}catch(Exception e){
			LogUtils.e("#### Exception:"+e.getMessage(),e);
		}		
		
		LogUtils.d("### Channel strUserName="+strUserName);		
		
		return strUserName;
	}			
	
	
  
	/**
	 * Returns one int per channel, 1 where hasPTZ is true and 0 otherwise. The array is sized by
	 * MAX_CHANNEL_NUMBERS at call time, so with 16 channels only indexes 0 to 15 are checked.
	 */
	public static int[] getAllChannelPTZInfo(int iChannel_Base0)
	{
		int[] aryChannelPTZ = new int[MAX_CHANNEL_NUMBERS];
		try {
			int i = 0;
			
			for(i=0 ; i < aryChannelPTZ.length ; i++){
				if ( hasPTZ(i) ){
					aryChannelPTZ[i] = 1;
				}else{
					aryChannelPTZ[i] = 0;
				}
				LogUtils.d("##### @@@ NVR265 aryChannelPTZ["+i+"]="+aryChannelPTZ[i]);
			}
			
			
		}catch(Exception e){
			LogUtils.e("#### Exception:"+e.getMessage(),e);
		}		
		
		return aryChannelPTZ;
	}			
	
	/**
	 * Reads rtspPort from /action/getDeviceInfo. It returns "554" when the response is null or
	 * blank, or when parsing fails before rtspPort is read.
	 */
	public static String getRTSPPort(String strIP, String strPort, String strUsername, String strPassword)
	{
		String strJsonUrl = null;
		String strContent = null;
		
		String strRTSPPort = "554";
		
		try {
			strJsonUrl = "http://"+strIP+":"+strPort+"/action/getDeviceInfo";			

			strContent = NetUtils.exeHttpGet(strJsonUrl, strUsername, strPassword);
			if ( strContent == null || strContent.trim().length()==0){
				LogUtils.e("#### Get NVR Pro DeviceInfo Failed !!!!");
				return "554";
			}			
			
			JSONObject jsonMainObj = new JSONObject(strContent);
			
			strRTSPPort = jsonMainObj.getString("rtspPort");
			
			LogUtils.d("#### NVR Pro rtspPort="+strRTSPPort);																
		}catch (Exception e){
			LogUtils.e("#### Exception:"+e.getMessage(),e);
		}
		
		return strRTSPPort;
	}
	
}
