/*
 * Queues camera-control requests and sends each one to the recorder as an XML HTTP POST, using a
 * single worker loop. The public request methods only wrap an action code and a value in a Command
 * and offer it to the inherited cmdQueue. run() takes commands one at a time and dispatches on the
 * task number. PTZ tasks look up the active channel's protocol, id and baud rate, build a hex code
 * with getUHDRPTZCode and wrap it in a PTZ element. Playback tasks add a speed, pause or step
 * attribute to a SendRemote element, and channel tasks send the current channel mask. A failure
 * while handling one command is posted to the handler as a message, and the loop moves on while
 * mRun stays true.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

/**
 * The request methods only enqueue, so they do no network work themselves. run() does all posting
 * in queue order, and because take() blocks, it occupies whichever thread calls it until mRun
 * turns false.
 */
public class UHDRCommandProcess extends CommandProcess implements Runnable {
    private static final Class<UHDRCommandProcess> TAG = UHDRCommandProcess.class;

    /**
     * cmdQueue, mHandler, chMgr and mRun are used throughout but not declared here, so they come
     * from CommandProcess, which receives the handler and channel manager through this call.
     */
    public UHDRCommandProcess(Handler handler, ChannelManager chMgr) {
	super(handler, chMgr);
    }

    @Override
    public void channelUpdate() {
	LogUtils.i(TAG, "Received Channel Update Command");
	// Task 2 is the channel-update case in run(). It refreshes the mask in chMgr and posts it to
	// the change-view URL; the value field is not read there.
	Command cmd_temp = new Command(2, 0);
	cmdQueue.offer(cmd_temp);
    }

    @Override
    public void ptzControl(int _action) {
	LogUtils.d(TAG, "ptzControl  _action = " + _action);
	// Forwards a value of 0. The value only matters for the preset actions 26 and 27, where run()
	// passes it to getUHDRPTZCode as the speed argument.
	ptzControl(_action, 0);
    }

    @Override
    public void ptzControl(int _action, int _value) {
	LogUtils.d(TAG, "ptzControl  _action = " + _action + ",  _value = " + _value);
	// The action code becomes the task number that run() switches on, so it must match one of its
	// case labels. Any other number falls to the empty default and produces no request. The
	// boolean result of offer is not checked.
	Command cmd_temp = new Command(_action, _value);
	cmdQueue.offer(cmd_temp);
    }

    @Override
    public void playback(int _action) {
	// Playback actions share the queue with PTZ actions, and the value is always 0 here. The speed
	// for cases 31 and 33 is read from chMgr.getSpeed() when run() handles the command, not when
	// it is queued.
	Command cmd_temp = new Command(_action, 0);
	cmdQueue.offer(cmd_temp);
    }

    /**
     * Send stream control command.
     * 
     * @param targetURL
     *            the URL the command is posted to
     * @return true if need restart audio.
     * @throws Exception
     *             Network exceptions.
     */
    protected boolean sendCommand(String targetURL) throws Exception {
	LogUtils.d(TAG, "Sendting:" + targetURL);

	LogUtils.d(TAG, "Sendting: chMgr.getUHDRChannelMask() = " + chMgr.getUHDRChannelMask());
	// The body is the same whatever URL is given. iframe and pframe both carry the current channel
	// mask, audio is fixed to 0 and Magic comes from chMgr.uhdrMagicId. The credentials are the
	// current device's serverUser and serverPass.
	NetUtils.exeHttpPost(
		targetURL,
		"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><DVR Platform=\"Hi3520\"><SendRemote Magic=\""
			+ chMgr.uhdrMagicId + "\" iframe=\""
			+ chMgr.getUHDRChannelMask() + "\" pframe=\""
			+ chMgr.getUHDRChannelMask() + "\" audio=\"0\" complete=\"False\" /></DVR>",
		chMgr.mMultiView.deviceInfo.serverUser, chMgr.mMultiView.deviceInfo.serverPass);
	// Returns false on every path that reaches this line, so a failed post shows up only as an
	// exception propagated to run().
	return false;
    }

