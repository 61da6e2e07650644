/*
 * Serializable record of one channel's report: channel number, status, protocol type and an
 * abilities value, with plain accessors. The native getOneChannelStatus returns it.
 */
package com.dorlarel.android.vanguard.data;

import java.io.Serializable;

public class DevStatRptData implements Serializable{
	/**
	 * The same fixed value as DevChnInfoData; keep it unchanged so serialized data stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1234567890L;

	/** 通道号 */
	private int channel;
	/** 通道状态 */
	private int status;
	/** 协议类型 */
	private int protocolType;
	/** 通道能力*/
	private int abilities;
	
	public int getChannel() {
		return channel;
	}
	public int getStatus() {
		return status;
	}
	
	public int getProtocolType() {
		return protocolType;
	}
	
	public int getAbilities() {
		return abilities;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}
	public void setAbilities(int abilities) {
		this.abilities = abilities;
	}
	
	
	
}
