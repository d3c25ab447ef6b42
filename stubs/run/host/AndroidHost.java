package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/**
 * Stand-in for the device that hosts the app, on Robolectric: it does Android's part of a start,
 * a browser and a store that open VIEW links, and the user's answers to permission requests and
 * to screens started for a result.
 */
public class AndroidHost {
    private static final long STEP_MS = 50;
    private static ShadowActivity.PermissionsRequest answered;

    /**
     * Creates the manifest's content providers, as Android does at process start, then takes
     * AppActivity through create, start and resume.
     */
    public static ActivityController<AppActivity> start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        for (ProviderInfo provider : packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Class<? extends ContentProvider> type = Class.forName(provider.name).asSubclass(ContentProvider.class);
            Robolectric.buildContentProvider(type).create(provider);
        }
        addViewHandler(packageManager, new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
        addViewHandler(packageManager, new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"));
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static void addViewHandler(PackageManager packageManager, ComponentName component) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(packageManager).addActivityIfNotPresent(component);
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
    }

    /**
     * Lets the app work for the given time: the main looper runs, its clock keeps pace with the
     * app's timers, and the user answers what the app asks.
     */
    public static void runFor(Activity activity, long millis, boolean grantPermissions) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            answerUser(activity, grantPermissions);
            Thread.sleep(STEP_MS);
        } while (System.nanoTime() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerUser(Activity activity, boolean grantPermissions) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grantPermissions) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
            shadow.receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
        }
    }
}
