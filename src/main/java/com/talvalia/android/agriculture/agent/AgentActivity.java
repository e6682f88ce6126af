package com.talvalia.android.agriculture.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvalia.android.agriculture.AgricultureApp;

/**
 * Starts an agent's intent for a result and posts what comes back on the app's bus
 */
public class AgentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Agent agent = getIntent().getParcelableExtra("extra_agent");
        startActivityForResult(agent.getIntent(), agent.getRequestCode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AgricultureApp.mBus.post(new AgentEvent(requestCode, resultCode, data));
        finish();
    }
}
