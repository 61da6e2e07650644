/*
 * Serializable holder for the state of one device channel: device type, channel name, channel,
 * recording, detection, I/O, video-loss and disk states, schedule flags, channel number, protocol
 * type and an abilities value. Getters and setters only read and write fields, and no method here
 * interprets any value.
 */
package com.dorlarel.android.vanguard.data;

import java.io.Serializable;

/**
 * 设备通道信息
 *
 */
public class DevChnInfoData implements Serializable{
	
	/**
	 * Fixed, so data serialized from this class stays readable while its fields remain compatible.
	 * DevStatRptData uses the same value.
	 */
	private static final long serialVersionUID = 1234567890L;
	/** 设备类型 */
	private long devType;
	/** 当前通道名称 */
	private byte[] curChnName;
	/** 通道状态 */
	private int  curChnState;
	/** 录像状态 */
	private int recState;
	/** 当前录像类型 */
	private int curRecType;
	/** 移动侦测状态 */
	private int mDState;
	/** I/O状态 */
	private int iOState;
	/** 视频丢失状态 */
	private int vLossState;
	/** 硬盘状态 */
	private int hddState;
	/** 动检录像标志 */
	private int mDSchedule;
	/** 报警录像标志 */
	private int alarmSchedule;
	/**当前通道号*/
	private int channelNum;
	/**当前协议类型*/
	private int protocolType;
	/**当前通道能力*/
	private int abilities;
	
	
	/**
	 * The only long field; all other numeric fields are int.
	 */
	public long getDevType() {
		return devType;
	}
	/**
	 * Returns the stored byte array itself, not a copy or a String, so its character encoding is
	 * left to the caller and changes to the array show up here.
	 */
	public byte[] getCurChnName() {
		return curChnName;
	}
	public int getCurChnState() {
		return curChnState;
	}
	public int getRecState() {
		return recState;
	}
	public int getCurRecType() {
		return curRecType;
	}
	public int getmDState() {
		return mDState;
	}
	public int getiOState() {
		return iOState;
	}
	public int getvLossState() {
		return vLossState;
	}
	public int getHddState() {
		return hddState;
	}
	public int getmDSchedule() {
		return mDSchedule;
	}
	public int getAlarmSchedule() {
		return alarmSchedule;
	}
	
	
	public int getChannelNum() {
		return channelNum;
	}
	public int getProtocolType() {
		return protocolType;
	}
	/**
	 * Returned as a plain int; this class defines no meaning for its bits.
	 */
	public int getAbilities() {
		return abilities;
	}
	public void setDevType(long devType) {
		this.devType = devType;
	}
	/**
	 * Stores the caller's array itself, so later changes made through that array are visible
	 * through getCurChnName.
	 */
	public void setCurChnName(byte[] curChnName) {
		this.curChnName = curChnName;
	}
	public void setCurChnState(int curChnState) {
		this.curChnState = curChnState;
	}
	public void setRecState(int recState) {
		this.recState = recState;
	}
	public void setCurRecType(int curRecType) {
		this.curRecType = curRecType;
	}
	public void setmDState(int mDState) {
		this.mDState = mDState;
	}
	public void setiOState(int iOState) {
		this.iOState = iOState;
	}
	public void setvLossState(int vLossState) {
		this.vLossState = vLossState;
	}
	public void setHddState(int hddState) {
		this.hddState = hddState;
	}
	public void setmDSchedule(int mDSchedule) {
		this.mDSchedule = mDSchedule;
	}
	public void setAlarmSchedule(int alarmSchedule) {
		this.alarmSchedule = alarmSchedule;
	}
	public void setChannelNum(int channelNum) {
		this.channelNum = channelNum;
	}
	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}
	public void setAbilities(int abilities) {
		this.abilities = abilities;
	}
	
}
