/*
 * One entry in the SCDevice registry: a dvrId, the key string it was registered under, and the
 * channel views attached to it. getDvrId creates entries and the lookups search by getIp or
 * getDvrId.
 */
package com.dorlarel.android.vanguard.data;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {
    //逻辑ID
    private int decordId;
    /**
     * Holds the IP address, or the UID when loginDevice was given a non-empty one.
     */
    private String ip;
    //所属此设备的通道信息
    private List<PlayVideoData> playVideoDataList = new ArrayList<PlayVideoData>();

    public DeviceInfo(int id, String ip){
        decordId = id;
        this.ip = ip;
    }

    public int getDvrId() {
        return decordId;
    }

    public void setDvrId(int dvrId) {
        this.decordId = dvrId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Returns the live list, which SCDevice edits directly to add or remove channel views.
     */
    public List<PlayVideoData> getPlayVideoDataList() {
        return playVideoDataList;
    }

    public void setPlayVideoDataList(List<PlayVideoData> playVideoDataList) {
        this.playVideoDataList = playVideoDataList;
    }
}
