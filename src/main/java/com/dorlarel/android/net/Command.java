/*
 * Pairs a task code with a PTZ value, the element type of CommandProcess.cmdQueue.
 */
package com.dorlarel.android.net;

class Command {

    int task;
    int ptzValue;

    public Command(int task, int ptzValue) {
        this.task = task;
        this.ptzValue = ptzValue;
    }
}
