package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.cocos2dx.javascript.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;

/**
 * Stand-in for the device that hosts the app, on Robolectric: it does Android's part of a start,
 * a browser and a store that open VIEW links, the store's billing service, and the user's answers
 * to permission requests, to the store's purchase screen and to screens started for a result.
 */
public class AndroidHost {
    private static final long STEP_MS = 50;
    /** The store's billing service of the running app. */
    public static StoreBillingService store;

    /**
     * Creates the manifest's content providers, as Android does at process start, then takes
     * AppActivity through create, start and resume, on a device with the store or without it.
     */
    public static ActivityController<AppActivity> start(boolean withStore) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Normal permissions are granted at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        PackageManager packageManager = app.getPackageManager();
        for (ProviderInfo provider : packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Class<? extends ContentProvider> type = Class.forName(provider.name).asSubclass(ContentProvider.class);
            Robolectric.buildContentProvider(type).create(provider);
        }
        addViewHandler(packageManager, new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
        addViewHandler(packageManager, new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"));
        if (withStore) {
            installStore(app, packageManager);
        }
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** The store's billing service, listed for the library's bind intent and handed over when it binds. */
    private static void installStore(Application app, PackageManager packageManager) throws Exception {
        store = new StoreBillingService(app);
        ComponentName billing = new ComponentName(StoreBillingService.PACKAGE, "com.android.vending.billing.InAppBillingService");
        shadowOf(packageManager).addServiceIfNotPresent(billing);
        shadowOf(packageManager).addIntentFilterForService(billing, new IntentFilter(StoreBillingService.BIND_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StoreBillingService.BIND_ACTION).setPackage(StoreBillingService.PACKAGE).setComponent(billing), billing, store);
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
     * real time that the app's timers run on, and the user answers what the app asks.
     */
    public static void runFor(Activity activity, long millis, boolean grantPermissions) throws InterruptedException {
        Clock clock = Clock.systemUTC();
        long start = clock.millis();
        long advanced = 0;
        while (advanced < millis) {
            Thread.sleep(STEP_MS);
            long elapsed = clock.millis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - advanced));
            advanced = elapsed;
            answerUser(activity, grantPermissions);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers what the app has asked the user: a permission request as the command's setting
     * says, through the activity's result as Android delivers it, Facebook's and Google's sign-in
     * screens with the account that the run names, and any other screen started for a result with
     * RESULT_CANCELED, as when the user backs out.
     */
    public static void answerUser(Activity activity, boolean grantPermissions) {
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.peekNextStartedActivity();
        if (started != null && started.getComponent() != null
                && ProxyBillingActivity.class.getName().equals(started.getComponent().getClassName())) {
            answerPurchase(shadow.getNextStartedActivity());
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
            Bundle facebookLogin = forResult.intent.getBundleExtra(LoginFragment.REQUEST_KEY);
            if (facebookLogin != null && ShadowGraphApi.userId != null) {
                LoginClient.Request request = facebookLogin.getParcelable(LoginFragment.EXTRA_REQUEST);
                shadow.receiveResult(forResult.intent, Activity.RESULT_OK,
                        new Intent().putExtra(LoginFragment.RESULT_KEY, ShadowGraphApi.signIn(request)));
                continue;
            }
            ComponentName screen = forResult.intent.getComponent();
            if (screen != null && SignInHubActivity.class.getName().equals(screen.getClassName()) && ShadowPlayServices.userId != null) {
                shadow.receiveResult(forResult.intent, Activity.RESULT_OK, ShadowPlayServices.signIn());
                continue;
            }
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) {
                shadow.receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
                continue;
            }
            String[] names = forResult.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grantPermissions) {
                shadowOf(activity.getApplication()).grantPermissions(names);
            }
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                    ClassParameter.from(String.class, "@android:requestPermissions:"),
                    ClassParameter.from(int.class, forResult.requestCode),
                    ClassParameter.from(int.class, Activity.RESULT_OK),
                    ClassParameter.from(Intent.class, answer),
                    ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        }
    }

    /**
     * The billing library's screen starts the store's purchase screen from its buy intent for a
     * result; the store answers it, and the library's screen finishes with that answer.
     */
    private static void answerPurchase(Intent proxy) {
        Activity screen = Robolectric.buildActivity(ProxyBillingActivity.class, proxy).setup().get();
        PendingIntent buy = proxy.getParcelableExtra("BUY_INTENT");
        Intent answer = store.answerPurchaseScreen(shadowOf(buy).getSavedIntent());
        int resultCode = answer.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, resultCode, answer);
    }
}
