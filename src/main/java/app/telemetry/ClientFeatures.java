/*
 * Holds the client telemetry feature constant and an array listing it.
 */
package app.telemetry;

import app.features.Feature;

public abstract class ClientFeatures {
    public static final Feature clientTelemetry = new Feature("CLIENT_TELEMETRY", 1L);

    /**
     * Holds the same instance as clientTelemetry, not a copy.
     */
    public static final Feature[] values = {clientTelemetry};
}
