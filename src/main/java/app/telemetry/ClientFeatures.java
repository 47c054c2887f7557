package app.telemetry;

import app.features.Feature;

public abstract class ClientFeatures {
    public static final Feature clientTelemetry;

    public static final Feature[] values;

    static {
        clientTelemetry = new Feature("CLIENT_TELEMETRY", 1L);
        // Built after clientTelemetry is assigned; reversing these would store null in the array.
        values = new Feature[]{
                clientTelemetry
        };
    }
}
