/*
 * Main screen that binds SoundClubService and then chooses what to show. It redirects to
 * SplashActivity when no sounds are loaded, shows the content when local data is ready, shows a
 * network error when offline, or shows a progress screen while an online load runs with a
 * 20-second timeout. The load ends through the onDataLoaded or onDataLoadFailed callbacks, or the
 * timeout falls back to local sounds. Two broadcast receivers keep the play-now indicator and the
 * favorite icon current, and retry when connectivity returns. Views, the handler, the binding and
 * the receivers are all set up in onPostCreate, after the layout exists.
 */
package com.garneza.soundclub.ss;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import com.garneza.soundclub.AppUtils;
import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundCache;
import com.garneza.soundclub.SoundClubService;
import com.garneza.soundclub.SplashActivity;
import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.player.SoundPlayer;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

/**
 * 主界面：加载声音数据并显示各入口
 */
public class SSMainActivity extends AppCompatActivity implements View.OnClickListener, ServiceConnection,
        SoundCache.SoundChangeListener {

    private static final String TAG = SSMainActivity.class.getSimpleName();

    /**
     * favoriteIcon shows the category icon of a favorite sound; playNowIcon holds the drawable
     * that loadingAnimation animates.
     */
    private ImageView favoriteIcon, playNowIcon;
    // 最爱图标，播放图标
    private RelativeLayout progressLayout, retryLayout, errorLayout, playNowLayout;
    // 进度条，重试，网络错误，播放按钮整体
    private LinearLayout contentLayout;
    // 内容布局
    private AnimationDrawable progressAnimation, loadingAnimation;
    // 各种布局中的帧动画
    private Handler handler;
    // Handler
    private Runnable timeoutTask;
    // 加载数据超时处理
    private SoundCache soundDataManager;
    // 声音数据管理器
    private SoundStatusReceiver statusReceiver;
    // 声音状态监听器
    private NetworkChangeReceiver networkReceiver;
    // 网络监听器
    private SoundClubService soundService;
    // 声音服务
    private boolean serviceBound = false;
    // bindService成功后置为true
    private boolean dataLoadFailed = false;
    // 加载超时后置为true
    private long launchTime = 0;
    // activity的launch时间，超过一分钟后返回时弹出退出对话框
    private boolean exitPending = false;
    // 退出对话框是否已显示过

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        launchTime = System.currentTimeMillis();

        setContentView(R.layout.activity_ss_main);
        // Dropping the window background leaves the layout as the only thing drawn behind the
        // content.
        getWindow().setBackgroundDrawable(null);

        // On Lollipop and later, the layout extends under a transparent status bar; KitKat falls
        // back to a translucent status bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed on the line
        // above.
        getSupportActionBar().setTitle("");

        // Launches that carry this extra are logged under a separate analytics event from normal
        // launches.
        boolean remind = getIntent().getBooleanExtra("BUNDLE_FROM_TIME_REMIND", false);

        FirebaseAnalytics.getInstance(this).logEvent("homepage_oncreate", new Bundle());

        /* 统计事件 */
        if (remind) {
            MobclickAgent.onEvent(this, "homepage_fromnotif");
        } else {
            MobclickAgent.onEvent(this, "homepage_oncreate");
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Typeface tf = AppUtils.getTypeface(getApplicationContext());
        ((TextView) findViewById(R.id.discover_tv)).setTypeface(tf);

        ((TextView) findViewById(R.id.mix_tv)).setTypeface(tf);
        ((TextView) findViewById(R.id.mix_tip_tv)).setTypeface(tf);
        ((TextView) findViewById(R.id.discover_tip_tv)).setTypeface(tf);

        favoriteIcon = (ImageView) findViewById(R.id.favorite_iv);
        ((TextView) findViewById(R.id.favorite_tv)).setTypeface(tf);

        ((ImageView) findViewById(R.id.me_iv)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.foryou_layout)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.discover_layout)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.mix_layout)).setOnClickListener(this);

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        ImageView loadingIv = (ImageView) findViewById(R.id.progress_iv);
        // 初始化Loading 转圈
        progressAnimation = (AnimationDrawable) loadingIv.getDrawable();

        contentLayout = (LinearLayout) findViewById(R.id.content);
        retryLayout = (RelativeLayout) findViewById(R.id.retry_layout);
        errorLayout = (RelativeLayout) findViewById(R.id.internet_error);
        ImageView retryIcon = (ImageView) findViewById(R.id.retry_iv);
        retryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry runs the same screen decision as a fresh service connection.
                updateScreen();
            }
        });
        playNowIcon = (ImageView) findViewById(R.id.play_now_iv);
        // 初始化播放按钮的小转圈
        loadingAnimation = (AnimationDrawable) playNowIcon.getDrawable();
        playNowLayout = (RelativeLayout) findViewById(R.id.play_now_layout);
        // 立即播放的部分
        playNowLayout.setVisibility(View.VISIBLE);
        playNowLayout.setOnClickListener(this);

        soundDataManager = SoundCache.getInstance();

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (progressLayout.getVisibility() == View.VISIBLE) {
                    showOfflineError();
                }
            }
        };
        handler = new Handler();

        // 绑定SoundClubService
        Intent intent = new Intent(SSMainActivity.this, SoundClubService.class);
        intent.setAction(SoundClubService.class.getSimpleName());
        // The screen decision waits for onServiceConnected, which runs updateScreen.
        serviceBound = bindService(intent, SSMainActivity.this, Context.BIND_AUTO_CREATE);

        // 关注声音状态的change
        statusReceiver = new SoundStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PLAYSTATUS_CHANGE");
        filter.addAction("ACTION_PLAYFAVORITE_CHANGE");
        // The receiver sees only these two action strings.
        registerReceiver(statusReceiver, filter);

        networkReceiver = new NetworkChangeReceiver();
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.foryou_layout) {
            Intent intent = new Intent(SSMainActivity.this, FavoriteActivity.class);
            // Opens FavoriteActivity with an album_id extra of 256.
            intent.putExtra("album_id", 256);
            startActivity(intent);
        } else if (id == R.id.discover_layout) {
            Intent intent = new Intent(SSMainActivity.this, DiscoverActivity.class);

            startActivity(intent);
        } else if (id == R.id.me_iv) {
            Intent intent = new Intent(SSMainActivity.this, MeActivity.class);
            startActivity(intent);
        } else if (id == R.id.mix_layout) {
            Intent intent = new Intent(SSMainActivity.this, MIXActivity.class);
            startActivity(intent);
        } else if (id == R.id.play_now_layout && soundService != null) {
            // Outside mix mode, this opens the player for the first entry of the play list, looked
            // up in the sound-model map by id; in mix mode it opens MIXActivity.
            if (!soundService.isMixMode()) {
                List<MixSound> mixSounds = SoundPlayer.getPlayList();
                MixSound mixSound = mixSounds.get(0);

                SoundModel soundModel = (SoundModel) SoundCache.getSoundModelMap().get(mixSound.getId());

                Intent intent = new Intent(SSMainActivity.this, SSSoundPlayActivity.class);
                intent.putExtra("SoundId", soundModel.id);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MIXActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds whenever bindService succeeded, connected or not; receivers are nulled so they
        // are never unregistered twice.
        if (serviceBound) {
            unbindService(this);
        }
        if (handler != null) {
            // Removes a pending timeout so it cannot run against a destroyed activity.
            handler.removeCallbacks(timeoutTask);
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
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

        // Only shows the indicator; hiding it is left to onServiceConnected and the status
        // receiver.
        if (soundService != null && SoundClubService.isPlaying()) {
            playNowLayout.setVisibility(View.VISIBLE);
            playNowIcon.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        }

        MobclickAgent.onResume(this);
    }

    @Override
    public void onBackPressed() {
        // For example, 90 s after launch, with no dialog shown yet and the setting enabled, back
        // shows ExitDialog. Within the first minute, or after the dialog, back behaves normally.
        if (!exitPending && System.currentTimeMillis() - launchTime > (1000 * 60) &&
                AppUtils.isExitDialogEnabled(getApplicationContext())) {

            ExitDialog dialog = new ExitDialog(this);
            dialog.show();
            exitPending = true;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Binders of any other type are ignored, and soundService stays null.
        if (service instanceof SoundClubService.ServiceBinder) {
            soundService = ((SoundClubService.ServiceBinder) service).getService();
            if (soundService == null) {
                Log.e(TAG, "service bind error!");
            } else {
                // Sets the play-now indicator from the current play state before the screen is
                // chosen.
                if (SoundClubService.isPlaying()) {
                    playNowLayout.setVisibility(View.VISIBLE);
                    loadingAnimation.start();
                } else {
                    playNowLayout.setVisibility(View.GONE);
                    loadingAnimation.stop();
                }
                updateScreen();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    /**
     * 没有声音数据时跳转到SplashActivity；
     * 本地数据可用时显示内容，否则有网络时加载数据，无网络时显示网络错误
     */
    private void updateScreen() {
        // With no loaded sounds, control passes to SplashActivity and this screen finishes.
        if (SoundCache.getLoadedSounds() == null || SoundCache.getLoadedSounds().size() == 0) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            // Local data counts only when external storage is available and the local data is
            // ready.
            if (!(AppUtils.isExternalStorageAvailable(SSMainActivity.this) && AppUtils.isLocalDataReady(SSMainActivity.this))) {
                // Offline shows the error screen only. Online defers the load to an idle handler,
                // so it starts after the main queue drains.
                if (!AppUtils.isNetworkAvailable(SSMainActivity.this)) {
                    contentLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    progressAnimation.stop();
                } else {
                    /* 空闲消息处理*/
                    Looper.myQueue().addIdleHandler(new HomeIdleHandler());
                }
            } else {
                // 设置favorite的图标
                List<String> sounds = SoundCache.getFavoriteSoundIds();
                // The icon comes from the category of the first favorite id. With no favorites,
                // the icon for category 4 is used.
                if (sounds != null && sounds.size() > 0) {
                    String sid = sounds.get(0);
                    final SoundModel soundModel = (SoundModel) SoundCache.getSoundModelMap().get(sid);
                    favoriteIcon.setImageResource(AppUtils.getCategoryIcon(soundModel.category));
                } else {
                    favoriteIcon.setImageResource(AppUtils.getCategoryIcon(4));
                }
                showContent();
            }
        }
    }

    /**
     * 显示内容，隐藏进度条、重试和网络错误界面
     */
    private void showContent() {
        // All four screens are switched together so that exactly one of them is visible.
        contentLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        progressAnimation.stop();
    }

    @Override
    public final void onDataLoaded() {
        if (handler != null) {
            // Cancelling the timeout stops it from replacing freshly loaded content with the
            // offline error.
            handler.removeCallbacks(timeoutTask);
        }

        SoundCache.refreshData(this);

        showContent();
    }

    @Override
    public final void onDataLoadFailed() {
        // Skipped when the timeout has already fallen back to local data.
        if (!dataLoadFailed) {
            loadLocalData();
            if (handler != null) {
                handler.removeCallbacks(timeoutTask);
            }
            Toast.makeText(this, "Load online data error, please check network, only local sounds!", Toast
                    .LENGTH_SHORT).show();
            showContent();
        }
    }

    public final void showOfflineError() {
        // The flag is set before loading, so a failure callback arriving afterwards is ignored.
        dataLoadFailed = true;
        loadLocalData();

        Toast.makeText(this, "Load online data error, please check network, only local sounds!", Toast.LENGTH_SHORT).show();

        showContent();
    }

    private void loadLocalData() {
        // Loads sounds first, then categories.
        AppUtils.loadLocalSounds(this);
        AppUtils.loadLocalCategories(this);
    }

    /* 监控网络变化*/
    final class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Retries only when the network error screen is showing; other connectivity changes
            // are ignored.
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                if (errorLayout.getVisibility() == View.VISIBLE) {
                    updateScreen();
                }
            }
        }
    }

    /* 接收声音播放的改变*/
    final class SoundStatusReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the service connects are dropped.
            if (soundService != null) {
                String action = intent.getAction();
                if ("ACTION_PLAYSTATUS_CHANGE".equals(action)) {
                    // Toggles only the icon, not the whole play-now layout.
                    if (SoundClubService.isPlaying()) {
                        playNowIcon.setVisibility(View.VISIBLE);
                        loadingAnimation.start();
                    } else {
                        playNowIcon.setVisibility(View.GONE);
                        loadingAnimation.stop();
                    }
                    String sid = intent.getStringExtra("BUNDLE_PLAY_SOUNDID");
                    final SoundModel soundModel = (SoundModel) SoundCache.getSoundModelMap().get(sid);
                    // The favorite icon changes only when the sound now playing is one of the
                    // favorites.
                    if (soundModel != null && soundModel.isFavorited) {
                        favoriteIcon.setImageResource(AppUtils.getCategoryIcon(soundModel.category));
                    }
                } else if ("ACTION_PLAYFAVORITE_CHANGE".equals(action)) {
                    String favIdx = intent.getStringExtra("BUNDLE_FAVORITE_IDX");
                    final SoundModel soundModel = (SoundModel) SoundCache.getSoundModelMap().get(favIdx);
                    // A missing id or one absent from the model map leaves the icon unchanged.
                    if (soundModel != null) {
                        favoriteIcon.setImageResource(AppUtils.getCategoryIcon(soundModel.category));
                    }
                }
            }
        }
    }

    /**
     * Runs once when the main queue goes idle and starts the online load.
     */
    private final class HomeIdleHandler implements MessageQueue.IdleHandler {

        @Override
        public final boolean queueIdle() {
            contentLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            progressAnimation.start();

            // The 20-second timeout is scheduled before the load starts, so it also covers a load
            // that never calls back.
            handler.postDelayed(timeoutTask, 1000 * 20);
            soundDataManager.loadOnlineData(SSMainActivity.this, SSMainActivity.this);

            // Returning false removes this handler after one run, so each updateScreen call queues
            // exactly one load.
            return false;
        }
    }
}
