/*
 * Carries a DVR's name, model, address, port, forwarding settings, login and id; all fields are
 * strings except the PortForward flag.
 */
package com.dorlarel.android.ap.mobilefocuspluses.model;

public class XMSDVRInfo {
	public String DeviceName;
	public String ModelName;
	public String IPAddr;
	public String Port;
	public boolean PortForward;
	public String ForwardPort;
	public String Username;
	public String Password;
	public String Id;
	
	/**
	 * Prints every field, the password included, and ends with a newline.
	 */
	public String toString(){
		return getClass().getSimpleName() + "[DeviceName= "+ DeviceName +", ModelName=" + ModelName + ", IPAddr=" + IPAddr + ", Port=" + Port +", PortForward=" + PortForward + ", ForwardPort=" + ForwardPort + ", Username=" + Username +", Password=" + Password +", Id=" + Id + "]\n";
	}
}
