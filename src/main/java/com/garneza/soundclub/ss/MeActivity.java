/*
 * Shows the profile screen, a menu of rows leading to saved mixes, downloads, about, store rating
 * and feedback. All those rows share onClick, which picks the target by view id. SoundClubService
 * is bound from an idle handler once the main queue has no pending work, and the result is kept in
 * serviceBound for onDestroy. A connectivity receiver registered in onPostCreate passes each
 * network change to AppUtils and is unregistered in onDestroy.
 */
package com.garneza.soundclub.ss;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garneza.soundclub.AboutActivity;
import com.garneza.soundclub.AppUtils;
import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundClubService;
import com.umeng.analytics.MobclickAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class MeActivity extends SwipeBackActivity implements ServiceConnection,
        View.OnClickListener {
    private static final String logTag = MeActivity.class.getSimpleName();

    private Typeface typeface;
    private SoundClubService service;
    /**
     * Set by the idle handler rather than in onPostCreate, so it stays false if the activity is
     * destroyed before the queue first goes idle.
     */
    private boolean serviceBound;

    /**
     * Registered in onPostCreate; onDestroy unregisters it and clears the field.
     */
    private ConnectivityReceiver connectivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ss_me);

        getWindow().setBackgroundDrawable(null);
        // On Lollipop and later the content is laid out under a transparent status bar; on KitKat
        // the status bar is made translucent, and older versions keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        typeface = AppUtils.getTypeface(getApplicationContext());
        getSupportActionBar().setTitle("");
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToFinishActivity();
            }
        });

        FirebaseAnalytics.getInstance(this).logEvent("homepage_oncreate", new Bundle());
        MobclickAgent.onEvent(this, "me_oncreate");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Binding waits until the main queue has no pending messages instead of running during
        // this setup pass.
        Looper.myQueue().addIdleHandler(new BindServiceIdleHandler());

        TextView meTitle = (TextView) findViewById(R.id.title);
        meTitle.setTypeface(typeface);

        TextView aboutTitle = (TextView) findViewById(R.id.about_title);
        aboutTitle.setTypeface(typeface);

        TextView downloadTitle = (TextView) findViewById(R.id.download_title);
        downloadTitle.setTypeface(typeface);

        TextView feedbackTitle = (TextView) findViewById(R.id.feedback_title);
        feedbackTitle.setTypeface(typeface);

        TextView mixTitle = (TextView) findViewById(R.id.mix_title);
        mixTitle.setTypeface(typeface);


        // Every menu row uses this activity as its click listener, and onClick tells them apart by
        // id.
        RelativeLayout msLayout = (RelativeLayout) findViewById(R.id.mix_layout);
        msLayout.setOnClickListener(this);

        RelativeLayout aboutLayout = (RelativeLayout) findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(this);

        RelativeLayout rateLayout = (RelativeLayout) findViewById(R.id.rate_layout);
        rateLayout.setOnClickListener(this);

        RelativeLayout downloadLayout = (RelativeLayout) findViewById(R.id.download_layout);
        downloadLayout.setOnClickListener(this);

        RelativeLayout feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_layout);
        feedbackLayout.setOnClickListener(this);

        // The back arrow and back_layout both close the screen through scrollToFinishActivity.
        ImageView backImage = (ImageView) findViewById(R.id.back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToFinishActivity();
            }
        });

        connectivityReceiver = new ConnectivityReceiver();
        // Receives the system connectivity change broadcast for as long as the activity lives,
        // from onPostCreate until onDestroy.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.mix_layout) {
            Intent it = new Intent(this, MixSaveListActivity.class);
            it.setAction("FROM_ME");
            startActivity(it);
        } else if (id == R.id.about_layout) {
            startActivity(new Intent(this, AboutActivity.class));

        } else if (id == R.id.download_layout) {
            startActivity(new Intent(this, DownloadListActivity.class));

        }else if (id == R.id.rate_layout) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
                    .parse("market://details?id=" + getPackageName()));
            if (goToMarket.resolveActivity(getPackageManager()) != null) {
                startActivity(goToMarket);
            } else {
                Toast.makeText(this, "No Google Play found.", Toast.LENGTH_SHORT).show();
            }
            MobclickAgent.onEvent(this, "me_goto_rate");
        } else if (id == R.id.feedback_layout) {
            AppUtils.openFeedback(this);
        }

    }

    @Override
    public void onDestroy() {

        // Unbinds whenever the idle handler's bindService succeeded, even if the connection never
        // completed.
        if (serviceBound) {
            unbindService(this);
        }

        // Clearing the field after unregistering means the same registration is never unregistered
        // twice.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only SoundClubService's binder is accepted; a null service is logged and left null.
        if (service instanceof SoundClubService.ServiceBinder) {
            this.service = ((SoundClubService.ServiceBinder) service).getService();
            if (this.service == null) {
                Log.e(logTag, "service bind error!");
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds the service once the main thread's queue is idle.
     */
    private final class BindServiceIdleHandler implements MessageQueue.IdleHandler {
        @Override
        public final boolean queueIdle() {
            Intent it = new Intent(MeActivity.this, SoundClubService.class);
            it.setAction(SoundClubService.class.getSimpleName());
            serviceBound = bindService(it, MeActivity.this, BIND_AUTO_CREATE);
            // Returning false removes this handler after its first run, so each onPostCreate binds
            // the service only once.
            return false;
        }
    }

    /**
     * Receiver for network connectivity changes.
     */
    final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Each connectivity broadcast is handed to AppUtils with the application context.
            AppUtils.handleConnectivityChange(getApplicationContext());

            // One handler is added per broadcast and is dropped after the next idle pass, so
            // handlers don't pile up.
            Looper.myQueue().addIdleHandler(new NoopIdleHandler());
        }
    }

    /**
     * Idle handler that does nothing and removes itself.
     */
    private final class NoopIdleHandler implements MessageQueue.IdleHandler {
        @Override
        public final boolean queueIdle() {
            return false;
        }
    }
}
