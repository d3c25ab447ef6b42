/*
 * Connects the game to Facebook login, the Graph "me" request and Facebook page links. The game
 * sends JSON into handleGameEvent, which reads eventType and msg and, on the UI thread, starts the
 * login lookup, a group jump or a contact link. init must run before any login, because it creates
 * the callback manager that onActivityResult feeds and that delivers results to loginCallFunc.
 * Each login outcome goes back to the game as a FACEBOOK_SDK_GET_USERID_RESP message. After a
 * success, RequestData sends email and id as a second, later message.
 */
package com.torvelor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import json.JsonHelper;
import json.JsonObject;

/**
 * Bridges the game and the Facebook SDK. preInit must receive the AppActivity before any other
 * call, because event dispatch and login cast mContext to AppActivity.
 */
public class FacebookMgr {
	/**
	 * Created on the first getInstance call and then shared, so the context and callback manager
	 * set on it persist for every later caller.
	 */
	private static FacebookMgr instance;

	public static FacebookMgr getInstance() {
		if(instance == null) {
			instance = new FacebookMgr();
		}
		return instance;
	}

	public void preInit(Context context) {
		mContext = context;
	}

	private Context mContext = null;
	private String TAG = "FacebookMgr";

	// Facebook Callback Manager
	private CallbackManager callbackManager;
	/***
	 * 获取facebook的UserID
	 */
	private FacebookCallback loginCallFunc = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {				
			Profile.fetchProfileForCurrentAccessToken();
			AccessToken accessToken = loginResult.getAccessToken();
			String userID = accessToken.getUserId();
			Log.i(TAG, "facebook login sucess, , userID = " + userID);
			// errCode "0" marks success; onCancel sends "-2" and onError "-3" plus errDesp, all
			// under the same event, so the game tells outcomes apart by errCode.
			Map<String,Object> msgMap = new HashMap<>();
			msgMap.put("userID", userID);
			msgMap.put("errCode", "0");
			String jMsg= JsonHelper.toJson(msgMap);

			NativeTool.getInstance().sendMsgToGame(GameEventType.FACEBOOK_SDK_GET_USERID_RESP.getValue(), jMsg);		
			// The userID reply is sent first; the Graph request runs asynchronously, so its email
			// notify always arrives after it.
			RequestData(accessToken);
		}

		@Override
		public void onCancel() {
			Log.i(TAG, "facebook login fail by cancel");
			Map<String,Object> msgMap = new HashMap<>();
			// Failure replies carry the literal string "null" as userID, not a JSON null.
			msgMap.put("userID", "null");
			msgMap.put("errCode", "-2");
			String jMsg= JsonHelper.toJson(msgMap);
			NativeTool.getInstance().sendMsgToGame(GameEventType.FACEBOOK_SDK_GET_USERID_RESP.getValue(), jMsg);
		}

