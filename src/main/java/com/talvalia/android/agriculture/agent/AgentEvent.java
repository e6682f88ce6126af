/*
 * Holds the request code, result code and result intent that AgentActivity got back, without
 * changing them, so subscribers on the app's bus can match the result to its request.
 */
package com.talvalia.android.agriculture.agent;

import android.content.Intent;

/**
 * What came back to AgentActivity for an agent's request
 */
public class AgentEvent {

    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    public AgentEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
