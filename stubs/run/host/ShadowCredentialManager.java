package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.concurrent.Executor;

/**
 * Stand-in for the device's credential provider, Google's, which is not rebuilt: a request with a
 * Google ID option is answered with the Google account that ShadowPlayServices names, as the
 * googleid library builds its credential. Every other request goes to Android's credential
 * service as before.
 */
@Implements(value = CredentialManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ShadowCredentialManager {
    @RealObject
    private CredentialManager realManager;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        boolean googleId = request.getCredentialOptions().stream()
                .anyMatch(option -> GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType()));
        if (ShadowPlayServices.userId == null || !googleId) {
            reflector(ManagerReflector.class, realManager).getCredential(context, request, cancellationSignal, executor, callback);
            return;
        }
        // Google's provider gives the account's email as the credential's id.
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(ShadowPlayServices.email)
                .setIdToken(ShadowPlayServices.idToken())
                .build();
        GetCredentialResponse response = new GetCredentialResponse(new Credential(credential.getType(), credential.getData()));
        executor.execute(() -> callback.onResult(response));
    }

    @ForType(CredentialManager.class)
    private interface ManagerReflector {
        @Direct
        void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback);
    }
}
