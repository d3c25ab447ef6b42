package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services and its Google sign-in, which are not rebuilt: the device has
 * Play services when a run or a test names the Google account on it, and then its sign-in screen
 * answers with that account. The availability check that takes no version asks this one.
 */
@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowPlayServices {
    /** The Google account on the device, or null when the device has no Play services. */
    public static String userId;
    public static String email;

    @RealObject
    private GoogleApiAvailability realAvailability;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        if (userId == null) {
            return reflector(AvailabilityReflector.class, realAvailability).isGooglePlayServicesAvailable(context, minApkVersion);
        }
        return ConnectionResult.SUCCESS;
    }

    /** An ID token that names the account: a JWT whose payload carries its id and email, unsigned. */
    public static String idToken() {
        try {
            JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com").put("sub", userId).put("email", email);
            return jwtPart("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + jwtPart(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String jwtPart(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** What the sign-in screen returns when the user picks the account, as the library's screen builds it. */
    public static Intent signIn() {
        long expiresAt = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TimeUnit.HOURS.toSeconds(1);
        // id, ID token, email, display, given and family name, photo, expiry in seconds, obfuscated id, granted scopes
        GoogleSignInAccount account = GoogleSignInAccount.zaa(userId, idToken(), email, null, null, null, null,
                expiresAt, userId, new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    @ForType(GoogleApiAvailability.class)
    private interface AvailabilityReflector {
        @Direct
        int isGooglePlayServicesAvailable(Context context, int minApkVersion);
    }
}
