package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK's PushManager, which no registry here serves. It has only the
 * members the app calls: initialize hands the app a client id through the broadcast that the
 * app's push receiver takes (extras action 10002 and clientid); it delivers no messages itself.
 */
public class PushManager {

    private static final String TAG = "PushManager";

    /** The broadcast action that the app's manifest gives its push receiver. */
    public static final String ACTION_PUSH = "com.igexin.sdk.action.PUSH";

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        Intent intent = new Intent(ACTION_PUSH);
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", UUID.randomUUID().toString().replace("-", ""));
        context.sendBroadcast(intent);
    }

    /** Acknowledges a received message; there is no push server to send it to here. */
    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        Log.i(TAG, "feedback " + actionid + " for task " + taskid + ", message " + messageid);
        return taskid != null && messageid != null;
    }
}
