package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.GraphRequest;
import com.facebook.login.LoginClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Facebook's sign-in and Graph API, which are not rebuilt: the device's user signs in
 * to the account that a run or a test names, and the Graph API answers that account's "me"
 * request, in-process where the SDK opens its connection, with the asked fields that the account
 * has (id, email). Every other Graph request goes out as the SDK opens it, and fails with no
 * network.
 */
@Implements(className = "com.facebook.GraphRequest$Companion", isInAndroidSdk = false)
public class ShadowGraphApi {
    /** The account that the user signs in to, or null when the user backs out of the login. */
    public static String userId;
    public static String email;
    private static final Set<String> issuedTokens = new HashSet<>();

    @RealObject
    private GraphRequest.Companion realCompanion;

    /** The account's sign-in for a login request: a token with the app id and the asked permissions. */
    public static LoginClient.Result signIn(LoginClient.Request request) {
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        long now = System.currentTimeMillis();
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), userId, request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(now + TimeUnit.DAYS.toMillis(60)),
                new Date(now), new Date(now + TimeUnit.DAYS.toMillis(90)));
        return LoginClient.Result.Companion.createTokenResult(request, accessToken);
    }

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = reflector(CompanionReflector.class, realCompanion).createConnection(url);
        Map<String, String> query = query(url);
        if (userId == null || !url.getHost().startsWith("graph.") || !url.getPath().matches("(/v[0-9.]+)?/me")
                || !issuedTokens.contains(query.get("access_token"))) {
            return connection;
        }
        JSONObject me = new JSONObject();
        try {
            List<String> fields = Arrays.asList(String.valueOf(query.get("fields")).split(","));
            if (fields.contains("id")) {
                me.put("id", userId);
            }
            if (fields.contains("email") && email != null) {
                me.put("email", email);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = me.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection answer = new HttpURLConnection(url) {
            @Override
            public void connect() {
                connected = true;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public int getResponseCode() {
                return HTTP_OK;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        };
        // The headers that the SDK set on the connection it opened, which it reads back.
        connection.getRequestProperties().forEach((key, values) -> answer.setRequestProperty(key, values.get(0)));
        return answer;
    }

    private static Map<String, String> query(URL url) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (url.getQuery() != null) {
            for (String pair : url.getQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    @ForType(className = "com.facebook.GraphRequest$Companion")
    private interface CompanionReflector {
        @Direct
        HttpURLConnection createConnection(URL url);
    }
}
