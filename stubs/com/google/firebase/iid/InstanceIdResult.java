/*
 * Stands in for Firebase Instance ID (firebase-iid), which is not served here: the answer of
 * FirebaseInstanceId.getInstanceId(), holding this device's push token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
