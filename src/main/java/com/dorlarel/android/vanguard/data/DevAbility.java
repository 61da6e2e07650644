/*
 * Holds device-level capability flags, each false by default, together with a list of
 * ChannelAbility objects for the device's channels. It is a plain holder: getters and setters read
 * and write fields, with nothing derived or checked. Its flags have the same names and defaults as
 * those in ChannelAbility, so the same meaning can be recorded for the whole device and for each
 * channel.
 */
package com.dorlarel.android.vanguard.data;

import java.util.ArrayList;
import java.util.List;

public class DevAbility {
    private boolean isMainStreamAbility = false;
    private boolean isSubStreamAbility = false;
    //JPEG抓拍
    private boolean isSnapStreamAbility = false;
    //OSD信息
    private boolean isOSDAbility = false;
    //摄像头的参数
    private boolean isColorAbility = false;
    /**
     * No comment says what this flag covers; only its getter and setter touch it.
     */
    private boolean isTimeAbility = false;
    //抠图
    private boolean isCoverAbility = false;
    //移动侦测设定设置
    private boolean isMotionSetAbility = false;
    //动检报警区域设置
    private boolean isMotionAreaAbility = false;
    //I/O口
    private boolean isIOAbility = false;
    // 云台
    private boolean isPTZAbility = false;
    //私有图片处理能力
    private boolean isImageAbility = false;
    //兼听 扩展的Onvif功能
    private boolean isTIIPCAbility = false;
    //是否在线
    private boolean isStatus = false;

    /**
     * Each getter returns its field as last set, or false if no setter has run.
     */
    public boolean isMainStreamAbility() {
        return isMainStreamAbility;
    }

    public boolean isSubStreamAbility() {
        return isSubStreamAbility;
    }

    public boolean isSnapStreamAbility() {
        return isSnapStreamAbility;
    }

    public boolean isOSDAbility() {
        return isOSDAbility;
    }

    public boolean isColorAbility() {
        return isColorAbility;
    }

    public boolean isTimeAbility() {
        return isTimeAbility;
    }

    public boolean isCoverAbility() {
        return isCoverAbility;
    }

    public boolean isMotionSetAbility() {
        return isMotionSetAbility;
    }

    public boolean isMotionAreaAbility() {
        return isMotionAreaAbility;
    }

    public boolean isIOAbility() {
        return isIOAbility;
    }

    public boolean isPTZAbility() {
        return isPTZAbility;
    }

    public boolean isImageAbility() {
        return isImageAbility;
    }

    public boolean isTIIPCAbility() {
        return isTIIPCAbility;
    }



    ///////////////////////////////////////////////////////////////////////////////
    public void setMainStreamAbility(boolean isMainStreamAbility) {
        this.isMainStreamAbility = isMainStreamAbility;
    }

    public void setSubStreamAbility(boolean isSubStreamAbility) {
        this.isSubStreamAbility = isSubStreamAbility;
    }

    public void setSnapStreamAbility(boolean isSnapStreamAbility) {
        this.isSnapStreamAbility = isSnapStreamAbility;
    }

    public void setOSDAbility(boolean isOSDAbility) {
        this.isOSDAbility = isOSDAbility;
    }

    public void setColorAbility(boolean isColorAbility) {
        this.isColorAbility = isColorAbility;
    }

    public void setTimeAbility(boolean isTimeAbility) {
        this.isTimeAbility = isTimeAbility;
    }

    public void setCoverAbility(boolean isCoverAbility) {
        this.isCoverAbility = isCoverAbility;
    }

    public void setMotionSetAbility(boolean isMotionSetAbility) {
        this.isMotionSetAbility = isMotionSetAbility;
    }

    public void setMotionAreaAbility(boolean isMotionAreaAbility) {
        this.isMotionAreaAbility = isMotionAreaAbility;
    }

    public void setIOAbility(boolean isIOAbility) {
        this.isIOAbility = isIOAbility;
    }

    public void setPTZAbility(boolean isPTZAbility) {
        this.isPTZAbility = isPTZAbility;
    }

    public void setImageAbility(boolean isImageAbility) {
        this.isImageAbility = isImageAbility;
    }

    public void setTIIPCAbility(boolean isTIIPCAbility) {
        this.isTIIPCAbility = isTIIPCAbility;
    }

    /**
     * Returns the stored list itself, so adding or removing items through the returned list
     * changes this object.
     */
    public List<ChannelAbility> getChnAbilityList() {
        return chnAbilityList;
    }

    /**
     * Replaces the reference without copying or checking it, so a null argument makes
     * getChnAbilityList return null.
     */
    public void setChnAbilityList(List<ChannelAbility> chnAbilityList) {
        this.chnAbilityList = chnAbilityList;
    }

    /**
     * Declared after its accessors, but field initializers run before any method call, so a new
     * object always starts with an empty list.
     */
    private List<ChannelAbility> chnAbilityList = new ArrayList<ChannelAbility>();

    public boolean isStatus() {
        return isStatus;
    }

    /**
     * Unlike ChannelAbility, the parameter is named status, so the plain assignment needs no this
     * qualifier.
     */
    public void setStatus(boolean status) {
        isStatus = status;
    }

}
