package com.app.tonosdellamada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

/**
 * The host's part under Robolectric: the player and cache services that the screens bind, media
 * that its MediaPlayer knows, and the services that the app starts, run with their intents.
 */
final class Host {
    static SoundboardService player;
    static AudioCacheService cache;
    // Robolectric lists the bind intents among the started services; they start nothing.
    private static Intent playerBind;
    private static Intent cacheBind;

    static void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Every sound lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Tasks run inline, so their results are in place when the caller continues.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage reads as mounted for the code that checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player = Robolectric.setupService(SoundboardService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        // Must equal, by filterEquals, the intent the screen binds with, or the binding below is
        // not used.
        playerBind = new Intent("com.app.tonosdellamada.soundboard.action.START", null, app, SoundboardService.class);
        cacheBind = new Intent(app, AudioCacheService.class);
        ShadowApplication shadowApp = shadowOf(app);
        // A bind with these intents hands back the same instances the tests hold.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(playerBind,
            new ComponentName(app, SoundboardService.class), player.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheBind,
            new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Runs each service intent that the app started, and what those start in turn, then delivers
     * the broadcasts.
     */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        // Idles after each intent, so the services it starts in turn are picked up too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.filterEquals(playerBind) || intent.filterEquals(cacheBind))
                continue;
            if (type == SoundboardService.class)
                player.onStartCommand(intent, 0, 1);
            else if (type == AudioCacheService.class)
                cache.onStartCommand(intent, 0, 1);
            else {
                // Any other service is built fresh per intent and handled on this thread, as it
                // has no worker here.
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                // Reflection, because onHandleIntent is protected.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
