/*
 * Robolectric tests that drive SoundClubService through SoundPlayActivity, the playback
 * notification, the sleep timer and the boot and reminder receivers. Each test starts from emptied
 * caches and a launched main screen. It then gets a service whose binder is handed to bindService,
 * so the player screen reaches the same instance the test asserts on. A ShadowMediaPlayer create
 * listener collects every player shadow in creation order. started() counts the players still
 * running, and media indexes name players by the order they were made. Sources put in failing
 * cannot be opened, which drives the failure test.
 */
package com.garneza.soundclub;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.garneza.soundclub.player.Category;
import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.player.Sound;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The process-wide cache. setUp empties it before launch fills it again, so rain and
     * rainyNight are read only after launch: the first local mix sound and the first saved mix.
     */
    private final ContentCache cache = ContentCache.getInstance();
    private final List<DataSource> played = new ArrayList<>();
    private final List<DataSource> failing = new ArrayList<>();
    /**
     * Shadows of every MediaPlayer created during the test, in creation order, so media.get(2) is
     * the third player made.
     */
    private final List<ShadowMediaPlayer> media = new ArrayList<>();
    private SoundClubService service;
    private MixSound rain;
    private MixSound rainyNight;

    @Before
    public void setUp() {
        TestSupport.resetCaches();
        TestSupport.launch();
        service = TestSupport.boundService(played, failing);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> media.add(shadow));
        rain = cache.getMixSounds().get(0);
        rainyNight = cache.getSavedMixSounds().get(0);
    }

    @After
    public void tearDown() {
        // Stops every sound the test left playing.
        service.stopAll();
    }

    private static String text(SoundPlayActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Counts only players in STARTED, so a paused, stopped or ended player does not count even
     * though it stays in media.
     */
    private int started() {
        int count = 0;
        for (ShadowMediaPlayer player : media) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads a posted notification by id from the shadow NotificationManager. The close test
     * expects null once the notification is cancelled.
     */
    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private static String notificationText(int id) {
        // Inflates the RemoteViews of notification 0x10 into a real view to read its text. The id
        // parameter is a view id inside that layout, not a notification id.
        View shown = notification(0x10).contentView.apply(TestSupport.app(), null);
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    /** Taps a button of the playback notification and delivers what it starts to the service. */
    private void tapNotification(int button) {
        // Clears earlier started-service records so the next read returns the intent from this
        // click, not one left over from launch.
        shadowOf(TestSupport.app()).clearStartedServices();
        notification(0x10).contentView.apply(TestSupport.app(), null).findViewById(button).performClick();
        Intent action = shadowOf(TestSupport.app()).getNextStartedService();
        // Robolectric records the started-service intent but does not deliver it, so the test
        // passes it to onStartCommand itself.
        service.onStartCommand(action, 0, 1);
    }

    @Test
    public void playerPlaysALocalSoundOrASavedMixAndStopsAndStartsIt() {
        // A false mix flag opens a single local mix sound rather than a saved mix.
        SoundPlayActivity player = TestSupport.openPlayer(rain.getId(), false);
        assertEquals(Arrays.asList(rain), service.getPlayingSounds());
        assertEquals(1, started());
        assertEquals("Rain", player.getSupportActionBar().getTitle());
        assertEquals("Stop", text(player, R.id.play));
        View disc = player.findViewById(R.id.disc);
        // Lets a second of app time pass so frames are drawn and the disc turns.
        TestSupport.idle(1000);
        assertNotEquals(0f, disc.getRotation());

        player.findViewById(R.id.play).performClick();
        assertTrue(service.getPlayingSounds().isEmpty());
        assertEquals("Play", text(player, R.id.play));
        // Stopping must also reset the disc to its resting angle.
        assertEquals(0f, disc.getRotation(), 0f);
        player.findViewById(R.id.play).performClick();
        assertEquals(Arrays.asList(rain), service.getPlayingSounds());

        TestSupport.openPlayer(rainyNight.getId(), true);
        assertEquals(Arrays.asList(rain, rainyNight), service.getPlayingSounds());
        // every sound of the mix plays; Rain, which both share, plays once, its older player ended
        assertEquals(3, started());
        assertEquals(ShadowMediaPlayer.State.END, media.get(2).getState());
    }

    @Test
    public void aStoppedPausedMixStaysStoppedWhenAnotherStarts() {
        // The third local mix sound. It is paused from the notification, then stopped, and must
        // not come back when Rain starts.
        MixSound bowl = cache.getMixSounds().get(2);
        TestSupport.openPlayer(bowl.getId(), false);
        tapNotification(R.id.notif_sound_play);
        service.stopMix(bowl, true);
        TestSupport.openPlayer(rain.getId(), false);
        assertEquals(Arrays.asList(rain), service.getPlayingSounds());
        // Exactly one running player shows the stopped bowl did not resume alongside Rain.
        assertEquals(1, started());
    }

    @Test
    public void notificationShowsThePlayingAndItsButtonsReachTheService() {
        SoundPlayActivity player = TestSupport.openPlayer(rain.getId(), false);
        assertEquals("Rain", notificationText(R.id.notif_sound_name));
        // The notification's content intent reopens the player with the same extras openPlayer
        // uses.
        Intent open = shadowOf(notification(0x10).contentIntent).getSavedIntent();
        assertEquals(SoundPlayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(rain.getId(), open.getStringExtra("MixSoundId"));
        assertFalse(open.getBooleanExtra("MIXFLAG", true));

        // The first tap pauses: the sound moves to the stopped list and the player button flips
        // back to Play. The second tap resumes it.
        tapNotification(R.id.notif_sound_play);
        assertEquals(Arrays.asList(rain), service.getStoppedSounds());
        assertEquals("Paused", notificationText(R.id.notif_sound_status));
        assertEquals("Play", text(player, R.id.play));

        tapNotification(R.id.notif_sound_play);
        assertEquals(Arrays.asList(rain), service.getPlayingSounds());
        assertTrue(service.getStoppedSounds().isEmpty());
        assertEquals("Stop", text(player, R.id.play));

        TestSupport.openPlayer(rainyNight.getId(), true);
        // With two things playing, the notification shows the app name instead of one title.
        assertEquals("Sound Club", notificationText(R.id.notif_sound_name));
        // Close empties both lists, cancels the notification and resets the open player's button.
        tapNotification(R.id.notif_sound_close);
        assertTrue(service.getPlayingSounds().isEmpty());
        assertTrue(service.getStoppedSounds().isEmpty());
        assertNull(notification(0x10));
        assertEquals("Play", text(player, R.id.play));
    }

    @Test
    public void sleepTimerCountsDownThenStopsEverySound() {
        SoundPlayActivity player = TestSupport.openPlayer(rain.getId(), false);
        TestSupport.openPlayer(rainyNight.getId(), true);
        player.findViewById(R.id.timer).performClick();
        // The timer button opens a list dialog. After 2.5 s the countdown reads 14:5x, so item 0
        // is the 15-minute choice.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 0, 0);
        TestSupport.idle(2500);
        assertTrue(text(player, R.id.timer_left).matches("14:5\\d"));

        // Idling the full fifteen minutes carries the clock past the end, so every sound, Rain and
        // the saved mix alike, is stopped.
        TestSupport.idle(15 * 60 * 1000);
        assertTrue(service.getPlayingSounds().isEmpty());
        assertEquals("Sleep timer ended", text(player, R.id.timer_left));
        assertEquals("Play", text(player, R.id.play));
    }

    @Test
    public void aSleepTimerStartedAgainStopsOnlyAfterItsNewDuration() {
        SoundPlayActivity player = TestSupport.openPlayer(rain.getId(), false);
        service.startTimer(60 * 1000L, "first", player);
        // The second call replaces the first timer: at 2 minutes, past the first 1-minute timer,
        // Rain still plays, and at 6 minutes, past 5, everything is stopped.
        service.startTimer(5 * 60 * 1000L, "second", player);
        TestSupport.idle(2 * 60 * 1000);
        assertEquals(Arrays.asList(rain), service.getPlayingSounds());
        TestSupport.idle(4 * 60 * 1000);
        assertTrue(service.getPlayingSounds().isEmpty());
    }

    @Test
    public void failedStartIsStoppedByTheOpenPlayerOrElseByTheService() {
        Sound broken = new Sound();
        broken.setTitle("Broken");
        broken.setSourcePath("/nowhere/broken.wav");
        broken.setCoverPath("rain.png");
        broken.genarateId();
        // The media info provider returns null for this source, so preparing its player fails.
        failing.add(DataSource.toDataSource("/nowhere/broken.wav"));
        ArrayList<Sound> sounds = new ArrayList<>(Arrays.asList(rain.getSounds().get(0), broken));
        // A saved mix pairing Rain's first sound with the broken one, registered by id so
        // openPlayer can find it.
        MixSound halfBroken = new MixSound("Half broken", true, Category.CATEGORY_MIXSOUND, (byte) 0, sounds);
        halfBroken.setCoverBitmap(rain.getCoverBitmap());
        cache.getSavedMixSoundById().put(halfBroken.getId(), halfBroken);

        SoundPlayActivity player = TestSupport.openPlayer(halfBroken.getId(), true);
        assertEquals("This sound cannot be played", ShadowToast.getTextOfLatestToast());
        // The first player made, for the playable sound, is ended too: one failing sound stops the
        // whole mix.
        assertEquals(ShadowMediaPlayer.State.END, media.get(0).getState());
        assertTrue(service.getPlayingSounds().isEmpty());
        assertEquals("Play", text(player, R.id.play));

        ShadowToast.reset();
        media.clear();
        // A service with no player screen attached still ends the mix's players, but shows no
        // toast.
        SoundClubService alone = Robolectric.buildService(SoundClubService.class).create().get();
        alone.startMix(halfBroken, true);
        assertEquals(ShadowMediaPlayer.State.END, media.get(0).getState());
        assertTrue(alone.getPlayingSounds().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootStartsTheServiceAndTheReminderRaisesANotificationThatOpensTheApp() {
        // The boot receiver starts the service.
        new BootReceiver().onReceive(TestSupport.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(SoundClubService.class.getName(), boot.getComponent().getClassName());

        // The reminder receiver starts the service with the REMIND_NOTIFICATION action, which the
        // test delivers by hand. The service then posts notification 0x11, which opens
        // SplashActivity.
        new NotificationRemiderReceiver().onReceive(TestSupport.app(), new Intent());
        Intent remind = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals("REMIND_NOTIFICATION", remind.getAction());
        service.onStartCommand(remind, 0, 1);
        Notification reminder = notification(0x11);
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Time to relax: your sounds are waiting.", shadowOf(reminder).getContentText());
    }
}
