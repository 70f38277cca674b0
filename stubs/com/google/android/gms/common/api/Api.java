// Stand-in for a Google Play services API handle (the Fitness.*_API constants): just its name.
package com.google.android.gms.common.api;

public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
