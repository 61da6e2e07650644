/*
 * Controls the camera with PTZ commands over HTTP and with two-way audio through
 * ExN368AudioSender. The constructor builds the PTZ URL and a JSON credentials fragment, then
 * creates the audio sender, which connects straight away. doPTZCmdTask posts one JSON command on a
 * background thread that first waits for the previous command thread to finish.
 */
package com.dorlarel.android.net;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

public class ExN368Client {
    /**
     * These codes go into the JSON "code" field; START and STOP go into "start".
     */
    public static final int ZOOM_IN = 11;
    public static final int ZOOM_OUT = 12;
    public static final int FOCUS_NEAR = 13;
    public static final int FOCUS_FAR = 14;
    public static final int START = 0;
    public static final int STOP = 1;
    public static final String PTZ_CMD_URI = "/goform/frmPTZ";

    private String USER_INFO_FORMAT = "\"ip\": \"%s\",\"username\": \"%s\",\"pwd\": \"%s\"";
    private String PTZ_FORMAT_with_USRINFO_CODE_START_SPEED = "{\"param\": {%s},\"data\": "
            + "{\"type\": 3,\"ch\": 1,\"oper\": {\"code\": %d,\"start\": %d,\"speed\": %d}}}";
    private String mUserName = null;
    private String mPassword = null;
    private String mPTZ_URL = null;
    private String mUserInfo = null;
    private Thread mCommandTread = null;

    private String mServerPort = "80";
    private ExN368AudioSender mExN368AudioSender = null;

    /**
     * A null or empty html_port keeps 80; audio_port is passed on, and the sender turns empty into
     * 554.
     */
    public ExN368Client(String host, String html_port, String audio_port, String username, String password) {

        if (html_port != null && html_port.length() > 0)
            mServerPort = html_port;

        mPTZ_URL = "http://" + host + ":" + mServerPort + PTZ_CMD_URI;
        mUserInfo = String.format(USER_INFO_FORMAT, host, escapeJson(username), escapeJson(password));

        this.mUserName = username;
        this.mPassword = password;

        mExN368AudioSender = new ExN368AudioSender(host, audio_port, mUserName, mPassword);
    }

    /**
     * Backslashes are escaped first so the added quote escapes are not doubled; a"b becomes a\"b.
     * A null result prints as "null" in String.format.
     */
    private static String escapeJson(String s) {
        if (s == null)
            return null;
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public void startTalking(boolean action_open) {
        if (mExN368AudioSender != null) {
            if (action_open)
                mExN368AudioSender.startRecording();
            else
                mExN368AudioSender.stopRecording();
        }
    }

    /**
     * Closes the audio socket and drops the command thread reference without interrupting it.
     */
    public void close() {
        if (mExN368AudioSender != null) {
            mExN368AudioSender.closeStreamSocket();
        }
        mCommandTread = null;
    }

    /**
     * Do PTZ Action.
     * Please refer definition of Ptz Control code.
     * ZoomIn -- go closer
     * ZoomOut -- go away
     * Near -- focus near
     * far -- focus far
     *
     */

    public void doPTZCmdTask(final int iStartOrStop, final int iPTZ_Cmd) {
        try {
            // Captured before interrupting, so the new thread can join it and commands are posted
            // in call order; join interrupts are ignored and the loop retries.
            final Thread previous = mCommandTread;
            if ((mCommandTread != null) && (mCommandTread.isAlive())) {
                try {
                    mCommandTread.interrupt();
                } catch (Exception e) {
                }
                mCommandTread = null;
            }
            mCommandTread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (previous != null && previous.isAlive()) {
                        try {
                            previous.join();
                        } catch (InterruptedException e) {
                        }
                    }
                    String response = null;
                    // Zoom commands use speed 5 and focus commands speed 2.
                    int speed = 5;
                    if(FOCUS_NEAR == iPTZ_Cmd || FOCUS_FAR == iPTZ_Cmd)
                        speed = 2;


                    String strPost = String.format(PTZ_FORMAT_with_USRINFO_CODE_START_SPEED, mUserInfo, iPTZ_Cmd,
                            iStartOrStop, speed);
                    // the post body carries the password, so only the URL is logged
                    LogUtils.d("### mPTZ_URL=" + mPTZ_URL);
                    String user = null;
                    String passwd = null;

                    user = mUserName;
                    passwd = mPassword;

                    // The credentials travel both in the JSON body and as separate arguments to
                    // the HTTP helper.
                    response = NetUtils.exeHttpPTZPost(mPTZ_URL, strPost, user, passwd, null);
                    LogUtils.d("### response=" + response);

                }
            });

            mCommandTread.start();

        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

    }

}// end of class ExN368Client