    protected boolean sendPlaybackCommand(String targetURL, String param) throws Exception {
	LogUtils.d(TAG, "Sendting:" + targetURL);
	// param is spliced in as raw text between the Magic attribute and the closing tag, so it must
	// already be a well-formed attribute list. For example, speed="2048" yields a SendRemote
	// element ending in speed="2048"/>.
	String postString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><DVR Platform=\"Hi3520\"><SendRemote Magic=\""
		+ chMgr.uhdrMagicId + "\" " + param + "/></DVR>";
	LogUtils.d(TAG, "postStringpostString = " + postString);
	NetUtils.exeHttpPost(targetURL, postString, chMgr.mMultiView.deviceInfo.serverUser,
		chMgr.mMultiView.deviceInfo.serverPass);
	return false;
    }

    protected boolean sendPTZCommand(String targetURL, String ptzCode) throws Exception {
	// Posts only when ptzCode is non-null; otherwise nothing is sent and false is still returned.
	// The argument is a complete PTZ element placed directly inside the DVR element, with no
	// SendRemote element or Magic attribute.
	if (null != ptzCode) {
	    LogUtils.d(TAG, "Sendting:" + targetURL);
	    String postString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><DVR Platform=\"Hi3520\">"
		    + ptzCode + "</DVR>";
	    LogUtils.d(TAG, "postStringpostString = " + postString);
	    NetUtils.exeHttpPost(targetURL, postString, chMgr.mMultiView.deviceInfo.serverUser,
		    chMgr.mMultiView.deviceInfo.serverPass);
	}

	return false;
    }

    /**
     * Left-pads str with '0' until it is strLength characters long. A string already that long or
     * longer comes back unchanged, so it never truncates: ("b", 2) gives "0b", and ("123", 2)
     * stays "123". A null str throws NullPointerException at length().
     */
    private String addZeroForNum(String str, int strLength) {
	int strLen = str.length();
	if (strLen < strLength) {
	    // Each pass prepends one zero and re-measures, so the loop runs strLength minus the
	    // original length times.
	    while (strLen < strLength) {
		StringBuffer sb = new StringBuffer();
		sb.append("0").append(str);// 左补0
		str = sb.toString();
		strLen = str.length();
	    }
	}

	return str;
    }

