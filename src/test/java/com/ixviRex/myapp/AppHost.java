/*
 * Simulates the service lifecycle for Robolectric tests. The constructor resets process-wide state
 * and registers the two bound services, and service creates and caches one instance per class
 * name. listen collects local broadcasts. run keeps delivering started intents, idling loopers and
 * destroying IntentServices that stopped themselves until a full pass finds nothing to do. startId
 * rises across all services.
 */
package com.ixviRex.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, as Android would: one instance of each
 * service, created when first started or bound, with started intents delivered to it; every
 * looper run until nothing is left; AsyncTasks run in order; the MediaPlayer shadow told how long
 * each track is; a fresh LocalBroadcastManager and mounted storage. Used by Start and the screen tests.
 */
final class AppHost {
    /**
     * Milliseconds, three minutes, reported for every data source the MediaPlayer shadow sees.
     */
    static final int DURATION = 180000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a bind and a start of the same service share one instance.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();
    private int startId;
    /**
     * Compared with filterEquals in run to skip the cache service's bind intent.
     */
    private final Intent cacheBind = new Intent().setClassName(app, "com.ixviRex.myapp.AudioCacheService");

    AppHost() {
        // A new process: its own LocalBroadcastManager, and external storage mounted.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // doInBackground runs at once on the calling thread, so tasks run one after another.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screens bind these two; Android would create them at the first bind. AudioService is
        // bound with several actions (the default answer), AudioCacheService with a plain intent.
        Intent player = new Intent().setClassName(app, "com.ixviRex.myapp.AudioService");
        // AudioService answers any bind with this one binder, taken from the instance created now.
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(), service(player.getComponent()).onBind(player));
        // Only an intent equal to cacheBind binds the cache service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), service(cacheBind.getComponent()).onBind(cacheBind));
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    Service service(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                // create() runs onCreate once; a class that cannot be found becomes an
                // IllegalStateException.
                service = Robolectric.buildService((Class<Service>) Class.forName(name.getClassName())).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /** Adds the local broadcasts (category DEFAULT) of prefix + each action to received. */
    static void listen(final List<Intent> received, String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(prefix + action);
        // The service's replies carry CATEGORY_DEFAULT, so a filter without it would not match
        // them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; the next AppHost replaces the whole manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Delivers the started services and runs every looper until all is quiet. */
    void run() {
        // Loops until a whole pass starts no service, idles no looper and destroys no service,
        // since each step can queue work for the others.
        for (boolean busy = true; busy; ) {
            busy = false;
            // getNextStartedService hands out each intent once, so none is delivered twice.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // Robolectric lists bind intents as started too; the cache service's plain one is only a bind.
                if (!intent.filterEquals(cacheBind))
                    service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    // Runs the tasks due now; delayed ones stay queued.
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // An IntentService that has done its work stops itself, and Android destroys it.
            for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                    // onDestroy runs before removal, so a later start creates a fresh instance.
                    service.onDestroy();
                    // Removing through the iterator avoids ConcurrentModificationException.
                    it.remove();
                    busy = true;
                }
            }
        }
    }
}
