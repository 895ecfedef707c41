/*
 * Adapts a TaskCall into an ApiCall whose outcome lands in a TaskCompletion. run passes the
 * connection's client and the completer to the call's remote operation. Failures along the way are
 * routed into the same completer as exceptions, except a DeadObjectException, which escapes to the
 * caller. register ties the call to a tracker: it records the completer there and hooks a
 * completion listener onto the completer's task.
 */
package com.norterio.drivosdk;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskExecutors;

public final class ClientCall extends ApiCall {
    public final TaskCompletion completer;
    public final TaskCall taskCall;
    public final StatusMapper statusMapper;

    /**
     * The int goes to ApiCall unchanged; the value 2 is also checked here against the call's
     * auto-resolve flag, so a bad combination fails at construction and never reaches run.
     */
    public ClientCall(int i, TaskCall call, TaskCompletion taskCompletionSource, StatusMapper mapper) {
        super(i);
        this.completer = taskCompletionSource;
        this.taskCall = call;
        this.statusMapper = mapper;
        if (i == 2 && call.autoResolveMissingFeatures) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
        }
    }

    @Override
    public final boolean shouldAutoResolveMissingFeatures(ClientConnection connection) {
        return this.taskCall.autoResolveMissingFeatures;
    }

    @Override
    public final Feature[] getRequiredFeatures(ClientConnection connection) {
        return this.taskCall.features;
    }

    @Override
    public final void failWithStatus(Status status) {
        // Only a null check: a missing mapper throws NullPointerException before any exception is
        // set on the completer.
        this.statusMapper.getClass();
        ApiException exception;
        // A status that carries a resolution becomes a ResolvableApiException, so callers can
        // tell it apart from a plain ApiException.
        if (status.getResolution() != null) {
            exception = new ResolvableApiException(status);
        } else {
            exception = new ApiException(status);
        }
        this.completer.setException(exception);
    }

    @Override
    public final void failWithException(RuntimeException runtimeException) {
        this.completer.setException(runtimeException);
    }

    @Override
    public final void run(ClientConnection connection) {
        try {
            ((RemoteCall) this.taskCall.source.remoteCall).accept(connection.client, this.completer);
        } catch (DeadObjectException e) {
            // rethrow throws the original DeadObjectException itself and never returns; the throw
            // keyword only satisfies Java's flow rules.
            throw rethrow(e);
        } catch (RemoteException e2) {
            // Other remote failures become a Status and go through failWithStatus, so they surface
            // as ApiException or ResolvableApiException.
            failWithStatus(ApiCall.statusFromRemoteException(e2));
        } catch (RuntimeException runtimeException) {
            this.completer.setException(runtimeException);
        }
    }

    @Override
    public final void register(CallTracker tracker, boolean z) {
        // Keyed by completer, so registering the same completer again replaces its flag instead of
        // adding a second entry.
        tracker.pendingCalls.put(this.completer, Boolean.valueOf(z));
        TaskState task = this.completer.task;
        CompletionAdapter adapter = new CompletionAdapter(16, tracker, this.completer, false);
        task.getClass();
        // The adapter runs on the main thread's executor, not on the caller's thread.
        CompletionListener completionListener = new CompletionListener(TaskExecutors.MAIN_THREAD, adapter);
        task.listeners.add(completionListener);
        task.flushListeners();
    }

    // Lets the checked exception escape without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
