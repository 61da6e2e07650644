/*
 * Groups a named vehicle with its XMSXFleetInfo entries. The dvrs list starts empty rather than
 * null, so callers can add to it directly.
 */
package com.dorlarel.android.ap.mobilefocuspluses.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XMSVehicleInfo {
	public String DeviceName;
	public String _id;
	public List<XMSXFleetInfo> dvrs = new ArrayList<XMSXFleetInfo>();
	
	public String toString(){
		// Arrays.deepToString calls each entry's toString, so the nested channels are printed too.
		return getClass().getSimpleName() + "[DeviceName="+ DeviceName +", _id=" + _id + ", \nDVRS="+ Arrays.deepToString(dvrs.toArray()) +"]\n";
	}
}
