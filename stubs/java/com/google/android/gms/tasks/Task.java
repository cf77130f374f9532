/*
 * Stand-in for Google Play services Tasks' Task (called members only). A task is finished with a
 * result or an exception; listeners added to a finished task are called at once, listeners added
 * before are called when it finishes, on the thread that finishes it.
 * forResult, forException, pending, complete and fail are the stand-in's own way to make and
 * finish tasks (used by the other stand-ins).
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private boolean finished;
    private TResult result;
    private Exception exception;
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<OnSuccessListener<? super TResult>>();
    private final List<OnFailureListener> failureListeners = new ArrayList<OnFailureListener>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<T>();
        task.complete(result);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<T>();
        task.fail(exception);
        return task;
    }

    public static <T> Task<T> pending() {
        return new Task<T>();
    }

    public void complete(TResult result) {
        // A repeat finish is ignored here, as with TaskCompletionSource.trySetResult; its
        // setResult throws instead.
        if (finished) {
            return;
        }
        finished = true;
        this.result = result;
        for (OnSuccessListener<? super TResult> listener : new ArrayList<OnSuccessListener<? super TResult>>(successListeners)) {
            listener.onSuccess(result);
        }
        successListeners.clear();
        failureListeners.clear();
    }

    public void fail(Exception exception) {
        if (finished) {
            return;
        }
        finished = true;
        this.exception = exception;
        for (OnFailureListener listener : new ArrayList<OnFailureListener>(failureListeners)) {
            listener.onFailure(exception);
        }
        successListeners.clear();
        failureListeners.clear();
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Listeners run synchronously here, on the adding or the finishing thread; Play services
        // runs them on the main thread.
        if (!finished) {
            successListeners.add(listener);
        } else if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!finished) {
            failureListeners.add(listener);
        } else if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    /** The result; throws the task's exception when it is of the given type. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (!finished) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            // Play services wraps the exception in RuntimeExecutionException instead.
            throw new RuntimeException(exception);
        }
        return result;
    }
}
