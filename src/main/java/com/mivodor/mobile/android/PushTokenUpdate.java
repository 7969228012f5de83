/*
 * Fetches the current Firebase instance ID token asynchronously and, once it arrives, sends it to
 * the backend with this device's hardware ID; failures are only logged.
 */
package com.mivodor.mobile.android;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

public class PushTokenUpdate {
    private static final String TAG = "PushTokenUpdate";

    /**
     * Returns before the token is known; the update happens later in the listener, and the context
     * is used only for the hardware ID lookup.
     */
    public static void update(final Context context){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // The listener runs whether the task succeeded or failed, so success is
                        // checked before getResult is used.
                        if (task.isSuccessful()){
                            // Get new Instance ID token
                            String newToken = task.getResult().getToken();
                            String hardwareID = MSSMAdapter.getHardwareID(context);
                            if (hardwareID != null) {
                                // hardwareID might be null if there is no valid subscriber
                                MSSMAdapter.updatePush(hardwareID, newToken);
                            }
                        }else {
                            // Get token failed, so log why
                            Log.w(PushTokenUpdate.TAG, "getInstanceId failed", task.getException());
                        }
                    }
                });
    }
}
