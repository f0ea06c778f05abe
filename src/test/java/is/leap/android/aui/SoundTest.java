package is.leap.android.aui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import is.leap.android.aui.ui.web.LeapJavascriptInterface;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.SoundInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The config's sounds are fetched to the files the player plays: the instruction's sound plays
 * while its assist shows and stops with it, in the language the user picks.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest extends AuiHost {
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    /** The device's media player: every sound file lasts a minute and is ready at once. */
    @Before
    public void player() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void theInstructionsSoundPlaysAndStopsWithIt() throws Exception {
        startWithProject("aui-sound");

        LeapJavascriptInterface tip = showPage();
        assertTrue("the sound plays", step(() -> playing("ang"), 5000));

        tip.dispatchAction("action", CLOSE);
        assertTrue(event("element_action"));
        assertTrue("the sound stops", step(() -> players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), 3000));
    }

    @Test
    public void theSoundIsInTheLanguageTheUserPicks() throws Exception {
        startWithProject("aui-discovery");
        listen();
        // The discovery starts its flow; the stage's page has a language button.
        LeapJavascriptInterface stage = showPage();
        String shown = LeapCoreCache.getAudioLocale();
        LeapJavascriptInterface sheet = pick(stage, "hin");
        // The stage shows again (a new page), with its sound in that language.
        LeapJavascriptInterface again = showPage(stage, sheet);
        assertTrue("the sound plays in hin", step(() -> playing("hin"), 5000));
        Map<String, Object> change = eventCallback("flow_language_change", null, null);
        assertEquals("hin", change.get("language"));
        assertEquals(shown, change.get("previousLanguage"));

        // A second pick on the same stage plays that language's sound instead.
        LeapJavascriptInterface second = pick(again, "ang");
        showPage(stage, sheet, again, second);
        assertTrue("the sound plays in ang", step(() -> playing("ang") && !playing("hin"), 5000));
    }

    /** Opens the language sheet from the stage's button (its own page) and picks the locale there. */
    private LeapJavascriptInterface pick(LeapJavascriptInterface stage, String locale) throws InterruptedException {
        stage.dispatchAction("action", "{\"type\":\"action\",\"body\":{\"clickType\":\"languageButton\"}}");
        LeapJavascriptInterface sheet = showPage(stage);
        assertTrue(sheet.getLanguagesJson(), sheet.getLanguagesJson().contains("\"" + locale + "\""));
        sheet.dispatchAction("action", "{\"type\":\"action\",\"body\":{\"type\":\"onLanguageSelected\",\"localeCode\":\"" + locale + "\",\"close\":true}}");
        return sheet;
    }

    /** Whether a player plays the locale's sound from its file, which is there. */
    private boolean playing(String locale) {
        SoundInfo sound = LeapCoreCache.soundsMap.get(locale).get(0);
        return new File(sound.filePath).exists() && players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED
                && DataSource.toDataSource(sound.filePath).equals(p.getDataSource()));
    }
}
