/*
 * Bundles two byte arrays and twenty-two numeric settings into a serializable bean. Each is
 * reached through a plain getter and setter that stores or returns the value with no checks or
 * conversion. toString joins most of them into one space-separated line of name=value pairs,
 * decoding the byte arrays as text.
 */
package com.dorlarel.android.vanguard.data;

import java.io.Serializable;

public class LoginRsp implements Serializable {

	/**
	 * Java serialization checks this value, so changing it makes instances written under the old
	 * value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1234567890L;

	/**
	 * Stored as an int rather than a boolean, so getIsAdmin returns the raw number unchanged.
	 */
	private int isAdmin;

	/**
	 * Stored as given; nothing checks it against zero, a negative value or any limit.
	 */
	private int channelNum;

	private int uiType;

	/**
	 * The only long field; comparing it with an int constant widens the int first.
	 */
	private long devType;

	private int bitrateMode;

	private int vbrFlag;

	private int videoFormat;

	private int maxTotalFPS;

	private int totalFPS;

	private int totalFrameRes;

	private int videoActivateSwitch;

	private int resolutionMode;

	private int frameAutoFlag;

	private int pushType;
	
	private int c32PasswordFlag;

	private int newAapterQTParamFlag;

	private int subStreamRestrict;

	private int subStreamMin;

	private int subStreamMax;

	private int maxChFps;

	private int audioNum;

	private int totalFPS960;

	/**
	 * Both arrays are kept by reference: the setters store the caller's array without copying and
	 * the getters return that same array. A change made through either side therefore shows here.
	 */
	private byte[] macAddr;

	private byte[] p2pId;

	public byte[] getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(byte[] macAddr) {
		this.macAddr = macAddr;
	}

	public byte[] getP2pId() {
		return p2pId;
	}

	public void setP2pId(byte[] p2pId) {
		this.p2pId = p2pId;
	}

	public int getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(int isAdmin) {
		this.isAdmin = isAdmin;
	}

	public int getChannelNum() {
		return channelNum;
	}

	public void setChannelNum(int channelNum) {
		this.channelNum = channelNum;
	}

	public int getUiType() {
		return uiType;
	}

	public void setUiType(int uiType) {
		this.uiType = uiType;
	}

	public int getPushType() {
		return pushType;
	}

	public void setPushType(int pushType) {
		this.pushType = pushType;
	}

	public long getDevType() {
		return devType;
	}

	public void setDevType(long devType) {
		this.devType = devType;
	}

	public int getResolutionMode() {
		return resolutionMode;
	}

	public void setResolutionMode(int resolutionMode) {
		this.resolutionMode = resolutionMode;
	}

	public int getMaxTotalFPS() {
		return maxTotalFPS;
	}

	public void setMaxTotalFPS(int maxTotalFPS) {
		this.maxTotalFPS = maxTotalFPS;
	}

	public int getVbrFlag() {
		return vbrFlag;
	}

	public void setVbrFlag(int vbrFlag) {
		this.vbrFlag = vbrFlag;
	}

	public int getVideoFormat() {
		return videoFormat;
	}

	public void setVideoFormat(int videoFormat) {
		this.videoFormat = videoFormat;
	}

	public int getSubStreamRestrict() {
		return subStreamRestrict;
	}

	public void setSubStreamRestrict(int subStreamRestrict) {
		this.subStreamRestrict = subStreamRestrict;
	}

	public int getTotalFPS() {
		return totalFPS;
	}

	public void setTotalFPS(int totalFPS) {
		this.totalFPS = totalFPS;
	}

	public int getMaxChFps() {
		return maxChFps;
	}

	public void setMaxChFps(int maxChFps) {
		this.maxChFps = maxChFps;
	}

	public int getAudioNum() {
		return audioNum;
	}

	public void setAudioNum(int audioNum) {
		this.audioNum = audioNum;
	}

	public int getBitrateMode() {
		return bitrateMode;
	}

	public void setBitrateMode(int bitrateMode) {
		this.bitrateMode = bitrateMode;
	}

	public int getTotalFPS960() {
		return totalFPS960;
	}

	public void setTotalFPS960(int totalFPS960) {
		this.totalFPS960 = totalFPS960;
	}

	public int getVideoActivateSwitch() {
		return videoActivateSwitch;
	}

	public void setVideoActivateSwitch(int videoActivateSwitch) {
		this.videoActivateSwitch = videoActivateSwitch;
	}

	public int getTotalFrameRes() {
		return totalFrameRes;
	}

	public void setTotalFrameRes(int totalFrameRes) {
		this.totalFrameRes = totalFrameRes;
	}

	public int getFrameAutoFlag() {
		return frameAutoFlag;
	}

	public void setFrameAutoFlag(int frameAutoFlag) {
		this.frameAutoFlag = frameAutoFlag;
	}

	public int getSubStreamMin() {
		return subStreamMin;
	}

	public void setSubStreamMin(int subStreamMin) {
		this.subStreamMin = subStreamMin;
	}

	public int getSubStreamMax() {
		return subStreamMax;
	}

	public void setSubStreamMax(int subStreamMax) {
		this.subStreamMax = subStreamMax;
	}

	@Override
	public String toString() {
		// macAddr and p2pId must be set before this runs, because both start null and new
		// String(byte[]) throws NullPointerException on null.
		StringBuffer buffer = new StringBuffer();
		// The bytes are decoded with the platform default charset, and sequences that are invalid
		// in it come out as replacement characters.
		buffer.append("macAddr=" + new String(macAddr));
		buffer.append(" p2pId=" + new String(p2pId));
		// c32PasswordFlag, newAapterQTParamFlag, subStreamMin and subStreamMax are never appended,
		// so they don't show in this text.
		buffer.append(" isAdmin=" + isAdmin);
		buffer.append(" channelNum=" + channelNum);
		buffer.append(" uiType=" + uiType);
		buffer.append(" devType=" + devType);
		buffer.append(" pushType=" + pushType);
		buffer.append(" resolutionMode=" + resolutionMode);
		buffer.append(" vbrFlag=" + vbrFlag);
		buffer.append(" videoFormat=" + videoFormat);
		buffer.append(" subStreamRestrict=" + subStreamRestrict);
		buffer.append(" totalFPS=" + totalFPS);
		buffer.append(" maxChFps=" + maxChFps);
		buffer.append(" audioNum=" + audioNum);
		buffer.append(" bitrateMode=" + bitrateMode);
		buffer.append(" totalFPS960=" + totalFPS960);
		buffer.append(" maxTotalFPS=" + maxTotalFPS);
		buffer.append(" videoActivateSwitch=" + videoActivateSwitch);
		buffer.append(" totalFrameRes=" + totalFrameRes);
		buffer.append(" frameAutoFlag=" + frameAutoFlag);

		return buffer.toString();
	}

	/**
	 * These accessors give the bean properties c32PasswordFlag and newAapterQTParamFlag, so any
	 * name-based mapping has to use that exact spelling.
	 */
	public int getC32PasswordFlag() {
		return c32PasswordFlag;
	}

	public void setC32PasswordFlag(int c32PasswordFlag) {
		this.c32PasswordFlag = c32PasswordFlag;
	}

	public int getNewAapterQTParamFlag() {
		return newAapterQTParamFlag;
	}

	public void setNewAapterQTParamFlag(int newAapterQTParamFlag) {
		this.newAapterQTParamFlag = newAapterQTParamFlag;
	}	

}
