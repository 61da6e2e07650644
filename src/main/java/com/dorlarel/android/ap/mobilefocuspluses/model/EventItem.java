/*
 * Carries one received event record as public fields, with a fixed serialVersionUID so serialized
 * copies stay readable while the field layout is unchanged.
 */
package com.dorlarel.android.ap.mobilefocuspluses.model;

import com.dorlarel.android.ap.mobilefocuspluses.ui.EFTimeZone;

import java.io.Serializable;
import java.util.TimeZone;

public class EventItem implements Serializable
{
	private static final long serialVersionUID = -9074392070748126812L;
	
	public long _RowID = 0;
	
	public long _ServerRowID = 0;
	
	public String ServerUUID=null;
	public String ServerName=null;
	
	public String DeviceIP=null;
	public String DeviceName=null;
	public String EID_orChannel=null;

	public int ProtocolType=0;
	
	/**
	 * toString passes this to EFTimeZone.systemTimeSecToString with the default time zone and also
	 * prints the raw number in brackets.
	 */
	public long EventTime=0;
	public String EventType=null;
	
	public boolean isRead = false;
	
	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(this.getClass().getSimpleName());
        sb.append("[");
        sb.append("EventID=");
        sb.append(_RowID);
		sb.append(", ServerUUID=");
		sb.append(ServerUUID);
        // _ServerRowID is printed under the label DeviceID and EID_orChannel under
        // ChannelIDs_EIDs, so log lines use those names.
        sb.append(", DeviceID=");
        sb.append(_ServerRowID);
        sb.append(", DeviceName=");
        sb.append(DeviceName);
        sb.append(", DeviceIP=");
        sb.append(DeviceIP);
        sb.append(", ChannelIDs_EIDs=");
        sb.append(EID_orChannel);
        sb.append(", ProtocolType=");
        sb.append(ProtocolType);
        sb.append(", EventTime=");
        sb.append(EFTimeZone.systemTimeSecToString(EventTime, TimeZone.getDefault()));
        sb.append("(");
        sb.append(EventTime);
        sb.append(")");
        sb.append(", EventType=");
        sb.append(EventType);
        sb.append(", isRead=");
        sb.append(isRead);
        sb.append(", ");
        sb.append("]\n");
		return sb.toString();
	}
}
