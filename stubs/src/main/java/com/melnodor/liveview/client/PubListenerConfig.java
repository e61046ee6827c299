/*
 * Stand-in for the LiveView client's settings of publisher status callbacks.
 */
package com.melnodor.liveview.client;

public class PubListenerConfig {
    private long callBackTime = 1000;
    private boolean onlyChanges = false;

    public PubListenerConfig setCallBackTime(Long callBackTime) {
        this.callBackTime = callBackTime;
        return this;
    }

    public long getCallBackTime() {
        return callBackTime;
    }

    public PubListenerConfig setOnlyChanges(boolean onlyChanges) {
        this.onlyChanges = onlyChanges;
        return this;
    }

    public boolean getOnlyChanges() {
        return onlyChanges;
    }
}
