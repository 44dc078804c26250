// Stand-in for Firebase Storage's StorageTask: a Task whose work runs on a background thread and
// completes an inner TaskCompletionSource; listeners run on the main thread like any gms Task.
// A cancelled task calls no success or failure listener.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Listener kinds not overridden here, such as complete listeners and continuations, fall back to
 * the gms Task defaults, which throw UnsupportedOperationException; the library's StorageTask
 * implements those and also offers pause, resume and progress listeners.
 */
public abstract class StorageTask<TResult> extends Task<TResult> {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "storage-download");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final CancellationTokenSource mCancellation = new CancellationTokenSource();
    private final TaskCompletionSource<TResult> mSource = new TaskCompletionSource<>(mCancellation.getToken());
    private final Object mLock = new Object();
    private volatile boolean mCanceled;

    StorageTask(final Callable<TResult> work) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TResult result = null;
                Exception error = null;
                try {
                    result = work.call();
                } catch (Exception e) {
                    // The work's own exception is handed on unchanged, while the library reports
                    // storage failures as StorageException.
                    error = e;
                }
                synchronized (mLock) {
                    // A cancelled task takes no result
                    if (mCanceled) return;
                    if (error == null) mSource.trySetResult(result);
                    else mSource.trySetException(error);
                }
            }
        });
    }

    public boolean isInProgress() {
        return !mCanceled && !mSource.getTask().isComplete();
    }

    /** Cancels the task if it is still running; true when it was cancelled. */
    public boolean cancel() {
        synchronized (mLock) {
            if (!isInProgress()) return false;
            mCanceled = true;
        }
        // gms turns the inner task cancelled on the main thread, then calls its canceled listeners
        mCancellation.cancel();
        return true;
    }

    // Task, delegated to the inner task

    @Override
    public boolean isComplete() {
        return mCanceled || mSource.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mSource.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public TResult getResult() {
        return mSource.getTask().getResult();
    }

    @Override
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        return mSource.getTask().getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return mSource.getTask().getException();
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        mSource.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        mSource.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        mSource.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    // Tasks.await waits through this one
    @Override
    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        mSource.getTask().addOnCanceledListener(executor, listener);
        return this;
    }
}
