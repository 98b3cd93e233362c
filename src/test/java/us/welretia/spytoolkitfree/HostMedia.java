package us.welretia.spytoolkitfree;

import android.content.res.AssetFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's media decoder: every sound lasts a second, and a raw sound is known by its place. */
final class HostMedia {

    static void install() {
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
}
