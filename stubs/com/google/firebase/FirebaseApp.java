// Stand-in for Firebase core's FirebaseApp (firebase-core is not served): the default app and its options.
package com.google.firebase;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    private final FirebaseOptions mOptions;

    private FirebaseApp(FirebaseOptions options) {
        mOptions = options;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            // The bucket is a setting: system property blo.storage.bucket
            sInstance = new FirebaseApp(new FirebaseOptions(
                    System.getProperty("blo.storage.bucket", "blo-app.appspot.com")));
        }
        return sInstance;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }
}
