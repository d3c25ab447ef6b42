/*
 * Fetches the player's Google account ID for the game and handles Google sign-out and access
 * revocation, replying to the game through NativeTool. A request comes in through handleGameEvent
 * and getUserID, which checks Google Play services on the UI thread and asks Credential Manager
 * for a Google ID token. Depending on the isCheckOldSDK flag in the request, the outcome is either
 * sent at once or passed to the legacy GoogleSignIn client. That client may launch a sign-in
 * screen whose result returns through onActivityResult. preInit must run before init, and init's
 * UI-thread runnable must have run before any other call, because the singleton's fields hold the
 * context, both clients and the IDs gathered across these asynchronous steps.
 */
package com.torvelor;

import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.cocos2dx.javascript.AppActivity;

import json.JsonHelper;
import json.JsonObject;

public class GoogleMgr {
    private static GoogleMgr instance;
    /**
     * Creates the single shared instance lazily on first call; all entry points are expected to go
     * through it so that the fields below are shared across callbacks.
     */
    public static GoogleMgr getInstance() {
        if (instance == null) {
            instance = new GoogleMgr();
        }
        return instance;
    }

    /**
     * Must be an AppActivity, since every UI-thread hop, activity-result launch and task listener
     * casts it to that type.
     */
    private Context mContext = null;
    private String TAG = "GoogleMgr";
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code used to launch the legacy sign-in screen; onActivityResult only handles results
     * carrying this same code.
     */
    private int RC_SIGN_IN = 6666;
    /**
     * Used both as the ID-token audience for the legacy client and as the server client ID in the
     * Credential Manager option.
     */
    private String serverClientID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    private CredentialManager mCredentialManager;
    /**
     * Chooses per request whether the legacy client is tried after Credential Manager; preInit
     * clears it and getUserID overwrites it from the request JSON.
     */
    private boolean mIsCheckOldSDK = false;
    /**
     * ID from the Credential Manager step of the current request, kept so the later legacy step
     * can send it alongside its own account ID.
     */
    private String mGoogleNewUserID = "";
    private String mGoogleOldUserID = "";
    /**
     * Set on the first logOut and checked on every later call so a logout is started at most once.
     */
    private boolean mIsStartLogout = false;
    /**
     * Shared by the timeout task and both clear-credential callbacks so that only the first of
     * them sends the logout reply.
     */
    private boolean mIsLogoutSuccess = false;

    public void preInit(Context context) {
        mContext = context;
        mIsCheckOldSDK = false;
    }

    public GoogleMgr() {

    }

