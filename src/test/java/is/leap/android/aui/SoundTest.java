package is.leap.android.aui;

import static org.junit.Assert.assertTrue;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The config's sound for the instruction plays while its assist shows and stops with it. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest extends AuiHost {

    @Test
    public void theInstructionsSoundPlaysAndStopsWithIt() throws Exception {
        // The device's media player: every sound file lasts a minute and is ready at once.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        startWithProject("aui-sound");

        assertTrue(step(() -> page() != null, 8000));
        page().forceSize(200, 60);
        assertTrue("the sound plays", step(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), 5000));

        page().dispatchAction("action", "{\"type\":\"action\",\"body\":{\"close\":true}}");
        assertTrue(event("element_action"));
        assertTrue("the sound stops", step(() -> players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), 3000));
    }
}
