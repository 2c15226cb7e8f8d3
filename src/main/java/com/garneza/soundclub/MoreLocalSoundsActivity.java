/*
 * Shows a list of mixes as a three-column grid on a screen that a swipe from the left edge or the
 * up button closes. onCreate reads its title and its data from two hooks, getTitleRes and
 * loadSounds, which subclasses override to list other mixes with the same screen. Both hooks run
 * inside this onCreate.
 */
package com.garneza.soundclub;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garneza.soundclub.cards.SoundListAdapter;
import com.garneza.soundclub.player.MixSound;

import java.util.ArrayList;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Lists all local sounds; a tap opens the player. Closed by a left-edge swipe or the up button.
 */
public class MoreLocalSoundsActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_list);
        // Only the left edge starts the swipe, so horizontal drags elsewhere on the grid are left
        // to the list.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleRes());
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SoundListAdapter adapter = new SoundListAdapter();
        // The adapter gets its data once, at creation; mixes added to the cache later show up only
        // when the screen opens again.
        adapter.setData(loadSounds());
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        list.setAdapter(adapter);
    }

    protected int getTitleRes() {
        return R.string.local_sounds;
    }

    /**
     * Returns a new list holding the cache's mixes, so the adapter's list is not the cache's own
     * list.
     */
    protected ArrayList<MixSound> loadSounds() {
        return new ArrayList<>(ContentCache.getInstance().getMixSounds());
    }
}
