// Stand-in for the sign-in service behind Android's Credential Manager, for which Robolectric has
// no shadow: it answers "no credential" unless a test's own call sets a response or an error.
// Registered in robolectric.properties.
package shadows;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The request, context and cancellation signal are ignored, unlike the platform, which queries
 * credential providers and honors cancel; a set response always wins over a set error.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  private static GetCredentialResponse response;
  private static GetCredentialException error;

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
      Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    GetCredentialResponse r = response;
    GetCredentialException e = error != null ? error
        : new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential available");
    executor.execute(() -> { if (r != null) callback.onResult(r); else callback.onError(e); });
  }

  /** The credential that the next requests get. */
  public static synchronized void setResponse(GetCredentialResponse r) { response = r; }

  /** The error that the next requests get while no response is set. */
  public static synchronized void setError(GetCredentialException e) { error = e; }

  @Resetter
  public static synchronized void reset() { response = null; error = null; }
}
