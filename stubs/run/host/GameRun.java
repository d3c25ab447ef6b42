package host;

import android.content.Intent;
import android.os.Bundle;

import com.torvelor.NativeTool;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: stand-in for the engine that runs the game, on Robolectric's Android. It starts the
 * app, makes the game's bridge calls read from a file, one "EVENT_TYPE MSG" a line, and prints
 * what the game receives, the tracks it is handed and the activities the app starts, with the
 * intent that a chooser shares.
 * Settings: -Dcalls=FILE, -Dgrant=true to grant permission requests (refused by default),
 * -Dfacebook=USERID,EMAIL for the Facebook account that the user signs in with (the user backs out
 * of the login by default), -Dgoogle=USERID,EMAIL for the Google account on the device (by default
 * it has no Play services), -Dlinger=SECONDS to keep running after the last call.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {
    public static void main(String[] args) {
        // What the libraries and the app log to the error stream is left out; a failed run is shown.
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Result result = JUnitCore.runClasses(GameRun.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace(err);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        PrintStream screen = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        // Only the game's and the device's side is shown: the bridge's and the engine's lines.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.startsWith("eventCenter.") || line.startsWith("track ")) {
                    screen.println(line);
                }
            }
        });
        boolean grant = Boolean.getBoolean("grant");
        long linger = Long.getLong("linger", 6);
        String[] facebook = System.getProperty("facebook", "").split(",", 2);
        ShadowGraphApi.userId = facebook[0].isEmpty() ? null : facebook[0];
        ShadowGraphApi.email = facebook.length > 1 ? facebook[1] : null;
        String[] google = System.getProperty("google", "").split(",", 2);
        ShadowPlayServices.userId = google[0].isEmpty() ? null : google[0];
        ShadowPlayServices.email = google.length > 1 ? google[1] : null;
        AppActivity activity = AndroidHost.start(true).get();
        // The app's start finishes, the store's connection among it, before the game calls.
        AndroidHost.runFor(activity, 200, grant);
        for (String call : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (call.isBlank()) {
                continue;
            }
            String[] parts = call.split(" ", 2);
            NativeTool.handleGameEvent(parts[0], parts.length > 1 ? parts[1] : "");
            AndroidHost.runFor(activity, 200, grant);
            printStarted(activity, screen);
        }
        AndroidHost.runFor(activity, linger * 1000, grant);
        printStarted(activity, screen);
    }

    private static void printStarted(AppActivity activity, PrintStream screen) {
        Intent intent;
        while ((intent = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            StringBuilder text = new StringBuilder("activity ").append(intent.getAction());
            text.append(" data=").append(intent.getData()).append(" type=").append(intent.getType());
            text.append(" package=").append(intent.getPackage());
            if (intent.getComponent() != null) {
                text.append(" component=").append(intent.getComponent().flattenToShortString());
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    text.append(' ').append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
                }
            }
            screen.println(text);
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (shared != null) {
                screen.println("  shares type=" + shared.getType() + " text=" + shared.getStringExtra(Intent.EXTRA_TEXT)
                        + " stream=" + shared.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
    }
}
