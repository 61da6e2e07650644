/*
 * Drives the channel-selection panel of the multi-screen live view. It looks up 96 channel toggle
 * buttons plus previous, next and page buttons in the MultiView layout and wires click listeners
 * to them. It keeps their checked, enabled and visible states in step with the device's channel
 * tables and the play screens held by MultiView's channel manager. Channel and previous/next
 * clicks change the channel of whichever play screen is active, then re-mark the buttons through
 * toggleButton. For XMS-model DVRs the channel buttons and paging are hidden, and previous/next
 * walk a per-screen drawer position over the device's IP camera or RTSP list; other devices page
 * the buttons sixteen at a time.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.NVR265Client;

public class ChannelPanel {
    private static final Class<ChannelPanel> TAG = ChannelPanel.class;
    private final static int VISIBLE = android.view.View.VISIBLE;
    private final static int INVISIBLE = android.view.View.INVISIBLE;
    /**
     * Size of chBtn and the bound of every per-channel loop; channelMap and the other channel
     * tables are indexed with the same 0-based index, so button index i stands for channel i.
     */
    public static final int MAX_CHANNEL = 96;

    private LinearLayout channelPanelScreen;
    /**
     * Filled in findChannelPanelViewbyId so that index 0 holds btn_ch1 and index 95 holds
     * btn_ch96; every other method assumes all 96 entries are set.
     */
    ToggleButton chBtn[] = null;
    private Button chPreviousPage = null;
    private Button chNextPage = null;
    private Button chPrevious = null;
    private Button chNext = null;
    private ToggleButton chSequence = null;
    private MultiView mMultiView = null;
    /**
     * Set by show and cleared by hide, so callers can ask through isActive whether the panel is on
     * screen.
     */
    private boolean isActive = false;
    /**
     * Paging position for non-XMS devices, 1-based: the button at index firstVisibleButton-1 is
     * the first one shown. For example, 1 means indices 0..15 are visible and 17 means indices
     * 16..31.
     */
    int firstVisibleButton = 1;

    /**
     * The order matters: views must be looked up before the steps that enable, wire, check and
     * show or hide them. The calls read deviceInfo and m_ChannelManager from MultiView, so these
     * must already be set when the panel is built.
     */
    public ChannelPanel(MultiView multiView) {
        channelPanelScreen = null;
        mMultiView = multiView;
        findChannelPanelViewbyId();
        setViewItems();
        setListner();
        toggleBtnActiveScreen();
        checkIfXMS();

    }

    /**
     * Runs last in the constructor, after the other steps. For an XMS-model DVR it hides the page
     * buttons and all 96 channel buttons, leaving only previous/next for moving through the drawer
     * list. For any other device it makes all of them visible.
     */
    private void checkIfXMS() {
        LogUtils.d(TAG, "checkIfXMS mMultiView.deviceInfo.isDVR() = "+mMultiView.deviceInfo.isDVR()+" mMultiView.deviceInfo.mModel_ID1 = "+mMultiView.deviceInfo.mModel_ID1);
        if(mMultiView.deviceInfo.isDVR() && DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)){
            LogUtils.d(TAG, "checkIfXMS XMS");
            chPreviousPage.setVisibility(Button.INVISIBLE);
            chNextPage.setVisibility(Button.INVISIBLE);
            for(int i=0;i<MAX_CHANNEL;i++){
                chBtn[i].setVisibility(ToggleButton.INVISIBLE);
            }
        }else{
            chPreviousPage.setVisibility(Button.VISIBLE);
            chNextPage.setVisibility(Button.VISIBLE);
            for(int i=0;i<MAX_CHANNEL;i++){
                chBtn[i].setVisibility(ToggleButton.VISIBLE);
            }
        }
    }

    /**
     * Resolves every panel view from the MultiView layout; the button for btn_chN goes into
     * chBtn[N-1].
     */
    private void findChannelPanelViewbyId() {

        channelPanelScreen = (LinearLayout) mMultiView.findViewById(R.id.channel_panel);

        chPrevious = (Button) mMultiView.findViewById(R.id.btn_previous);
        chNext = (Button) mMultiView.findViewById(R.id.btn_next);
        chSequence = (ToggleButton) mMultiView.findViewById(R.id.btn_sequence);
        // The sequence button is hidden here, although setListner still attaches the auto-change
        // listener to it.
        chSequence.setVisibility(INVISIBLE);
        chPreviousPage = (Button) mMultiView.findViewById(R.id.btn_prepage);
        chNextPage = (Button) mMultiView.findViewById(R.id.btn_nextpage);

        // A new array is allocated on each call, so any references held to an earlier array stop
        // matching the buttons in use.
        chBtn = new ToggleButton[MAX_CHANNEL];
        chBtn[0] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch1);
        chBtn[1] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch2);
        chBtn[2] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch3);
        chBtn[3] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch4);
        chBtn[4] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch5);
        chBtn[5] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch6);
        chBtn[6] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch7);
        chBtn[7] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch8);
        chBtn[8] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch9);
        chBtn[9] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch10);
        chBtn[10] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch11);
        chBtn[11] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch12);
        chBtn[12] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch13);
        chBtn[13] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch14);
        chBtn[14] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch15);
        chBtn[15] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch16);
        chBtn[16] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch17);
        chBtn[17] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch18);
        chBtn[18] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch19);
        chBtn[19] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch20);
        chBtn[20] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch21);
        chBtn[21] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch22);
        chBtn[22] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch23);
        chBtn[23] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch24);
        chBtn[24] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch25);
        chBtn[25] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch26);
        chBtn[26] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch27);
        chBtn[27] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch28);
        chBtn[28] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch29);
        chBtn[29] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch30);
        chBtn[30] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch31);
        chBtn[31] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch32);

        chBtn[32] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch33);
        chBtn[33] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch34);
        chBtn[34] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch35);
        chBtn[35] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch36);
        chBtn[36] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch37);
        chBtn[37] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch38);
        chBtn[38] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch39);
        chBtn[39] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch40);
        chBtn[40] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch41);
        chBtn[41] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch42);
        chBtn[42] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch43);
        chBtn[43] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch44);
        chBtn[44] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch45);
        chBtn[45] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch46);
        chBtn[46] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch47);
        chBtn[47] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch48);
        chBtn[48] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch49);
        chBtn[49] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch50);
        chBtn[50] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch51);
        chBtn[51] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch52);
        chBtn[52] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch53);
        chBtn[53] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch54);
        chBtn[54] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch55);
        chBtn[55] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch56);
        chBtn[56] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch57);
        chBtn[57] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch58);
        chBtn[58] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch59);
        chBtn[59] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch60);
        chBtn[60] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch61);
        chBtn[61] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch62);
        chBtn[62] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch63);
        chBtn[63] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch64);

        chBtn[64] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch65);
        chBtn[65] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch66);
        chBtn[66] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch67);
        chBtn[67] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch68);
        chBtn[68] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch69);
        chBtn[69] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch70);
        chBtn[70] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch71);
        chBtn[71] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch72);
        chBtn[72] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch73);
        chBtn[73] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch74);
        chBtn[74] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch75);
        chBtn[75] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch76);
        chBtn[76] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch77);
        chBtn[77] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch78);
        chBtn[78] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch79);
        chBtn[79] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch80);
        chBtn[80] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch81);
        chBtn[81] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch82);
        chBtn[82] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch83);
        chBtn[83] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch84);
        chBtn[84] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch85);
        chBtn[85] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch86);
        chBtn[86] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch87);
        chBtn[87] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch88);
        chBtn[88] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch89);
        chBtn[89] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch90);
        chBtn[90] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch91);
        chBtn[91] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch92);
        chBtn[92] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch93);
        chBtn[93] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch94);
        chBtn[94] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch95);
        chBtn[95] = (ToggleButton) mMultiView.findViewById(R.id.btn_ch96);
    }

    /**
     * Enables a button only when channelMap holds exactly 1 for its channel; any other value
     * disables it.
     */
    private void setViewItems() {
        for (int i = 0; i < MAX_CHANNEL; i++) {
            if (mMultiView.deviceInfo.channelMap[i] == 1) {
                chBtn[i].setEnabled(true);
            } else {
                chBtn[i].setEnabled(false);
            }
        }
    }

    /**
     * The same changeChannel listener serves previous, next and all 96 channel buttons and tells
     * them apart by view id. Both page buttons share changeChannelList.
     */
    private void setListner() {
        chPrevious.setOnClickListener(changeChannel);
        chNext.setOnClickListener(changeChannel);
        chSequence.setOnClickListener(autoChangeChannel);
        chPreviousPage.setOnClickListener(changeChannelList);
        chNextPage.setOnClickListener(changeChannelList);
        for (int i = 0; i < MAX_CHANNEL; i++) {
            chBtn[i].setOnClickListener(changeChannel);
        }
    }

    /**
     * Marks the button for the active play screen. For an XMS-model DVR the button index is that
     * screen's drawer position; for any other device it is the screen's current channel.
     */
    public void toggleBtnActiveScreen() {
        LogUtils.d(TAG, "toggleBtnActiveScreen");

        PlayScreen activePlayScreen = mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen];

        // The screen is chosen by m_iActiveScreen, so the active screen must already be set in the
        // channel manager before this is called.
        if(DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1) && mMultiView.deviceInfo.isDVR()){
            toggleButton(mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen]);
        }else{
            toggleButton(activePlayScreen.m_curChannel);
        }
    }

    /**
     * Checks only the button at index channel and unchecks all others. A channel outside 0..95
     * leaves every button unchecked.
     */
    public void toggleButton(int channel) {
        LogUtils.d("### toggleButton");
        for (int i = 0; i < MAX_CHANNEL; i++) {
            if (i == channel) {
                chBtn[i].setEnabled(true);
                chBtn[i].setChecked(true);
            } else {
                chBtn[i].setChecked(false);
            }
        }

        // This pass overrides the setEnabled(true) in the first loop, so after it the target
        // button's enabled state follows channelMap like any other button.
        for (int i = 0; i < MAX_CHANNEL; i++) {
            if (mMultiView.deviceInfo.channelMap[i] == 1) {
                chBtn[i].setEnabled(true);
            } else {
                chBtn[i].setEnabled(false);
            }
        }
        // Except on the ECOR264_16X1 model, the buttons for the channels shown on play screens
        // 0..3 are then enabled, even if channelMap marks them off. Each screen's m_curChannel is
        // used directly as an index into chBtn.
        if (!DVRModelList.isECOR264_16X1(mMultiView.deviceInfo.mModel_ID1)) {
            for (int i = 0; i < 4; i++) {
                chBtn[mMultiView.m_ChannelManager.playScreen[i].m_curChannel].setEnabled(true);
            }
        }
    }

    public void hide() {
        isActive = false;
        channelPanelScreen.setVisibility(INVISIBLE);
    }

    /**
     * Sets isActive before changing visibility.
     */
    public void show() {
        isActive = true;
        channelPanelScreen.setVisibility(VISIBLE);

        // For an XMS-model DVR, button visibility is left as checkIfXMS set it, so channel and
        // page buttons stay hidden.
        if(mMultiView.deviceInfo.isDVR() && DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)){

        }else{
            // For other devices, showing the panel shows the first 16 buttons and hides the rest.
            // firstVisibleButton is reset to the first page to match.
            firstVisibleButton = 1;
            for (int i = 0; i < 16; i++) {
                chBtn[i].setVisibility(VISIBLE);
            }
            for (int i = 16; i < MAX_CHANNEL; i++) {
                chBtn[i].setVisibility(INVISIBLE);
            }
        }
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Reapplies the channelMap enable rule of setViewItems. Checked states and visibility are left
     * as they are.
     */
    public void changeViewMode() {
        for (int i = 0; i < MAX_CHANNEL; i++) {
            if (mMultiView.deviceInfo.channelMap[i] == 1) {
                chBtn[i].setEnabled(true);
            } else {
                chBtn[i].setEnabled(false);
            }
        }
    }

    /**
     * Handles the page buttons. For XMS models it only moves MultiView's changeChannelPage within
     * 0..5. For other devices it moves firstVisibleButton by 16 with wraparound and shows that
     * block of 16 buttons.
     */
    public View.OnClickListener changeChannelList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int v_id = v.getId();

            switch (v_id) {
            case R.id.btn_prepage:

                // This branch tests only the model ID and does not check isDVR. At page 0 the
                // counter stays at 0.
                if(DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)){
                    if (mMultiView.changeChannelPage != 0) {
                        mMultiView.changeChannelPage--;
                    }
                }else{
                    int maxButtons = 32;
                    if(mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))){
                        // Rounds the client's channel count up to a multiple of 16. For example, a
                        // count of 36 gives (2 + 1) * 16 = 48, while a count of 32 gives exactly
                        // 32.
                        maxButtons = (NVR265Client.MAX_CHANNEL_NUMBERS/16+( NVR265Client.MAX_CHANNEL_NUMBERS%16>0 ? 1 : 0 )) * 16;
                    }

                    // Adding maxButtons before the modulo keeps the result non-negative. With
                    // maxButtons 32, starting from 1 gives ((1-16)+32)%32 = 17, and from 17 gives
                    // 33%32 = 1, so two pages alternate.
                    firstVisibleButton = (((firstVisibleButton-16)+maxButtons)%maxButtons);
                    for(int i = 0; i<firstVisibleButton; i++){
                        chBtn[i].setVisibility(INVISIBLE);
                    }

                    // The first loop hides indices 0..firstVisibleButton-1, and this loop shows
                    // firstVisibleButton-1 through firstVisibleButton+14. Index
                    // firstVisibleButton-1 is hidden and then shown again, so the visible block
                    // starts there. From 17, indices 16..31 end up visible.
                    for(int i = firstVisibleButton-1; i< firstVisibleButton+15; i++){
                        chBtn[i].setVisibility(VISIBLE);
                    }

                    for(int i = firstVisibleButton+15;i<maxButtons; i++){
                        chBtn[i].setVisibility(INVISIBLE);
                    }
                }

                break;

            case R.id.btn_nextpage:

                if(DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)){
                    // The XMS page counter stops at 5 and is not wrapped.
                    if (mMultiView.changeChannelPage != 5) {
                        mMultiView.changeChannelPage++;
                    }
                }else{
                    int maxButtons = 32;
                    if(mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))){
                        maxButtons = (NVR265Client.MAX_CHANNEL_NUMBERS/16+( NVR265Client.MAX_CHANNEL_NUMBERS%16>0 ? 1 : 0 )) * 16;
                    }
                    // Forward paging wraps with a plain modulo. With maxButtons 32, 1 becomes 17
                    // and 17 becomes 33%32 = 1, returning to the first page; the three loops then
                    // show the matching block of 16 as in the previous-page case.
                    firstVisibleButton = (firstVisibleButton+16)%maxButtons;
                    for(int i = 0; i<firstVisibleButton; i++){
                        chBtn[i].setVisibility(INVISIBLE);
                    }

                    for(int i = firstVisibleButton-1; i< firstVisibleButton+15; i++){
                        chBtn[i].setVisibility(VISIBLE);
                    }

                    for(int i = firstVisibleButton+15;i<maxButtons; i++){
                        chBtn[i].setVisibility(INVISIBLE);
                    }

                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Hands the sequence button's click straight to MultiView.autoChangeChannel; the panel keeps
     * no state for it.
     */
    public View.OnClickListener autoChangeChannel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMultiView.autoChangeChannel();
        }
    };

    /**
     * The active play screen is looked up again on every click, so a change of active screen
     * between clicks is picked up. The field only keeps the last lookup.
     */
    public View.OnClickListener changeChannel = new View.OnClickListener() {
        PlayScreen activePlayScreen = null;

        @Override
        public void onClick(View vv) {
            int activeScreen = mMultiView.m_ChannelManager.m_iActiveScreen;
            activePlayScreen = mMultiView.m_ChannelManager.playScreen[activeScreen];

            int v_id = vv.getId();

            switch (v_id) {
            case R.id.btn_previous:
                if(mMultiView.deviceInfo.isDVR() && DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)){
                    // For XMS, previous moves a drawer position stored per screen. Group 0 walks
                    // xmsIPCamList and group 1 walks xmsRTSPList.
                    if(mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen]==0){
                        if(mMultiView.m_xmsDrawerGroup[mMultiView.m_ChannelManager.m_iActiveScreen]==0){
                            // Wraps from position 0 to the last entry only when the list has more
                            // than one entry. With 3 entries, 0 becomes 2; with 1 entry, or with
                            // any other group value, the position stays at 0.
                            if(mMultiView.deviceInfo.xmsIPCamList.size()>1){
                                mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen] = mMultiView.deviceInfo.xmsIPCamList.size()-1;
                            }
                        }else
                        if(mMultiView.m_xmsDrawerGroup[mMultiView.m_ChannelManager.m_iActiveScreen]==1){
                            if(mMultiView.deviceInfo.xmsRTSPList.size()>1){
                                mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen] = mMultiView.deviceInfo.xmsRTSPList.size()-1;
                            }
                        }
                    }else{
                        // Any position above 0 is decremented regardless of the group or list
                        // size.
                        mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen]--;
                    }
                    // Playback controls are switched off before the channel change, on both the
                    // previous and next XMS paths.
                    mMultiView.m_ChannelManager.disablePlaybackCtrlToStartLiveView();
                    activePlayScreen.changeChannel(mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen]);

                }else{
                    LogUtils.d("#### activePlayScreen.m_curChannel="+activePlayScreen.m_curChannel+", channelPrev["+activePlayScreen.m_curChannel+"]="+mMultiView.deviceInfo.channelPrev[activePlayScreen.m_curChannel]);
                    // Non-XMS previous follows the channelPrev table indexed by the current
                    // channel, so the order and skipping of channels are decided by that table,
                    // not by arithmetic here.
                    activePlayScreen.changeChannel(mMultiView.deviceInfo.channelPrev[activePlayScreen.m_curChannel]);
                    // Reads m_curChannel again after changeChannel, so the buttons are re-marked
                    // for the channel just chosen.
                    toggleButton(activePlayScreen.m_curChannel);
                }

                break;
            case R.id.btn_next:

                if (DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1) && mMultiView.deviceInfo.isDVR()) {
                    if(mMultiView.m_xmsDrawerGroup[mMultiView.m_ChannelManager.m_iActiveScreen]==0){
                        // Wraps to 0 once the position reaches the last index. With 3 IP cameras,
                        // 2 becomes 0; with one entry the position stays 0.
                        if(mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen]>=mMultiView.deviceInfo.xmsIPCamList.size()-1){
                            mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen] = 0;
                        }else{
                            mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen]++;
                        }
                    }else
                    if(mMultiView.m_xmsDrawerGroup[mMultiView.m_ChannelManager.m_iActiveScreen]==1){
                        if(mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen]>=mMultiView.deviceInfo.xmsRTSPList.size()-1){
                            mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen] = 0;
                        }else{
                            mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen]++;
                        }
                    }
                    mMultiView.m_ChannelManager.disablePlaybackCtrlToStartLiveView();
                    activePlayScreen.changeChannel(mMultiView.m_xmsDrawerPosition[mMultiView.m_ChannelManager.m_iActiveScreen]);

                }else{
                    LogUtils.d("#### activePlayScreen.m_curChannel="+activePlayScreen.m_curChannel+", channelNext["+activePlayScreen.m_curChannel+"]="+mMultiView.deviceInfo.channelNext[activePlayScreen.m_curChannel]);
                    activePlayScreen.changeChannel(mMultiView.deviceInfo.channelNext[activePlayScreen.m_curChannel]);
                    toggleButton(activePlayScreen.m_curChannel);
                }

                break;
            default:
                LogUtils.d(TAG, "chBtn was selected");
                // Only non-XMS DVRs react to a channel button. The clicked button is found by
                // reference among all 96, checked and played on the active screen, and every other
                // button is unchecked.
                if(mMultiView.deviceInfo.isDVR() && !DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)){
                    for (int i = 0; i < MAX_CHANNEL; i++) {
                        if (vv == chBtn[i]) {
                            chBtn[i].setChecked(true);
                            activePlayScreen.changeChannel(i);
                        }else{
                            chBtn[i].setChecked(false);
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Moves the active play screen to the channel at position and resets the button states around
     * it. The steps run in a fixed order, and the last loop undoes parts of the earlier ones for
     * the chosen button.
     */
    public void eventsearchChannelChange(int position) {
        int activeScreen = mMultiView.m_ChannelManager.m_iActiveScreen;
        PlayScreen activePlayScreen = mMultiView.m_ChannelManager.playScreen[activeScreen];

        // First steps the active screen to channelNext of its current channel and re-marks the
        // buttons. The loop below then switches it again to position.
        activePlayScreen.changeChannel(mMultiView.deviceInfo.channelNext[activePlayScreen.m_curChannel]);

        toggleButton(activePlayScreen.m_curChannel);

        // Only the button at position is checked and passed to changeChannel. If position is
        // outside 0..95, no button stays checked and the screen keeps the channel from the step
        // above.
        for (int i = 0; i < MAX_CHANNEL; i++) {
            if (i == position) {
                chBtn[i].setChecked(true);
                activePlayScreen.changeChannel(i);
            } else {
                chBtn[i].setChecked(false);
            }
        }
        for (int i = 0; i < MAX_CHANNEL; i++) {
            if (mMultiView.deviceInfo.channelMap[i] == 1) {
                chBtn[i].setEnabled(true);
            } else {
                chBtn[i].setEnabled(false);
            }
        }
        // Unlike toggleButton, this step disables the buttons for the channels on play screens
        // 0..3, except on the ECOR264_16X1 model.
        if (!DVRModelList.isECOR264_16X1(mMultiView.deviceInfo.mModel_ID1)) {
            for (int i = 0; i < 4; i++) {
                chBtn[mMultiView.m_ChannelManager.playScreen[i].m_curChannel].setEnabled(false);
            }
        }
        // Runs after the disabling step so the button at position ends enabled and checked, even
        // when its channel is on one of the four screens or channelMap marks it off.
        for (int i = 0; i < MAX_CHANNEL; i++) {
            if (i == position) {
                chBtn[i].setEnabled(true);
                chBtn[i].setChecked(true);
            }
        }
    }
}
