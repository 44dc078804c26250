/*
 * Base activity that screens extend to share cleanup and setup. It releases any database listeners
 * and storage downloads that subclasses record in its two collections, but only when the activity
 * is destroyed. It passes system memory signals to Glide's image cache, and it empties that cache
 * whenever the activity stops. It also wraps the base context with Calligraphy so its fonts apply
 * to inflated views.
 */
package com.jalrotor.android.blo.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

    // Listeners and downloads released in onDestroy
    protected Map<DatabaseReference, ValueEventListener> mListeners = new HashMap<>();
    /**
     * Entries may be null; the cleanup loop skips them.
     */
    protected List<FileDownloadTask> mDownloadTasks = new ArrayList<>();

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTrimMemory(int level) {
        Timber.d("onTrimMemory : " + level);
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        Timber.d("onLowMemory");
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onStop() {
        Timber.d("onStop");
        super.onStop();
        // Cached images are dropped each time the activity leaves the screen, so they are loaded
        // again when it returns.
        Glide.get(this).clearMemory();
    }

    @Override
    protected void onDestroy() {
        Timber.d("onDestroy");
        super.onDestroy();
        // Map keys are references, so a second listener put under the same reference replaces the
        // first, and only the one left in the map is removed here.
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : mListeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        for (FileDownloadTask entry : mDownloadTasks) {
            // Only tasks still running are cancelled; finished or failed tasks are left alone.
            if (entry != null && entry.isInProgress())
                entry.cancel();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