    /**
     * Builds the hex PTZ code for the given camera protocol and action, or
     * null if the protocol or action has no code.
     */
    private String getUHDRPTZCode(String protocol, String id, int action, int speed) {
	// Every checksum below uses the numeric id from Integer.parseInt. PelcoD cases add the id and
	// the nonzero data bytes. PelcoP, SamsungII and the Samsung zoom, focus and iris cases XOR
	// them together with the A0 and AF bytes. The Samsung movement and stop cases add into four
	// hex digits.
	LogUtils.d(TAG, "getUHDRPTZCode protocol = " + protocol + " id = " + id + " command = " + action);
	// The id is printed as two hex digits, matching the numeric value the checksums use.
	// "5" gives "05", and an id above 255 gives three digits. A null or non-numeric id throws
	// NumberFormatException, which run() catches and reports.
	String id_hex = String.format("%02X", Integer.parseInt(id));
	// Stays null for any action whose branch assigns nothing, and for a protocol that matches none
	// of the four names, so callers get null in both cases.
	String tempCode = null;
	// equals is called on protocol, so a null entry in uhdrPTZProtocol throws
	// NullPointerException, which run() reports through the handler. The names compare
	// case-sensitively.
	if (protocol.equals("PelcoD")) {
	    switch (action) {
	    // For id "1", id_hex is "01" and the checksum is just the id, 1, padded to "01", so the
	    // code is "FF010000000001".
	    case 10: {
		LogUtils.d(TAG, "UHDR command PTZ STOP");
		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "00000000";
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		String sum_hex = Integer.toHexString(sum);
		String sum_str = addZeroForNum(sum_hex, 2).toUpperCase();

		tempCode += sum_str;
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 11: {
		LogUtils.d(TAG, "UHDR command PTZ_UP");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		// With id 1 the sum is 1 + 0x08 + 0x1c = 0x25, giving "FF010008001c25". The sum is not
		// reduced to one byte: id 255 gives 0x123 and a three-digit checksum, since addZeroForNum
		// only pads. This case applies no toUpperCase, so letters stay lowercase.
		sum += 0x08;
		sum += 0x1c;
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "0008001c";
		tempCode += sum_hex;
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }
	    case 12: {
		LogUtils.d(TAG, "UHDR command PTZ_DOWN");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		// With id 1 the sum is 1 + 0x10 + 0x1E = 0x2F, so the code is "FF010010001E2F".
		sum += 0x10;
		sum += 0x1E;
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "0010001E";
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 13: {
		LogUtils.d(TAG, "UHDR command PTZ_LEFT");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		// With id 1 the sum is 1 + 0x04 + 0x21 = 0x26, so the code is "FF010004210026".
		sum += 0x04;
		sum += 0x21;
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "00042100";
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 14: {
		LogUtils.d(TAG, "UHDR command PTZ_RIGHT");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		// With id 1 the sum is 1 + 0x02 + 0x1E = 0x21, so the code is "FF0100021E0021".
		sum += 0x02;
		sum += 0x1E;
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "00021E00";
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    // Zoom, focus and iris cases add only the id and one constant. For id 1 here the sum is
	    // 0x21 and the code is "FF010020000021". The checksum is stored in a variable named
	    // speed_hex.
	    case 15: {
		LogUtils.d(TAG, "UHDR command PTZ_ZOOMIN");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		sum += 0x20;
		String speed_hex = Integer.toHexString(sum);
		speed_hex = addZeroForNum(speed_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "00200000";
		tempCode += speed_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }
	    case 16: {
		LogUtils.d(TAG, "UHDR command PTZ_ZOOMOUT");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		sum += 0x40;
		String speed_hex = Integer.toHexString(sum);
		speed_hex = addZeroForNum(speed_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "00400000";
		tempCode += speed_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 17: {
		LogUtils.d(TAG, "UHDR command PTZ_FOCUSNEAR");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		sum += 0x80;
		String speed_hex = Integer.toHexString(sum);
		speed_hex = addZeroForNum(speed_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "00800000";
		tempCode += speed_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 18: {
		LogUtils.d(TAG, "UHDR command PTZ_FOCUSFAR");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		sum += 0x01;
		String speed_hex = Integer.toHexString(sum);
		speed_hex = addZeroForNum(speed_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "01000000";
		tempCode += speed_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 19: {
		LogUtils.d(TAG, "UHDR command PTZ_IRISOPEN");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		sum += 0x02;
		String speed_hex = Integer.toHexString(sum);
		speed_hex = addZeroForNum(speed_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "02000000";
		tempCode += speed_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 20: {
		LogUtils.d(TAG, "UHDR command PTZ_IRISCLOSE");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		sum += 0x04;
		String speed_hex = Integer.toHexString(sum);
		speed_hex = addZeroForNum(speed_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "04000000";
		tempCode += speed_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    // speed goes into both the fifth byte and the sum. With id 1 and speed 3, the sum is 1 + 7
	    // + 3 = 11, speed_hex is "03", sum_hex is "0B" and the code is "FF01000700030B". A speed
	    // above 255 gives more than two digits, and a negative speed gives eight digits from
	    // toHexString.
	    case 26: {
		LogUtils.d(TAG, "PTZ PRESET GO");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		sum += 0x07;
		sum += speed;
		String speed_hex = Integer.toHexString(speed);
		speed_hex = addZeroForNum(speed_hex, 2);
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "000700";
		tempCode += speed_hex.toUpperCase();
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    // PelcoD has no code for actions 28, 21, 22 or 25. Those branches only log, so tempCode
	    // stays null and null is returned.
	    case 28: {
		LogUtils.d(TAG, "PTZ_PRESET_CLEAR");
		break;
	    }

	    // Same layout as case 26, with 3 in place of 7 in both the fourth byte and the sum. With
	    // id 1 and speed 3 the sum is 7, giving "FF010003000307".
	    case 27: {
		LogUtils.d(TAG, "PTZ_PRESET_SET");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		sum += 0x03;
		sum += speed;
		String speed_hex = Integer.toHexString(speed);
		speed_hex = addZeroForNum(speed_hex, 2);
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);

		tempCode = "FF";
		tempCode += id_hex;
		tempCode += "000300";
		tempCode += speed_hex.toUpperCase();
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 21: {
		LogUtils.d(TAG, "AutoPAnRUN");
		break;
	    }
	    case 22: {
		LogUtils.d(TAG, "AutoPAnSTop");
		break;
	    }

	    case 25: {
		LogUtils.d(TAG, "PTZ OSD OPEN");
		break;
	    }

	    default:
		break;
	    }
	} else if (protocol.equals("PelcoP")) {
	    switch (action) {
	    case 10: {
		LogUtils.d(TAG, "UHDR command PTZ STOP");
		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00000000";
		tempCode += "AF";

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		// For id 1 the checksum folds as 0xA0^0x01^0x02^0x1E^0xAF = 0x12, so the code is
		// "A00100000000AF12".
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x02;
		sum ^= 0x1E;
		sum ^= 0xAF;

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 11: {
		LogUtils.d(TAG, "UHDR command PTZ_UP");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		// For id 1 the checksum is 0xA0^0x01^0x08^0x1C^0xAF = 0x1A. No toUpperCase is applied, so
		// the code is "A0010008001cAF1a".
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x08;
		sum ^= 0x1C;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "0008001c";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex;
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }
	    case 12: {
		LogUtils.d(TAG, "UHDR command PTZ_DOWN");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x10;
		sum ^= 0x1E;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "0010001E";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 13: {
		LogUtils.d(TAG, "UHDR command PTZ_LEFT");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x04;
		sum ^= 0x21;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00042100";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);

		break;
	    }

	    case 14: {
		LogUtils.d(TAG, "UHDR command PTZ_RIGHT");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x02;
		sum ^= 0x1E;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00021E00";
		tempCode += "AF";
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    // For id 1 the checksum is 0xA0^0x01^0x20^0xAF = 0x2E, so the code is "A00100200000AF2E".
	    case 15: {
		LogUtils.d(TAG, "UHDR command PTZ_ZOOMIN");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x20;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00200000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 16: {
		LogUtils.d(TAG, "UHDR command PTZ_ZOOMOUT");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x40;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00400000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 17: {
		LogUtils.d(TAG, "UHDR command PTZ_FOCUSNEAR");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x01;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "01000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 18: {
		LogUtils.d(TAG, "UHDR command PTZ_FOCUSFAR");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x02;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "02000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 19: {
		LogUtils.d(TAG, "UHDR command PTZ_IRISOPEN");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x04;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "04000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 20: {
		LogUtils.d(TAG, "UHDR command PTZ_IRISCLOSE");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x08;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "08000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    // Both the fourth-byte literal and the XOR use 0x03 here, and speed is XORed in as well.
	    // With id 1 and speed 3 the checksum is 0xA0^0x01^0x03^0x03^0xAF = 0x0E, giving
	    // "A00100030003AF0E".
	    case 26: {
		LogUtils.d(TAG, "PTZ PRESET GO");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x03;
		sum ^= speed;
		sum ^= 0xAF;
		String speed_hex = Integer.toHexString(speed);
		speed_hex = addZeroForNum(speed_hex, 2);

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "000300";
		tempCode += speed_hex.toUpperCase();
		tempCode += "AF";
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 28: {
		LogUtils.d(TAG, "PTZ PRESET GO");
		break;
	    }

	    // Mirrors case 26 with 07 in place of 03. With id 1 and speed 3 the checksum is
	    // 0xA0^0x01^0x07^0x03^0xAF = 0x0A, giving "A00100070003AF0A".
	    case 27: {
		LogUtils.d(TAG, "PTZ PRESET GO");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x07;
		sum ^= speed;
		sum ^= 0xAF;
		String speed_hex = Integer.toHexString(speed);
		speed_hex = addZeroForNum(speed_hex, 2);

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "000700";
		tempCode += speed_hex.toUpperCase();
		tempCode += "AF";
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    // Appends ten literal digits and then the checksum, with no separate AF literal, while the
	    // XOR still folds in 0xAF. For id 1 the checksum is 0x2E and the code is
	    // "A00120000000002E".
	    case 21: {
		LogUtils.d(TAG, "AutoPAnRUN");

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "2000000000";

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x20;
		sum ^= 0xAF;
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);

		break;
	    }
	    // For id 1 the checksum is 0xA0^0x01^0x07^0x60^0xAF = 0x69, so the code is
	    // "A00100070060AF69".
	    case 22: {
		LogUtils.d(TAG, "AutoPAnSTop");

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00070060";
		tempCode += "AF";

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x07;
		sum ^= 0x60;
		sum ^= 0xAF;
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 25: {
		LogUtils.d(TAG, "PTZ OSD OPEN");
		break;
	    }

	    default:
		break;
	    }
	} else if (protocol.equals("Samsung")) {
	    switch (action) {
	    case 10: {
		LogUtils.d(TAG, "UHDR command PTZ STOP");

		// For id 1 the sum is 1 + 0xFF = 0x100, padded to "0100", so the code is
		// "A001000000000000FFAF0100".
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += temp_id;
		sum += 0xFF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "000000000000";
		tempCode += "FF";
		tempCode += "AF";
		tempCode += addZeroForNum(Integer.toHexString(sum), 4).toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 11: {
		LogUtils.d(TAG, "UHDR command PTZ_UP");

		// For id 1 the sum is 0x08 + 0x1C + 1 + 0xFF = 0x124, giving "A001000008001c00FFAF0124".
		// Like the other up cases, this one applies no toUpperCase.
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += 0x08;
		sum += 0x1C;
		sum += temp_id;
		sum += 0xFF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "000008001c00";
		tempCode += "FF";
		tempCode += "AF";
		tempCode += addZeroForNum(Integer.toHexString(sum), 4);
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }
	    case 12: {
		LogUtils.d(TAG, "UHDR command PTZ_DOWN");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += 0x10;
		sum += 0x1E;
		sum += temp_id;
		sum += 0xFF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "000010001E00";
		tempCode += "FF";
		tempCode += "AF";
		tempCode += addZeroForNum(Integer.toHexString(sum), 4).toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 13: {
		LogUtils.d(TAG, "UHDR command PTZ_LEFT");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += 0x04;
		sum += 0x21;
		sum += temp_id;
		sum += 0xFF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "000004210000";
		tempCode += "FF";
		tempCode += "AF";

		tempCode += addZeroForNum(Integer.toHexString(sum), 4).toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);

		break;
	    }

	    case 14: {
		LogUtils.d(TAG, "UHDR command PTZ_RIGHT");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum += 0x02;
		sum += 0x1E;
		sum += temp_id;
		sum += 0xFF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "0000021E0000";
		tempCode += "FF";
		tempCode += "AF";

		tempCode += addZeroForNum(Integer.toHexString(sum), 4).toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);

		break;

	    }

	    // From zoom-in onward the Samsung branch uses the two-digit XOR checksum and the A0 … AF
	    // layout of PelcoP. For id 1 the checksum here is 0x2E and the code is
	    // "A0010000200000AF2E".
	    case 15: {
		LogUtils.d(TAG, "UHDR command PTZ_ZOOMIN");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x20;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "0000200000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 16: {
		LogUtils.d(TAG, "UHDR command PTZ_ZOOMOUT");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x40;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00400000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;

	    }

	    case 17: {
		LogUtils.d(TAG, "UHDR command PTZ_FOCUSNEAR");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x01;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "01000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);

		break;
	    }

	    case 18: {
		LogUtils.d(TAG, "UHDR command PTZ_FOCUSFAR");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x02;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "02000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);

		break;

	    }

	    case 19: {
		LogUtils.d(TAG, "UHDR command PTZ_IRISOPEN");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x04;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "04000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);

		break;

	    }

	    case 20: {
		LogUtils.d(TAG, "UHDR command PTZ_IRISCLOSE");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x08;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "08000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;

	    }

	    // Presets, auto pan and OSD have no Samsung code; these branches only log, and null is
	    // returned.
	    case 26: {
		LogUtils.d(TAG, "PTZ PRESET GO");

		break;
	    }

	    case 28: {
		LogUtils.d(TAG, "PTZ PRESET GO");
		break;
	    }

	    case 27: {
		LogUtils.d(TAG, "PTZ PRESET GO");

		break;
	    }

	    case 21: {
		LogUtils.d(TAG, "AutoPAnRUN");
		break;
	    }
	    case 22: {
		LogUtils.d(TAG, "AutoPAnSTop");
		break;
	    }

	    case 25: {
		LogUtils.d(TAG, "PTZ OSD OPEN");
		break;
	    }

	    default:
		break;
	    }
	} else if (protocol.equals("SamsungII")) {
	    switch (action) {
	    case 10: {
		LogUtils.d(TAG, "UHDR command PTZ STOP");
		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00000000";
		tempCode += "AF";

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x02;
		sum ^= 0x1E;
		sum ^= 0xAF;

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 11: {
		LogUtils.d(TAG, "UHDR command PTZ_UP");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x08;
		sum ^= 0x1C;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "0008001c";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex;
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }
	    case 12: {
		LogUtils.d(TAG, "UHDR command PTZ_DOWN");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x10;
		sum ^= 0x1E;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "0010001E";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 13: {
		LogUtils.d(TAG, "UHDR command PTZ_LEFT");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x04;
		sum ^= 0x21;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00042100";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);

		break;
	    }

	    case 14: {
		LogUtils.d(TAG, "UHDR command PTZ_RIGHT");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x02;
		sum ^= 0x1E;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00021E00";
		tempCode += "AF";
		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 15: {
		LogUtils.d(TAG, "UHDR command PTZ_ZOOMIN");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x20;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00200000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 16: {
		LogUtils.d(TAG, "UHDR command PTZ_ZOOMOUT");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x40;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "00400000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 17: {
		LogUtils.d(TAG, "UHDR command PTZ_FOCUSNEAR");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x01;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "01000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 18: {
		LogUtils.d(TAG, "UHDR command PTZ_FOCUSFAR");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x02;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "02000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 19: {
		LogUtils.d(TAG, "UHDR command PTZ_IRISOPEN");
		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x04;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "04000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);
		break;
	    }

	    case 20: {
		LogUtils.d(TAG, "UHDR command PTZ_IRISCLOSE");

		int sum = 0;
		int temp_id = Integer.parseInt(id);
		sum ^= 0xA0;
		sum ^= temp_id;
		sum ^= 0x08;
		sum ^= 0xAF;

		tempCode = "A0";
		tempCode += id_hex;
		tempCode += "08000000";
		tempCode += "AF";

		String sum_hex = Integer.toHexString(sum);
		sum_hex = addZeroForNum(sum_hex, 2);
		tempCode += sum_hex.toUpperCase();
		LogUtils.d(TAG, "tempCode = " + tempCode);

		break;
	    }

	    case 26: {
		LogUtils.d(TAG, "PTZ PRESET GO");

		break;
	    }

	    case 28: {
		LogUtils.d(TAG, "PTZ PRESET GO");

		break;
	    }

	    case 27: {
		LogUtils.d(TAG, "PTZ PRESET GO");

		break;
	    }

	    case 21: {
		LogUtils.d(TAG, "AutoPAnRUN");
		break;
	    }
	    case 22: {
		LogUtils.d(TAG, "AutoPAnSTop");
		break;
	    }

	    case 25: {
		LogUtils.d(TAG, "PTZ OSD OPEN");
		break;
	    }

	    default:
		break;
	    }
	}
	// Returns the assembled hex text, or null when no branch assigned one.
	return tempCode;
    }

    @Override
    public void run() {
	// mRun is tested only between commands, so a command already taken is finished first. A thread
	// waiting in take() re-tests the flag only after an interrupt or after the next command
	// arrives and is handled.
	while (mRun) {
	    int task;
	    Command cmd_temp;
	    try {
		// Blocks until a command is offered, then handles it completely before taking the next.
		cmd_temp = cmdQueue.take();
	    } catch (InterruptedException e1) {
		// An interrupt skips straight back to the loop test, which gives a waiting thread a way to
		// re-check mRun.
		continue;
	    }
	    task = cmd_temp.task;
	    // Only the PTZ cases read this value, passing it to getUHDRPTZCode as the speed argument.
	    int ptz_value = cmd_temp.ptzValue;
	    // A single try covers the whole dispatch, so a failure in lookup, code building or posting
	    // ends only the current command.
	    try {
		switch (task) {
		// Tasks 0 and 1 both post sendCommand's stream body to chMgr.getTargetUrl(). They differ
		// only in the audio call that its result gates.
		case 0:
		    if (sendCommand(chMgr.getTargetUrl()))
			chMgr.startAudio();
		    break;
		case 1:
		    if (sendCommand(chMgr.getTargetUrl()))
			chMgr.stopAudio();
		    break;
		// Takes its URL from getUHDRChangeViewMode and pushes the current mask into
		// chMgr.updateMask before posting. sendCommand reads getUHDRChannelMask again for the
		// body; the int cast applies only to the updateMask argument.
		case 2: {
		    LogUtils.i(TAG, "UHDR Channel Update");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    chMgr.updateMask((int) chMgr.getUHDRChannelMask());
		    sendCommand(targetURL);
		    break;
		}
		// Posts the same stream body as tasks 0 and 1 to the target URL.
		case 3:
		    chMgr.getTargetUrl();
		    String mask = "&cmd=stream_ctrl&audio=" + chMgr.getAudioMask();
		    sendCommand(chMgr.getTargetUrl());
		    break;

		// Each PTZ case posts to the change-view URL. It uses the active channel to index the
		// per-channel protocol, id and baud-rate arrays, builds the code, wraps it in a PTZ
		// element and posts it. An index outside those arrays throws
		// ArrayIndexOutOfBoundsException, which the catch below reports.
		case 10: {
		    LogUtils.d(TAG, "UHDR PTZ STOP");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    // The active channel is read when the command is handled, not when it was queued, so
		    // the command goes to whichever channel is active at that moment.
		    int tempPTZChannel = chMgr.getActiveChannel();

		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 10, ptz_value);

		    // The element carries the channel's baud rate and the hex code. For PelcoD stop with
		    // id "1", Code becomes "FF010000000001".
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}

		// Cases 11 to 22, 26 and 27 repeat case 10 and differ only in the action number passed to
		// getUHDRPTZCode. That number must match the case label for the matching code to be built.
		case 11: {
		    LogUtils.d(TAG, "UHDR PTZ UP");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 11, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}
		case 12: {
		    LogUtils.d(TAG, "UHDR PTZ_DOWN");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 12, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}
		case 13: {
		    LogUtils.d(TAG, "UHDR PTZ_LEFT");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 13, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}
		case 14: {
		    LogUtils.d(TAG, "UHDR PTZ_RIGHT");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 14, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}

		case 15: {
		    LogUtils.d(TAG, "UHDR PTZ_ZOOMIN");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 15, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}

		case 16: {
		    LogUtils.d(TAG, "UHDR PTZ_ZOOMOUT");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 16, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}

		case 17: {
		    LogUtils.d(TAG, "UHDR  PTZ_FOCUSNEAR");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 17, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}

		case 18: {
		    LogUtils.d(TAG, "UHDR  PTZ_FOCUSFAR");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 18, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}

		case 19: {
		    LogUtils.d(TAG, "UHDR  PTZ_IRISOPEN");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 19, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}

		case 20: {
		    LogUtils.d(TAG, "UHDR  PTZ_IRISCLOSE");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 20, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}

		case 21: {
		    LogUtils.d(TAG, "PTZ_AUTOPANRUN");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 21, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}
		case 22: {
		    LogUtils.d(TAG, "PTZ_AUTOPANSTOP");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 22, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}

		// Action 25 only logs and posts nothing.
		case 25: {
		    LogUtils.d(TAG, "PTZ OSD OPEN");
		    break;
		}

		// The value given to ptzControl(action, value) becomes the speed byte in the PelcoD and
		// PelcoP preset codes. The Samsung and SamsungII branches return null for this action.
		case 26: {
		    LogUtils.d(TAG, "PTZ PRESET GO");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 26, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}

		case 27: {
		    LogUtils.d(TAG, "PTZ_PRESET_SET");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    int tempPTZChannel = chMgr.getActiveChannel();

		    LogUtils.d(TAG, "tempPTZChannel = " + tempPTZChannel);
		    String ptzCode = getUHDRPTZCode(chMgr.mMultiView.deviceInfo.uhdrPTZProtocol[tempPTZChannel],
			    chMgr.mMultiView.deviceInfo.uhdrPTZId[tempPTZChannel], 27, ptz_value);
		    String ptz_str = "<PTZ Baudrate=\"" + chMgr.mMultiView.deviceInfo.uhdrPTZBaudrate[tempPTZChannel]
			    + "\" Code=\"" + ptzCode + "\" />";
		    LogUtils.d(TAG, "ptzCode = " + ptzCode);
		    sendPTZCommand(targetURL, ptz_str);
		    break;
		}
		// Preset clear only logs and posts nothing.
		case 28: {
		    LogUtils.d(TAG, "PTZ_PRESET_CLEAR");
		    break;
		}

		// The speed attribute is chMgr.getSpeed() multiplied by 1024 at the moment the command is
		// handled, so a speed of 2 gives speed="2048".
		case 31:
		    LogUtils.d(TAG, "Backward");
		    {
			String targetURL = chMgr.getUHDRChangeViewMode();
			String speed = "speed=\"" + String.valueOf(chMgr.getSpeed() * 1024) + "\"";

			sendPlaybackCommand(targetURL, speed);
			LogUtils.d(TAG, "targetURL:" + targetURL);
			break;
		    }

		// Builds exactly the same attribute as case 31, from the same getSpeed() value.
		case 33: {
		    LogUtils.d(TAG, "FORWARD");

		    String targetURL = chMgr.getUHDRChangeViewMode();
		    String speed = "speed=\"" + String.valueOf(chMgr.getSpeed() * 1024) + "\"";

		    sendPlaybackCommand(targetURL, speed);
		    LogUtils.d(TAG, "targetURL:" + targetURL);
		    break;
		}

		// Play sends the fixed value 1024, the same attribute that cases 31 and 33 produce when
		// getSpeed() is 1.
		case 30: {
		    LogUtils.d(TAG, "PlaybackPlay");

		    String targetURL = chMgr.getUHDRChangeViewMode();
		    String speed = "speed=\"1024\"";

		    sendPlaybackCommand(targetURL, speed);
		    LogUtils.d(TAG, "targetURL:" + targetURL);
		    break;
		}

		// Pause sends pause="True" and no speed attribute.
		case 35: {
		    LogUtils.d(TAG, "PlaybackPause");
		    String targetURL = chMgr.getUHDRChangeViewMode();
		    String pause = "pause=\"True\"";
		    sendPlaybackCommand(targetURL, pause);
		    LogUtils.d(TAG, "targetURL:" + targetURL);
		    break;
		}

		// Previous and next (case 34) send the identical step="True" attribute.
		case 32: {
		    LogUtils.d(TAG, "PLAYBACK_PREVIOUS");

		    String targetURL = chMgr.getUHDRChangeViewMode();
		    String step = "step=\"True\"";
		    sendPlaybackCommand(targetURL, step);
		    LogUtils.d(TAG, "targetURL:" + targetURL);

		    break;

		}

		// Same request as case 32.
		case 34: {
		    LogUtils.d(TAG, "PLAYBACK_NEXT");

		    String targetURL = chMgr.getUHDRChangeViewMode();
		    String step = "step=\"True\"";
		    sendPlaybackCommand(targetURL, step);
		    LogUtils.d(TAG, "targetURL:" + targetURL);

		    break;
		}

		// Any task number without a label here is dropped, with no request and no handler message.
		default:
		}
	    } catch (Exception e) {
		e.printStackTrace();
		// The handler receives the exception as msg.obj with what set to 0. The while loop then
		// takes the next command.
		mHandler.sendMessage(Message.obtain(mHandler, 0, e));
	    }
	}
    }
}
