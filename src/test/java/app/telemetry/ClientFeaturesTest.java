/*
 * Checks that ClientFeatures.values holds only clientTelemetry, named CLIENT_TELEMETRY at version
 * 1. assertArrayEquals compares the elements with equals, so the same object passes.
 */
package app.telemetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.features.Feature;

import org.junit.Test;

public class ClientFeaturesTest {
  @Test public void valuesHoldTheBuiltTelemetryFeature() {
    assertArrayEquals(new Feature[] {ClientFeatures.clientTelemetry}, ClientFeatures.values);
    assertEquals("CLIENT_TELEMETRY", ClientFeatures.values[0].name);
    assertEquals(1L, ClientFeatures.values[0].version);
  }
}
