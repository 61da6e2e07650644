/*
 * Turns named pan, tilt, zoom, focus, iris and preset actions into SCDevice.ptzControl calls for a
 * given device id and channel. Each direction and camera method sends its PTZcommand code with 0
 * in the value argument and passes speed and flag through unchanged. Nothing is validated or
 * returned.
 */
package com.dorlarel.android.vanguard.manage;

import com.dorlarel.android.vanguard.api.SCDevice;
import com.dorlarel.android.vanguard.data.PTZcommand;

public class PTZController {
	private SCDevice mSCDevice = null;

	/**
	 * The device is stored as given; a null device makes every later call throw
	 * NullPointerException.
	 */
	public PTZController(SCDevice device) {
		mSCDevice = device;
	}

	/**
	 * Auto-scan uses the same argument layout as the direction moves: value 0 plus the caller's
	 * speed and flag.
	 */
	public void directionAutoScan(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_AUTOSCAN.getValue(), 0, speed, flag);
	}

	public void directionUp(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_DIR_UP.getValue(), 0, speed, flag);
	}

	public void directionDown(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_DIR_DOWN.getValue(), 0, speed, flag);
	}

	public void directionLeft(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_DIR_LEFT.getValue(), 0, speed, flag);
	}

	public void directionRight(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_DIR_RIGHT.getValue(), 0, speed, flag);
	}

	public void directionLeftUp(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_DIR_UP_LEFT.getValue(), 0, speed, flag);
	}

	public void directionRightUp(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_DIR_UP_RIGHT.getValue(), 0, speed, flag);
	}

	public void directionLeftDown(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_DIR_DOWN_LEFT.getValue(), 0, speed, flag);
	}

	public void directionRightDown(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_DIR_DOWN_RIGHT.getValue(), 0, speed, flag);
	}

	/**
	 * Lens commands share the direction methods' layout, so only the command code differs between
	 * them.
	 */
	public void cameraZoomin(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_CAM_ZOOM_IN.getValue(), 0, speed, flag);
	}

	public void cameraZoomout(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_CAM_ZOOM_OUT.getValue(), 0, speed, flag);
	}

	public void cameraFocusFar(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_CAM_FOCUS_FAR.getValue(), 0, speed, flag);
	}

	public void cameraFocusNear(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_CAM_FOCUS_NEAR.getValue(), 0, speed, flag);
	}

	public void cameraIrisOpen(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_CAM_IRIS_OPEN.getValue(), 0, speed, flag);
	}

	public void cameraIrisClose(int dvrid, int ch, int speed, int flag) {
		mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_CAM_IRIS_CLOSE.getValue(), 0, speed, flag);
	}

	/**
	 * Sends nothing unless mode is non-null and value is from 1 to 255, so 0 or 256 is silently
	 * dropped. Only the exact, case-sensitive string "SET" stores a preset; any other mode, "set"
	 * included, moves to it. Speed is fixed at 100.
	 */
	public void presetPoint(int dvrid, int ch, String mode, int value, int flag) {
		if (mode != null && value > 0 && value < 256) {

			if (mode.equals("SET")) {
				mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_PRESET_SET.getValue(), value, 100, flag);
			} else {
				mSCDevice.ptzControl(dvrid, ch, PTZcommand.PTZ_CMD_PRESET_GOTO.getValue(), value, 100, flag);
			}
		}
	}
}
