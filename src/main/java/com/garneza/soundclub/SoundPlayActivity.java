/*
 * Plays one mix, looked up by its "MixSoundId" extra in ContentCache. The "MIXFLAG" extra picks
 * the saved-mix map or the local-sound map. onCreate both starts and binds SoundClubService. Once
 * the service is connected, the screen registers as its listener under TAG, starts the mix unless
 * the service already has it as playing or stopped, and shows its state. The play button then
 * stops, resumes or starts the mix. The service's callbacks and timer ticks update the button, the
 * spinning disc and the countdown text. Clicks are ignored while service is null, before the
 * connection or after a disconnect.
 */
package com.garneza.soundclub;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.views.DiscView;

import java.util.Locale;

/**
 * Player screen for one local sound ("MIXFLAG" false) or one saved mix ("MIXFLAG" true), named by
 * the "MixSoundId" extra. It plays through SoundClubService, follows the service's notification
 * actions and offers the sleep timer.
 */
public class SoundPlayActivity extends AppCompatActivity implements SoundClubService.PlaybackListener, View.OnClickListener {

    /**
     * Key of this screen in the service's addListener, removeListener and startTimer calls;
     * onDestroy removes the listener under this same key.
     */
    private static final String TAG = SoundPlayActivity.class.getSimpleName();

    private MixSound mixSound;
    private SoundClubService service;
    private DiscView discView;
    private Button playButton;
    private TextView timerView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SoundClubService.LocalBinder) binder).getService();
            // Registered before startMix, so the listener is already in place when the mix is
            // started.
            service.addListener(TAG, SoundPlayActivity.this);
            // A mix that is already playing or paused, as when opened from the notification, keeps
            // its state.
            if (!service.getPlayingSounds().contains(mixSound) && !service.getStoppedSounds().contains(mixSound)) {
                service.startMix(mixSound, true);
            }
            showPlayState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, clicks are ignored and showPlayState draws the stopped state.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("MixSoundId");
        ContentCache cache = ContentCache.getInstance();
        // The id is looked up in only one of the two maps; the same id is not looked for in the
        // other map.
        mixSound = getIntent().getBooleanExtra("MIXFLAG", false)
                ? cache.getSavedMixSoundById().get(id) : cache.getMixSoundById().get(id);
        // The caches are empty when the app process was gone; there is nothing to play then.
        if (mixSound == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_sound_play);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(mixSound.getTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        discView = (DiscView) findViewById(R.id.disc);
        // Without a cover bitmap the disc keeps the look its layout gives it.
        if (mixSound.getCoverBitmap() != null) {
            discView.setCover(mixSound);
        }
        playButton = (Button) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        findViewById(R.id.timer).setOnClickListener(this);
        timerView = (TextView) findViewById(R.id.timer_left);

        // Started as well as bound, so the sounds go on after this screen closes.
        Intent intent = new Intent(this, SoundClubService.class);
        intent.setAction(SoundClubService.class.getSimpleName());
        startService(intent);
        // startService comes before bindService with the same intent, so unbinding in onDestroy
        // leaves the service running.
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Null if the connection never came or was lost; the listener is then not registered here.
        if (service != null) {
            service.removeListener(TAG);
        }
        // Bound in onCreate, unless it finished at once for want of a mix.
        if (mixSound != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (service == null) {
            return;
        }
        if (v.getId() == R.id.play) {
            // There are three cases: a playing mix is stopped, a mix in the stopped set is resumed
            // with playAll rather than a call for this mix alone, and any other mix is started
            // anew.
            if (service.getPlayingSounds().contains(mixSound)) {
                service.stopMix(mixSound, true);
            } else if (service.getStoppedSounds().contains(mixSound)) {
                service.playAll();
            } else {
                service.startMix(mixSound, true);
            }
            showPlayState();
        } else if (v.getId() == R.id.timer) {
            chooseTimer();
        }
    }

    private void chooseTimer() {
        // Read by the same index as the timer_choices items; an entry of 0 or less only cancels.
        // For example 30 gives 30 * 60 * 1000L = 1,800,000 ms, and the L keeps the product in
        // long.
        final int[] minutes = getResources().getIntArray(R.array.timer_minutes);
        new AlertDialog.Builder(this)
                .setTitle(R.string.sleep_timer)
                .setItems(R.array.timer_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The old timer is cancelled and its text cleared first, so a new choice
                        // replaces the old countdown.
                        service.cancelTimer();
                        timerView.setText("");
                        if (minutes[which] > 0) {
                            service.startTimer(minutes[which] * 60 * 1000L, TAG, SoundPlayActivity.this);
                        }
                    }
                })
                .show();
    }

    private void showPlayState() {
        // The disc has three states: it spins while playing, pauses while the mix is in the
        // stopped set, and stops otherwise, including when there is no service.
        boolean playing = service != null && service.getPlayingSounds().contains(mixSound);
        playButton.setText(playing ? R.string.stop : R.string.play);
        if (playing) {
            discView.startSpinning();
        } else if (service != null && service.getStoppedSounds().contains(mixSound)) {
            discView.pauseSpinning();
        } else {
            discView.stopSpinning();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Whole seconds, rounded down: 90,500 ms gives 90 s, shown as "01:30". Locale.US keeps the
        // digits ASCII.
        long seconds = millisUntilFinished / 1000;
        timerView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    public void onFinished() {
        timerView.setText(R.string.timer_finished);
        // The timer's end may have stopped the sounds, so the button and disc are redrawn too.
        showPlayState();
    }

    /**
     * The service hands over a failed start here: that mix (or, after a failed resume, every
     * sound) is stopped and the user told.
     */
    @Override
    public void onSoundChanged(MixSound mix) {
        // A null mix means a failed resume, so every sound is stopped.
        if (mix == null) {
            service.stopAll();
        } else {
            service.stopMix(mix, true);
        }
        Toast.makeText(this, R.string.play_failed, Toast.LENGTH_SHORT).show();
        showPlayState();
    }

    @Override
    public void onPaused() {
        showPlayState();
    }

    @Override
    public void onReplayed() {
        showPlayState();
    }

    @Override
    public void onClosed() {
        showPlayState();
    }
}
