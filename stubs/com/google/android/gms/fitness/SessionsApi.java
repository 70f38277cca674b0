// Stand-in for Google Fit's sessions API. The account has allowed Fit, so every insert succeeds;
// the inserted requests (session and data sets) are kept in insertedSessions, in order.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionsApi {
    public static final List<SessionInsertRequest> insertedSessions = new CopyOnWriteArrayList<>();

    public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        insertedSessions.add(request);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }
}
