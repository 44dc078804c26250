// Stand-in for Firebase core's FirebaseOptions: only the storage bucket is read.
package com.google.firebase;

public final class FirebaseOptions {

    private final String mStorageBucket;

    FirebaseOptions(String storageBucket) {
        mStorageBucket = storageBucket;
    }

    public String getStorageBucket() {
        return mStorageBucket;
    }
}
