/*
 * Carries an IP camera's name, Eid and Id as public strings, with a one-line toString.
 */
package com.dorlarel.android.ap.mobilefocuspluses.model;

public class XMSIPCamInfo {
	public String DeviceName;
	public String Eid;
	public String Id;
	
	public String toString(){
		return getClass().getSimpleName() +"[DeviceName="+ DeviceName +", Eid="+ Eid +", Id="+ Id + "]\n";
	}
}
