// Stand-in for Firebase's InstanceIdResult (not served here): the answer of
// FirebaseInstanceId.getInstanceId(); the app reads only its token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
