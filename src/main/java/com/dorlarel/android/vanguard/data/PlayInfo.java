/*
 * Pairs each network message name with its numeric code through getValue. Every constant passes a
 * code, so the no-argument constructor, which would leave value at 0, serves none of them.
 */
package com.dorlarel.android.vanguard.data;

public enum PlayInfo {
	
    NetMsgLoginSuccess(0X65),
    NetMsgLoginFail(0X69), 
    NetMsgPreviewOpenStreamSuccess(0XCA),
    NetMsgPreviewOpenStreamFail(0XCB),
    NetMsgRecordPlayOpenStream(0X12F),
    NetMsgRecordPlayOpenStreamSuccess(0X130),
    NetMsgRecordPlayOpenStreamFail(0X131),
    /**
     * 0xBE is 190, below the 0xCA entries above it, so declaration order is not numeric order.
     */
    MsgDevStatReport(0Xbe),
    MsgRemoteCHStatusReq(0X263),
    NetMsgSearchMonthDone(0X3E9),
    NetMsgSearchDayDone(0X3EA),
    NetMsgSearchEventLogReady(0X3EB),
    NetMsgSearchDeviceDone(0X3EC),
    NetMsgSearchEventLogDone(0X3ED),
    NetMsgTimingInfo(0X3EE); 
    int value;
    
    public int getValue(){
    	
    	return value;
    	
    }

    PlayInfo(int cmd){
    	
    	value = cmd;
    	
    }

    PlayInfo(){
    }
    
}