		@Override
		public void onError(@NotNull FacebookException error) {
			Log.i(TAG, "facebook login error,e = " + error.toString());
			Map<String,Object> msgMap = new HashMap<>();
			msgMap.put("userID", "null");
			msgMap.put("errCode", "-3");
			msgMap.put("errDesp", error.toString());
			String jMsg= JsonHelper.toJson(msgMap);	
			NativeTool.getInstance().sendMsgToGame(GameEventType.FACEBOOK_SDK_GET_USERID_RESP.getValue(), jMsg);
		}
	};

	/**
	 * 服务器拉取邮件信息
	 * @param token
	 */
	private void RequestData(AccessToken token){
		// Only email and id are read from the reply. An absent email is sent as "". getString
		// throws when id is absent, and then the exception is printed and no notify is sent.
		GraphRequest request = GraphRequest.newMeRequest(
			token, new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(@Nullable JSONObject object, @Nullable GraphResponse response) {
					// The fields are read from response.getJSONObject(), not from the object
					// parameter; when that returns null, nothing is sent.
					JSONObject json = response.getJSONObject();
					if (null != json) {
						try {
							String fbEmail = json.optString("email");
							String fbUserID = json.getString("id");
							if(null == fbEmail || fbEmail.length() <= 0) {
								fbEmail = "";
							}
							
							if(null == fbUserID || fbUserID.length() <= 0) {
								fbUserID = "";
							}

							Map<String,Object> msgMap = new HashMap<>();
							msgMap.put("fbEmail",fbEmail);
							msgMap.put("fbUserID",fbUserID);
							String jMsg= JsonHelper.toJson(msgMap);
							NativeTool.getInstance().sendMsgToGame(GameEventType.FACEBOOK_SDK_USER_EMAIL_NOTIFY.getValue(), jMsg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});

			Bundle parameters = new Bundle();
			parameters.putString("fields", "id,name,link,email,picture");
			request.setParameters(parameters);
			// Returns at once; onCompleted runs later, when the Graph reply arrives.
			request.executeAsync();
		}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// callbackManager is only assigned in init, so init has to run before any login result is
		// forwarded here.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

		
	/*
	 * 游戏内部事件回调转发
	 */
	public void handleGameEvent(String jMsg) {
		JsonObject json = JsonHelper.parse(jMsg);
		final String eventType = json.getString("eventType");
		final String msg = json.getString("msg");

		// Dispatch is moved onto the UI thread, where getLoginCode may start the login screen and
		// the link methods start activities.
		AppActivity activity = (AppActivity) mContext;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An eventType that matches none of the three branches is ignored; getLoginCode
				// does not use msg.
				if (eventType.equals(GameEventType.FACEBOOK_SDK_GET_USERID.getValue())) {
					getLoginCode();
				} else if (eventType.equals(GameEventType.FACEBOOK_SDK_JUMP_GROUP.getValue())) {
					jumpGroup(msg);
				} else if (eventType.equals(GameEventType.FACEBOOK_SDK_CONTACT_IM.getValue())) {
					ContactIM(msg);
				}
			}
		});
	}


	public void init(String jMsg) {
		// Each call makes a new manager and registers loginCallFunc with it; onActivityResult
		// forwards only to the newest one.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, loginCallFunc);		
	}


	public void logOut(String jMsg) {
		// Once the SDK login is cleared, the next GET_USERID request finds no token and starts the
		// login flow again.
		LoginManager.getInstance().logOut();
	}


	/**
	 * 与IM联系
	 * @param jMsg
	 */
	private void ContactIM(String jMsg)
	{
		JsonObject json = JsonHelper.parse(jMsg);
		final String homePage = json.getString("url");
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(homePage));
		try {
			// If no installed app handles the URL, startActivity throws, and the error is logged
			// with nothing sent to the game.
			mContext.startActivity(intent);
		}catch (Exception e){
			Log.e(TAG, "facebook ContactIM erro");
		}
	}

	/**
	 * 拉取到facebook登录信息
	 */
	private void getLoginCode() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// A token that exists but has expired counts as logged out, so the login screen opens and
		// its result comes back through loginCallFunc.
		boolean isLogin = accessToken != null && !accessToken.isExpired();
		if(isLogin) {
			String userID = accessToken.getUserId();
			Log.i(TAG, "facebook has login , userID = " + userID);
			Map<String,Object> msgMap = new HashMap<>();
			msgMap.put("userID", userID);
			msgMap.put("errCode", "0");
			String jMsg= JsonHelper.toJson(msgMap);

			NativeTool.getInstance().sendMsgToGame(GameEventType.FACEBOOK_SDK_GET_USERID_RESP.getValue(), jMsg);		
			RequestData(accessToken);
		}else {
			LoginManager.getInstance().logInWithReadPermissions((AppActivity) mContext,
				Arrays.asList("public_profile", "email"));
		}
	}

	/**
	 * 跳转facebook群
	 * @param jMsg
	 */
	private void jumpGroup(String jMsg) {
		JsonObject json = JsonHelper.parse(jMsg);
		String homePage = json.getString("url");
		String fbid = json.getString("fbID");
		String facebookUrl = getFacebookUrl(fbid,homePage);
		Intent targetFbIntent = new Intent(Intent.ACTION_VIEW);
		targetFbIntent.setData(Uri.parse(facebookUrl));
		try {
			// When no app resolves the URI, the jump silently does nothing and nothing is logged.
			if (targetFbIntent.resolveActivity(mContext.getPackageManager()) != null) {
				mContext.startActivity(targetFbIntent);
			}
		}catch (Exception e){
			Log.e(TAG, "facebook jumpGroup erro");
		}
	}


	/**
	 * 生成facebook链接
	 * @param fbid
	 * @param homePage
	 * @return
	 */
	private String getFacebookUrl(String fbid,String homePage) {
	    String facebookUrl;
	    try {
	        int versionCode = mContext.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
	        if (versionCode >= 3002850) {
	            facebookUrl =  "fb://facewebmodal/f?href=" +	homePage;
	        }else {
				facebookUrl = "fb://page/" + fbid;
			}
	    } catch (PackageManager.NameNotFoundException e) {
			// Without the Facebook app, the plain homePage URL is opened in whatever app handles
			// it.
			facebookUrl = homePage;
			Log.i(TAG, "facebook not install");
	    }
	    return facebookUrl;
	}
}
