// Stand-in for a Google Fit session: name, identifier, description and time span.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class Session {
    private String name;
    private String identifier;
    private String description;
    private long startNanos;
    private long endNanos;

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public static class Builder {
        private final Session session = new Session();

        public Builder setName(String name) {
            session.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            session.identifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            session.description = description;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            session.startNanos = unit.toNanos(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            session.endNanos = unit.toNanos(time);
            return this;
        }

        /**
         * build() returns the builder's one Session, so setters called later still change it;
         * Google Fit's build() makes a new, immutable session.
         */
        public Session build() {
            return session;
        }
    }
}
