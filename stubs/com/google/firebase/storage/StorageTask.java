// Stand-in for Firebase Storage's StorageTask: a Task whose work runs on a background thread and
// completes an inner TaskCompletionSource; listeners run on the main thread like any gms Task.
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

    StorageTask(final Callable<TResult> work) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mSource.trySetResult(work.call());
                } catch (Exception e) {
                    mSource.trySetException(e);
                }
            }
        });
    }

    public boolean isInProgress() {
        return !mSource.getTask().isComplete();
    }

    /** Cancels the task if it is still running; true when it was cancelled. */
    public boolean cancel() {
        if (!isInProgress()) return false;
        mCancellation.cancel();
        return mSource.getTask().isCanceled();
    }

    // Task, delegated to the inner task

    @Override
    public boolean isComplete() {
        return mSource.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mSource.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return mSource.getTask().isCanceled();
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