    /**
     * Runs later on the UI thread, so mGoogleSignInClient and mCredentialManager stay null until
     * that runnable has run. The argument is ignored.
     */
    public void init(String str) {
        ((AppActivity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(serverClientID)
                        .requestEmail()
                        .build();

                mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);

                mCredentialManager = CredentialManager.create(mContext);
            }
        });

    }


    /**
     * If the JSON cannot be read, or lacks the key, the flag keeps its previous value, which is
     * false after preInit. Example: {"isCheckOldSDK":true} makes any Credential Manager result go
     * on to the legacy client.
     */
    private void getUserID(String data) {
        try {
            JsonObject obj = JsonHelper.parse(data);
            mIsCheckOldSDK = obj.getBoolean("isCheckOldSDK");
            Log.i(TAG, "getUserID checkOldSDKStatue = " + mIsCheckOldSDK);
        } catch (Exception e) {
            Log.i(TAG,"getUserID parse fail");
        }

        ((AppActivity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
                int status = gApi.isGooglePlayServicesAvailable(mContext);
                // The reply carries the numeric availability status as errCode, so the game can
                // tell why services are unusable.
                if (status != ConnectionResult.SUCCESS) {
                    sendResultData("", "", "", false, ""+status, "设备的googlePlay服务不可用");
                    return;
                }

                getUserIDByNewSDK();
            }
        });
    }

    private void getUserIDByNewSDK() {
        // Cleared so an ID from an earlier request cannot be reported with this one.
        mGoogleNewUserID = "";
        // Filtering by authorized accounts is off, so every Google account on the device is
        // offered, not only ones that signed in before. Auto-select is off, so the user always
        // picks an account.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(serverClientID)
                .setAutoSelectEnabled(false).build();

// Create the Credential Manager request
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption).build();

        // The listener only runs if this signal is cancelled, and it then replies with a failure
        // and errCode "-1".
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                Log.i(TAG, "CancellationSignal 用户取消了登录");
                sendResultData("", "", "", false, "-1", "用户取消了登录");
            }
        });
        //先用新的SDK判断
        mCredentialManager.getCredentialAsync(
                mContext,
                request,
                cancellationSignal,
                Executors.newSingleThreadExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        String msg = e.getMessage();
                        String errCode = e.getType();
                        Log.i(TAG, "getCredentialAsync 失败了,errCode=" + errCode + ",msg = " + msg);
                        //这里判断是否检测old sdk
                        if (mIsCheckOldSDK) {
                            getUserIDByOldSDK();
                        } else {
                            sendResultData("", "", "", false, "-1", "拉取登录失败或者用户取消");
                        }
                    }

                    @Override
                    public void onResult(@NonNull GetCredentialResponse getCredentialResponse) {
                        String errCode = "";
                        String errDesp = "";
                        String id = "";
                        boolean isSuccess = false;
                        // Handle the successfully returned credential.
                        Credential credential = getCredentialResponse.getCredential();
                        // Only a CustomCredential of the Google ID token type leads to a reply or
                        // to the legacy step; the other credential kinds are only logged.
                        if (credential instanceof PublicKeyCredential) {
                            String responseJson = ((PublicKeyCredential) credential).getAuthenticationResponseJson();
                            Log.i(TAG, "PublicKeyCredential responeName = " + responseJson);
                        } else if (credential instanceof PasswordCredential) {
                            PasswordCredential passwordCredentials = (PasswordCredential) credential;
                            String username = passwordCredentials.getId();
                            Log.i(TAG, "PasswordCredential userID = " + username);
                        } else if (credential instanceof CustomCredential) {
                            // If you are using a custom credential, handle the type and data
                            String tokenType = credential.getType();
                            Log.i(TAG, "CustomCredential tokenType = " + tokenType);
                            if (tokenType.equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                                try {
                                    GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                                    id = googleIdTokenCredential.getId();
                                    isSuccess = true;
                                    mGoogleNewUserID = id;
                                } catch (Exception e) {
                                    errCode = "-1";
                                    errDesp = "startLogin parse fail";
                                }
                                // The new-SDK ID is stored before the old-SDK check so that
                                // getUserIDByOldSDK and handleSignInResult can report both IDs
                                // together. The old SDK is also tried when parsing failed, with
                                // mGoogleNewUserID left empty.
                                if (mIsCheckOldSDK) {
                                    getUserIDByOldSDK();
                                } else {
                                    // userID is sent empty here and the Credential Manager ID
                                    // fills both newUserID and userEmail.
                                    sendResultData(id, "", id, isSuccess, errCode, errDesp);
                                }

                            }
                        }

                    }
                });
    }

    /**
     * Playing services are checked again because this step runs after an asynchronous callback,
     * not straight after getUserID's check.
     */
    private void getUserIDByOldSDK() {
        //再用旧的SDK判断
        ((AppActivity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
                int status = gApi.isGooglePlayServicesAvailable(mContext);
                if (status != ConnectionResult.SUCCESS) {
                    sendResultData("", "", "", false, ""+status, "设备的googlePlay服务不可用");
                    return;
                }

                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
                // A previously signed-in account is reported at once without any UI, pairing the
                // Credential Manager ID (possibly empty) with the legacy account ID and email.
                if (account != null) {
                    sendResultData(mGoogleNewUserID, account.getId(), account.getEmail(), true, "", "");
                } else {
                    // With no saved account the legacy sign-in screen is launched, and the result
                    // reaches handleSignInResult through onActivityResult.
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
                    if (signInIntent != null) {
                        ((AppActivity)mContext).startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                }
            }
        });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, so a failed task goes straight
            // to the catch block.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String id = account.getId();
            Log.w(TAG, "handleSignInResult:success userID=" + id);
            sendResultData(mGoogleNewUserID, account.getId(), account.getEmail(), true, "", "");
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode() + ", desp = " + e.getMessage());
            // When the old SDK fails but the new SDK gave an ID in this request, the result still
            // counts as success. That ID is sent as both newUserID and userEmail.
            if (mGoogleNewUserID == null || mGoogleNewUserID.isEmpty()) {
                sendResultData("", "", "", false, "" + e.getStatusCode(), "signInResult failed");
            } else {
                sendResultData(mGoogleNewUserID, "", mGoogleNewUserID, true, "", "");
            }
        }
    }

    /**
     * Builds the JSON reply for GOOGLE_SDK_GET_USERID_RESP. On success errCode is "0" and errDesp
     * is omitted. On failure both IDs are the literal string "null" and userEmail is empty, so a
     * call such as sendResultData("", "", "", false, "2", desc) yields errCode "2" with that
     * description.
     */
    private void sendResultData(String newUserID,String userID, String userEmail, boolean isLoginSuccess, String errCode, String errDesp) {
        Map<String, Object> param = new HashMap<>();
        if (isLoginSuccess) {
            param.put("newUserID", newUserID);
            param.put("userID", userID);
            param.put("userEmail", userEmail);
            param.put("errCode", "0");
        } else  {
            param.put("newUserID", "null");
            param.put("userID", "null");
            param.put("userEmail", "");
            param.put("errCode", errCode);
            param.put("errDesp", errDesp);
        }

        String data = JsonHelper.toJson(param);
        NativeTool.getInstance().sendMsgToGame(GameEventType.GOOGLE_SDK_GET_USERID_RESP.getValue(),data);
    }

    /**
     * Clears Credential Manager state and makes sure the game gets one USER_LOGOUT_RESP even if
     * the clear never completes.
     */
    private void startLogOutByNewSDK() {
        ClearCredentialStateRequest clearCredentialStateRequest = new ClearCredentialStateRequest();
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                Log.i(TAG, "startLogOut cancel");
                NativeTool.getInstance().sendMsgToGame(GameEventType.USER_LOGOUT_RESP.getValue(),"");
            }
        });

        // Fallback reply after 1500 ms: if clearing takes 3 s, the game is answered at 1.5 s and
        // the later callback sends nothing because the flag is already set.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!mIsLogoutSuccess) {
                    mIsLogoutSuccess = true;
                    NativeTool.getInstance().sendMsgToGame(GameEventType.USER_LOGOUT_RESP.getValue(),"");
                }

            }
        }, 1500L);
        mCredentialManager.clearCredentialStateAsync(clearCredentialStateRequest,
                cancellationSignal,
                Executors.newSingleThreadExecutor(),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onError(@NonNull ClearCredentialException e) {
                        Log.i(TAG, "startLogOut fail");
                        if (!mIsLogoutSuccess) {
                            mIsLogoutSuccess = true;
                            NativeTool.getInstance().sendMsgToGame(GameEventType.USER_LOGOUT_RESP.getValue(),"");
                        }
                    }

                    @Override
                    public void onResult(Void unused) {
                        Log.i(TAG, "startLogOut success");
                        if (!mIsLogoutSuccess) {
                            mIsLogoutSuccess = true;
                            NativeTool.getInstance().sendMsgToGame(GameEventType.USER_LOGOUT_RESP.getValue(),"");
                        }
                    }
                });
    }



    private void bindAccount() {

    }

    public void delAccount() {

        // Revokes the legacy client's access and replies with USER_LOGOUT_RESP whether or not the
        // revoke succeeded; the listener is tied to the activity's lifecycle.
        mGoogleSignInClient.revokeAccess()
                .addOnCompleteListener((AppActivity)mContext, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        NativeTool.getInstance().sendMsgToGame(GameEventType.USER_LOGOUT_RESP.getValue(),"");
                    }
                });
    }

    /**
     * Must be forwarded from the activity's own onActivityResult; results with any other request
     * code are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    public void logOut(String str) {
        if (mIsStartLogout) {
            Log.i(TAG, "已经发起过退出了，不要重复退!!!");
            return;
        }

        mIsStartLogout = true;

        // The in-app purchase side is told to exit before any sign-out step starts.
        GoogleIAP.getInstance().exitGame();

        // The legacy sign-out has an empty listener, so the reply to the game depends only on
        // startLogOutByNewSDK.
        mGoogleSignInClient.signOut().addOnCompleteListener((AppActivity)mContext,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });


        startLogOutByNewSDK();
    }


    /**
     * Expects JSON with string fields eventType and msg; only GOOGLE_SDK_GET_USERID is acted on,
     * and its msg is handed on as the JSON that carries isCheckOldSDK.
     */
    public void handleGameEvent(String str) {
        JsonObject obj = JsonHelper.parse(str);
        String eventType = obj.getString("eventType");
        String msg = obj.getString("msg");
        if (eventType.equals(GameEventType.GOOGLE_SDK_GET_USERID.getValue())) {
            getUserID(msg);
        }
    }
}
