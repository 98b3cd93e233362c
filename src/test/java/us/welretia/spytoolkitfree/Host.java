package us.welretia.spytoolkitfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** What the host supplies in the tests: time, free space, a media decoder and other apps. */
final class Host {

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Free space on external storage, in blocks of 4 KiB. */
    static void freeSpace(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 20000, blocks, blocks);
    }

    /** The decoder: every sound lasts a second, and a raw sound is known by its place. */
    static void installMedia() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static DataSource raw(String name) throws Exception {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "raw",
                "us.welretia.spytoolkitfree");
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(id)) {
            return DataSource.toDataSource("raw@" + afd.getStartOffset());
        }
    }

    /** Another installed app whose activity answers the intent. */
    static void installApp(Intent intent, String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static void installStore() {
        installApp(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=us.welretia.spytoolkit")),
                "com.android.vending", "com.android.vending.AssetBrowserActivity");
    }
}
