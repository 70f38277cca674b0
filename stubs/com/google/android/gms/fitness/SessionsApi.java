// Stand-in for Google Fit's sessions API. A client that is not connected is refused, as Play
// services refuse it. The account has allowed Fit, so every other insert succeeds;
// the inserted requests (session and data sets) are kept in insertedSessions, in order. A test may
// make inserts fail with TEST_HOOK_STATUS_CODE.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionsApi {
    public static final List<SessionInsertRequest> insertedSessions = new CopyOnWriteArrayList<>();

    /**
     * Test hook only: the status code inserts answer with. SUCCESS unless a test sets another
     * (5000: the account has withdrawn the app's Fit permission); a failed insert is not kept.
     */
    public static volatile int TEST_HOOK_STATUS_CODE = Status.SUCCESS;

    public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (TEST_HOOK_STATUS_CODE == Status.SUCCESS) {
            insertedSessions.add(request);
        }
        return new PendingResult<>(new Status(TEST_HOOK_STATUS_CODE));
    }
}
