// Stand-in for Google Fit's entry point: the API handles a client is built with, and the sessions
// API.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public class Fitness {
    public static final Api SENSORS_API = new Api("Fitness.SENSORS_API");
    public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API");
    public static final Api RECORDING_API = new Api("Fitness.RECORDING_API");
    public static final Api CONFIG_API = new Api("Fitness.CONFIG_API");

    public static final SessionsApi SessionsApi = new SessionsApi();
}
