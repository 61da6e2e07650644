/*
 * Holds one DVR channel as public fields, with isLive starting false; XMSXFleetInfo keeps a list
 * of these.
 */
package com.dorlarel.android.ap.mobilefocuspluses.model;

public class XMSDVRChannelInfo {
	public String DeviceName;
	public String Path;
	public String Channel;
	public String Eid;
	public String _id;
	public boolean isLive = false;
	
	/**
	 * The trailing newline puts each channel's text on its own line when a list of them is
	 * printed.
	 */
	public String toString(){
		return getClass().getSimpleName() +"[DeviceName="+ DeviceName +", Path=" + Path + ", Channel="+ Channel +", Eid="+ Eid +", _id="+ _id +", isLive="+ isLive +"]\n";
	}
	
}
