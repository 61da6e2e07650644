/*
 * Describes one XFleet unit: its name, network id, id, a connection flag that starts false, and a
 * list of XMSDVRChannelInfo entries that starts empty. XMSVehicleInfo holds these in its dvrs
 * list.
 */
package com.dorlarel.android.ap.mobilefocuspluses.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XMSXFleetInfo {
	public String DeviceName;
	public String NetworkID;
	public String _id;
	public boolean isConnected = false;
	public List<XMSDVRChannelInfo> channels = new ArrayList<XMSDVRChannelInfo>();
	
	/**
	 * The channels are printed on a new line after the unit's own fields, each in its own toString
	 * format.
	 */
	public String toString(){
		return getClass().getSimpleName() + "[DeviceName="+DeviceName+", NetworkID=" + NetworkID + ", _id=" + _id + ", isConnected="+ isConnected +", \nchannels="+ Arrays.deepToString(channels.toArray()) +"]\n";
	}
}
