/*
 * Serializable holder pairing a size value with a DevChnInfoData. Writing it with Java
 * serialization needs chnInfo to be Serializable too whenever it is non-null.
 */
package com.dorlarel.android.vanguard.data;

import java.io.Serializable;

public class RemoteChnStatusRptData implements Serializable {

	private static final long serialVersionUID = 1234567890L;

	private int structSize;

	private DevChnInfoData chnInfo;

	public int getStructSize() {
		return structSize;
	}

	public DevChnInfoData getChnInfo() {
		return chnInfo;
	}

	public void setStructSize(int structSize) {
		this.structSize = structSize;
	}

	public void setChnInfo(DevChnInfoData chnInfo) {
		this.chnInfo = chnInfo;
	}

}
