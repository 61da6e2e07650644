/*
 * Plain holder for per-channel string settings, all starting empty.
 */
package com.dorlarel.android.net;

class ChannelInfo {

    String ChannelID = "";
    String PTZ = "";
    String UserName = "";
    String Password = "";
    String ModelName = "";
    String LocalPort = "";
    String URL = "";

    @Override
    public String toString() {
        // Includes every field, Password too, and ends with three newlines.
        return getClass().getSimpleName() + "[" + "ChannelID=" + ChannelID
                + ", PTZ=" + PTZ + ", UserName=" + UserName + ", Password="
                + Password + ", ModelName=" + ModelName + ", LocalPort="
                + LocalPort + ", URL=" + URL + ", " + "]" + "\n\n\n";
    }
}
