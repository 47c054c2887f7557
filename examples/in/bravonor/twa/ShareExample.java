/*
 * Reads the steps file as one JSON array and runs the steps in order against a single Device. Each
 * step's kind is the first key found among call, answer, fix and wait, checked in that order; a
 * step with none of these prints an empty object. A call still pending after its step is kept, and
 * reported on a line of its own after whichever later step finds it done.
 */
package in.bravonor.twa;

import android.os.SystemClock;

import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example, left out of the default test run: launches MainActivity under Robolectric
 * and plays the JSON steps file named by -Dsteps (page calls, answers to the system's prompts, GPS
 * fixes and waits), printing each step's result as one JSON line. */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {
  @Test public void play() throws Exception {
    // The app's clock starts at the real time, so "until" is a real epoch time in ms.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    JSONArray steps = new JSONArray(new String(
        Files.readAllBytes(Paths.get(System.getProperty("steps"))), StandardCharsets.UTF_8));
    Device device = new Device();
    // Insertion order reports calls that finish in the same step in the order they were made.
    Map<PluginCall, String> pending = new LinkedHashMap<>();
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = steps.getJSONObject(i), out = new JSONObject();
      if (step.has("call")) {
        String name = step.getString("call");
        JSONObject data = step.optJSONObject("data");
        PluginCall call = device.call(name, data == null ? "{}" : data.toString());
        out.put("call", name);
        if (call.isDone()) outcome(out, call);
        else { out.put("pending", true); pending.put(call, name); }
      } else if (step.has("answer")) {
        boolean ok = step.getBoolean("answer");
        out.put("answer", ok).put("prompt", device.answer(ok));
      } else if (step.has("fix")) {
        JSONObject fix = step.getJSONObject("fix");
        // Accuracy is 10 m when the step leaves acc out.
        device.fix(fix.getDouble("lat"), fix.getDouble("lng"), (float) fix.optDouble("acc", 10));
        out.put("fix", fix);
      } else if (step.has("wait")) {
        device.pass(Duration.ofSeconds(step.getLong("wait")));
        out.put("waited", step.getLong("wait"));
      }
      System.out.println(out);
      // Loops over a copy so finished calls can be removed from the map during the loop.
      for (PluginCall call : pending.keySet().toArray(new PluginCall[0])) {
        if (call.isDone()) System.out.println(outcome(new JSONObject().put("call", pending.remove(call)), call));
      }
    }
  }

  private static JSONObject outcome(JSONObject out, PluginCall call) throws JSONException {
    // A call with a result prints it; otherwise its error message and code are printed.
    if (call.getResult() != null) return out.put("result", call.getResult());
    return out.put("error", call.getErrorMessage()).put("code", call.getErrorCode());
  }
}
