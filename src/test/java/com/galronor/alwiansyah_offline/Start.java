package com.galronor.alwiansyah_offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part, as `am startservice` does: starts the service named by -n with the
 * action of -a and the extras of --es, --ez, --ei and --el, runs each service that one starts in
 * turn, and prints each local broadcast of AudioCacheService and the playlist manager. It asserts
 * nothing, so the plain test run leaves it out; run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // With no start property, AudioCacheService gets SERVICE_START. Tokens split on
        // whitespace, so no value may hold a space.
        String[] args = System.getProperty("start",
                "-n .AudioCacheService -a " + AudioCacheService.SERVICE_START).trim().split("\\s+");
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        // Unknown tokens are skipped; a flag with no value after it throws.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-n":
                    String name = args[++i];
                    // Keeps the name from its last dot under the app's package, so
                    // .AudioCacheService and a.b.AudioCacheService match. A name without a dot
                    // throws.
                    intent.setClassName(app, app.getPackageName() + name.substring(name.lastIndexOf('.')));
                    break;
                case "-a":
                    intent.setAction(args[++i]);
                    break;
                case "--es":
                    intent.putExtra(args[++i], args[++i]);
                    break;
                case "--ez":
                    intent.putExtra(args[++i], Boolean.parseBoolean(args[++i]));
                    break;
                case "--ei":
                    intent.putExtra(args[++i], Integer.parseInt(args[++i]));
                    break;
                case "--el":
                    intent.putExtra(args[++i], Long.parseLong(args[++i]));
                    break;
            }
        }
        // Registered first so broadcasts sent during the start are caught.
        List<Intent> broadcasts = listen();
        app.startService(intent);
        System.out.println("started " + intent + " " + intent.getExtras());
        runServices();
        for (Intent broadcast : broadcasts) {
            System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
        }
    }

    /**
     * Records every local broadcast that AudioCacheService and the playlist manager declare.
     */
    static List<Intent> listen() throws IllegalAccessException {
        IntentFilter filter = new IntentFilter();
        // Also admits intents that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> sender : new Class<?>[]{AudioCacheService.class,
                PlaylistManager.class}) {
            for (Field field : sender.getDeclaredFields()) {
                if (field.getName().startsWith("BROADCAST_")) {
                    field.setAccessible(true);
                    // A BROADCAST_ field that is not a static String throws here.
                    filter.addAction((String) field.get(null));
                }
            }
        }
        final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent);
                    }
                }, filter);
        return broadcasts;
    }

    /**
     * Creates each started service and hands it its intent, as the host does, until none is left.
     */
    static void runServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        idle();
        // Each intent builds a new instance with startId 1, even for a class already created;
        // services that others start queue up here.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
                    intent).create().startCommand(0, 1);
            idle();
        }
    }

    /**
     * Lets the workers' threads and AsyncTasks finish, and the main looper deliver what they post.
     */
    static void idle() throws Exception {
        while (true) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // This no-op finishes only after every AsyncTask queued before it.
            FutureTask<Void> drained = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(drained);
            drained.get();
            // Returns once the main looper is empty after the rest drained; its messages may queue
            // more background work, hence the loop.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
