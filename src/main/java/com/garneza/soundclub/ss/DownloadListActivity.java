/*
 * Lists downloaded sounds and lets the user delete them. onPostCreate creates the adapter and
 * binds SoundClubService. The adapter is filled from SoundCache and attached to the list only in
 * onServiceConnected, so rows appear after the connection. Tapping the title toggles edit mode,
 * which shows a delete control on each row; that control opens a SoundOptionsDialog with this
 * activity as its SoundRemovalListener. removeSound stops the sound if it is playing, strips it
 * from the cached mix sounds, favorites and saved mix data, saves whatever changed through
 * AppUtils, and refreshes the rows.
 */
package com.garneza.soundclub.ss;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garneza.soundclub.AppUtils;
import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundCache;
import com.garneza.soundclub.SoundClubService;
import com.garneza.soundclub.player.MixSound;
import com.umeng.analytics.MobclickAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class DownloadListActivity extends SwipeBackActivity implements ServiceConnection,
        View.OnClickListener ,SoundOptionsDialog.SoundRemovalListener
{
    private static final String logTag = DownloadListActivity.class.getSimpleName();

    /**
     * App typeface from AppUtils, loaded in onCreate and applied to the title and to each row
     * title.
     */
    private Typeface typeface;

    private ListView listView;
    /**
     * Created in onPostCreate but attached to listView only after the service connects.
     */
    private DownloadAdapter adapter;

    /**
     * Set in onServiceConnected; removeSound uses it to stop a playing sound.
     */
    private SoundClubService service;
    /**
     * Result of bindService, which onDestroy checks before unbinding.
     */
    private boolean serviceBound;
    /**
     * When true, rows show their delete control and row taps no longer open the player.
     */
    private boolean editMode;
    private SoundCache soundCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ss_downloadlist);

        getWindow().setBackgroundDrawable(null);
        // On Lollipop and later the content is laid out under a transparent status bar; on KitKat
        // the status bar is made translucent instead, and older versions keep the default.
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
        MobclickAgent.onEvent(this, "homepage_oncreate");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        RelativeLayout msLayout = (RelativeLayout) findViewById(R.id.ms_title_layout);
        msLayout.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(typeface);
        title.setText(getString(R.string.downloads));

        soundCache = SoundCache.getInstance();

        listView = (ListView) findViewById(R.id.list_mix_datas);
        // The new adapter reports 0 rows while its list is null, and it is not attached yet.
        adapter = new DownloadAdapter(this);

        // bind service
        Intent it = new Intent(this, SoundClubService.class);
        it.setAction(SoundClubService.class.getSimpleName());
        // Binding is asynchronous, and the rows are filled in onServiceConnected; BIND_AUTO_CREATE
        // creates the service if it is not running.
        serviceBound = bindService(it, this, BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ms_title_layout) {
            if (editMode) {
                exitEditMode();
            } else {
                // Edit mode is entered only when there is at least one row; with an empty list the
                // tap does nothing.
                if (adapter == null || adapter.getCount() != 0) {
                    editMode = true;
                    // notifyDataSetInvalidated makes the list rebind every row, so getView shows
                    // or hides each delete control for the new mode.
                    adapter.notifyDataSetInvalidated();
                }
            }
        }
    }

    private void exitEditMode() {
        editMode = false;
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit mode first, and a second press closes the activity.
        if (editMode) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds whenever bindService succeeded, even if the connection never completed.
        if (serviceBound) {
            unbindService(this);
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Synchronized on the activity, so two removals can't interleave their edits to the shared
     * cache lists.
     */
    @Override
    public final synchronized void removeSound(SoundModel model) {
        // A playing sound is stopped through the bound service with the MixSound from the cache
        // map, before that map entry is removed.
        if (SoundClubService.isPlaying(model.id)) {
            MixSound mixSound = SoundCache.getMixSoundMap().get(model.id);
            service.stop(mixSound);
        }

        SoundCache.getMixSoundMap().remove(model.id);

        // Finds the index of the first MixSound with the same id and removes it; with no match the
        // list is left alone. For example, with ids [a, b, c] and model.id b, indexToDelete stops
        // at 1.
        boolean sndMixFound = false;
        int indexToDelete = 0;
        for (MixSound mixSound : SoundCache.getMixSounds()) {
            if (mixSound.id.equals(model.id)) {
                sndMixFound = true;
                break;
            }
            indexToDelete++;
        }
        if (sndMixFound) {
            SoundCache.getMixSounds().remove(indexToDelete);
        }

        // updateSounds keeps only models with isDownload set, so clearing the flag before it runs
        // keeps this model out of the rebuilt rows.
        model.isDownload = false;
        model.isFavorited = false;
        AppUtils.saveMixSounds(getApplicationContext(), SoundCache.getMixSounds());

        // updateSounds returns early on a null or empty list and keeps its previous rows.
        adapter.updateSounds(SoundCache.getSoundModels());

        adapter.notifyDataSetChanged();

        // Leaves edit mode once the last row is gone, in line with the rule that edit mode needs
        // at least one row.
        if (adapter.getCount() == 0) {
            exitEditMode();
        }

        AppUtils.saveSoundModel(getApplicationContext(), model);

        String soundId = model.id;
        // A null or empty id skips the favorites cleanup. Otherwise the first matching favorite id
        // is removed and the list is saved; nothing is saved if the sound was not a favorite.
        if (soundId == null || soundId.equals("")) {

        } else {
            List<String> favArray = SoundCache.getFavoriteIds();
            boolean found = false;
            int index = 0;
            for (String favId : favArray) {
                if (favId.equals(soundId)) {
                    found = true;
                    break;
                }
                index++;
            }
            if (found) {
                favArray.remove(index);
                AppUtils.saveFavoriteIds(getApplicationContext(), favArray);
            }
        }

        soundId = model.id;
        if (soundId == null || soundId.equals("")) {

        } else {
            List<MixSoundData> mixSoundDataList = SoundCache.getMixSoundDataList();
            // A missing or empty mix data list is only logged.
            if (mixSoundDataList == null || mixSoundDataList.size() == 0) {
                Log.e(logTag, "mixSoundDataList is null");
            } else {
                boolean mixDataChanged = false;
                // Each saved mix loses at most its first entry for this sound. Mixes with no
                // entries are skipped and entries with a null soundid never match. The whole list
                // is saved once, and only if some mix changed; for example, two mixes that each
                // hold the sound lose one entry apiece and lead to a single save.
                for (MixSoundData rawMixData : mixSoundDataList) {
                    if (rawMixData.mixSoundModelList == null
                            || rawMixData.mixSoundModelList.size() == 0) {
                        continue;
                    }

                    boolean mixFound = false;
                    int mixIndex = 0;
                    for (MixSoundModel mixSoundModel : rawMixData.mixSoundModelList) {
                        if (mixSoundModel.soundid != null
                                && mixSoundModel.soundid.equals(soundId)) {
                            mixFound = true;
                            break;
                        }
                        mixIndex++;
                    }

                    if (mixFound) {
                        rawMixData.mixSoundModelList.remove(mixIndex);
                        mixDataChanged = true;
                    }
                }
                if (mixDataChanged) {
                    AppUtils.saveMixSoundDataList(getApplicationContext(),
                            mixSoundDataList);
                }
            }
        }
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only SoundClubService's binder is accepted; with any other binder, or a null service,
        // the adapter is never attached and the list stays blank.
        if (service instanceof SoundClubService.ServiceBinder) {
            this.service = ((SoundClubService.ServiceBinder) service).getService();
            if (this.service == null) {
                Log.e(logTag, "service bind error!");
                return;
            }

            // Fills the adapter from the cache and attaches it now, so rows appear only after
            // binding.
            adapter.updateSounds(SoundCache.getSoundModels());
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    /**
     * Adapter over a filtered copy of the cached sound models; each row reads the activity's
     * editMode when it is bound.
     */
    private final class DownloadAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List<SoundModel> sounds;

        public DownloadAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public final void updateSounds(List<SoundModel> soundModels) {
            if (soundModels == null || soundModels.size() == 0) {
                return;
            }

            // Builds a new list on each call. Only downloaded models whose id is longer than 8
            // characters are kept, so a downloaded sound with an 8-character id is still hidden.
            sounds = new ArrayList<>();
            for (SoundModel soundModel : soundModels) {
                if (soundModel.isDownload && soundModel.id.length() > 8) {
                    sounds.add(soundModel);
                }
            }
        }

        @Override
        public final int getCount() {
            return sounds == null ? 0 : sounds.size();
        }

        @Override
        public final Object getItem(int position) {
            return sounds.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final SoundModel model = sounds.get(position);

            final ViewHolder viewHolder;
            // A new row is inflated and its views are cached in the tag; recycled rows reuse those
            // cached views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_save_mixdata, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.mix_title);
                viewHolder.titleView.setTypeface(typeface);
                viewHolder.saveLayout = (RelativeLayout) convertView.findViewById(R.id.savemix_layout);
                viewHolder.deleteLayout = (RelativeLayout) convertView.findViewById(R.id.li_delete_layout);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.titleView.setText(model.title);
            // Listeners are set on every bind because a recycled row would otherwise act on the
            // previous row's model.
            viewHolder.saveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!editMode) {
                        Intent intent = new Intent(DownloadListActivity.this, SSSoundPlayActivity.class);
                        intent.putExtra("SoundId",model.id);
                        startActivity(intent);
                    }
                }
            });

            // The delete listener is set only in edit mode; outside it the control is hidden, so a
            // recycled row's old listener can't be reached.
            if (editMode) {
                viewHolder.deleteLayout.setVisibility(View.VISIBLE);
                viewHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundOptionsDialog dialog = new SoundOptionsDialog(DownloadListActivity.this, model,
                                DownloadListActivity.this);
                        dialog.show();
                    }
                });
            } else {
                viewHolder.deleteLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        private final class ViewHolder {
            public TextView titleView;
            public RelativeLayout deleteLayout, saveLayout;
        }
    }

}
