package com.solvivel.babbalrai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The device around the app under Robolectric: shared storage mounted, the stub server up, the
 * media player knowing the sections' sources, the two bound services created, and the services
 * that the app starts run until none is left.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final AudioService audio;
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    private final Intent audioBind = new Intent("com.solvivel.babbalrai.audio.action.START", null, app, AudioService.class);

    AppHost() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer.start();
        // Keys each descriptor source by its offset alone. A later open of the same asset gets a
        // new descriptor but the same offset, so it matches what is registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // the bundled files' ID3 tags
        String[][] tags = { { "chime.mp3", "Morning Chime", "Babbalrai Ensemble", "Sounds of the Day", "2019" },
                { "bell.mp3", "Evening Bell", "Babbalrai Ensemble", "Sounds of the Night", "2020" } };
        for (String[] tag : tags) {
            AssetFileDescriptor fd = app.getAssets().openFd(tag[0]);
            DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), 0);
            fd.close();
            // 2000 ms long, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(asset, new MediaInfo(2000, 0));
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, tag[1]);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag[2]);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag[3]);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, tag[4]);
        }
        // Created before the loop below, which needs the cache's file paths for downloaded copies.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // remote files, from their URL or from their downloaded copy
        for (String path : new String[] { "/audio/harbour.mp3", "/audio/market.mp3", "/audio/garden.mp3", "/audio/river.mp3",
                "/audio/episode1.mp3", "/audio/episode2.mp3", "/live" }) {
            // Each path is registered twice, by URL and by cached copy, so playback resolves
            // whether or not the file was downloaded. Each is 60000 ms, one minute.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubServer.BASE + path), new MediaInfo(60000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(StubServer.BASE + path)), new MediaInfo(60000, 0));
        }
        // The app binds to these same instances the test drives, not to new ones.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind,
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** Runs the services the app started, and the main looper, until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        // Posted work runs first, so services the screen starts are queued before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (intent.filterEquals(cacheBind) || intent.filterEquals(audioBind)) {
                continue; // Robolectric lists binds among the started services
            } else if (service == AudioService.class) {
                // The bound instance takes the start command too, so bound and started requests
                // share one service's state.
                audio.onStartCommand(intent, 0, 1);
            } else if (service == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other service is built fresh for each intent and handled at once, on this
                // thread.
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            }
            // Lets broadcasts and posts from this service run. Services they start are picked up
            // by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The row at the index, laid out as a phone would show the list. */
    static View row(Activity screen, int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows exist only after layout. findViewByPosition returns null for a row not laid out,
        // and 2000 px leaves room for a long list.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    /** The row's context menu, as a long press builds it. */
    static Menu contextMenu(Activity screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        return menu;
    }

    /** The options menu, as the toolbar holds it. */
    static Menu menu(Activity screen) {
        // The toolbar menu is rebuilt on a posted pass, so the looper must idle before it is read.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }
}
