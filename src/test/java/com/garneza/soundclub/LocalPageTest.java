/*
 * Robolectric tests for the main screen's local page (pager index 0): the sounds card, the mix
 * card, taps that open the player, and broadcast receivers being unregistered. setUp resets the
 * caches and launches a new main activity for every test, and activities that are started are read
 * back from the shadow of main and opened through TestSupport.open.
 */
package com.garneza.soundclub;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garneza.soundclub.cards.LocalCardMixSound;
import com.garneza.soundclub.player.Category;
import com.garneza.soundclub.player.MixSound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalPageTest {

    private RelaxSoundsActivity main;
    private PageLocal page;

    @Before
    public void setUp() {
        TestSupport.resetCaches();
        main = TestSupport.launch();
        page = TestSupport.page(main, 0);
    }

    @Test
    public void soundsCardShowsTwelveAndMoreListsThemAll() {
        View card = page.findViewById(R.id.local_card_sounds);
        RecyclerView grid = (RecyclerView) card.findViewById(R.id.list);
        // The card shows 12 of the 14 built-in sounds.
        assertEquals(12, grid.getAdapter().getItemCount());

        card.findViewById(R.id.more).performClick();
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreLocalSoundsActivity.class.getName(), more.getComponent().getClassName());
        MoreLocalSoundsActivity all = TestSupport.open(MoreLocalSoundsActivity.class, more);
        // The more screen lists all 14.
        assertEquals(14, ((RecyclerView) all.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(View.GONE, page.findViewById(R.id.local_card_markvideo).getVisibility());
    }

    @Test
    public void mixCardShowsUpToSixMixesWithTheirCoversAndAllMixListsThemAll() {
        View card = page.findViewById(R.id.local_card_mixsounds);
        ViewGroup rows = (ViewGroup) card.findViewById(R.id.list);
        assertEquals(3, rows.getChildCount());
        RecyclerView covers = (RecyclerView) rows.getChildAt(0).findViewById(R.id.covers);
        // The first default mix has three member covers.
        assertEquals(3, covers.getAdapter().getItemCount());

        List<MixSound> saved = ContentCache.getInstance().getSavedMixSounds();
        // Four mixes that reuse the second mix's sounds bring the saved mixes from 3 to 7.
        for (int i = 0; i < 4; i++) {
            saved.add(new MixSound("Mix " + i, true, Category.CATEGORY_MIXSOUND, (byte) 0, saved.get(1).getSounds()));
        }
        // The update broadcast makes the card rebuild from the saved list; the idle lets it run.
        main.sendBroadcast(new Intent(LocalCardMixSound.MIXDATAUPDATEBR_BUNDLE));
        TestSupport.idle(100);
        // Seven saved mixes but only six rows, the card's cap.
        assertEquals(6, rows.getChildCount());

        card.findViewById(R.id.all_mix).performClick();
        MIXListActivity list = TestSupport.open(MIXListActivity.class, shadowOf(main).getNextStartedActivity());
        // The full list shows all seven mixes.
        assertEquals(7, ((RecyclerView) list.findViewById(R.id.list)).getAdapter().getItemCount());

        // once the last mix is deleted, a refresh hides the card
        for (MixSound mix : new ArrayList<>(saved)) {
            ContentCache.removeSavedMixSound(main, mix);
        }
        page.refresh();
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void tappingASoundOrAMixOpensThePlayerForIt() {
        RecyclerView grid = (RecyclerView) page.findViewById(R.id.local_card_sounds).findViewById(R.id.list);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cover).performClick();
        Intent sound = shadowOf(main).getNextStartedActivity();
        assertEquals(SoundPlayActivity.class.getName(), sound.getComponent().getClassName());
        assertEquals(ContentCache.getInstance().getMixSounds().get(0).getId(), sound.getStringExtra("MixSoundId"));
        // The default passed is true, so false proves the flag was set for a single sound.
        assertFalse(sound.getBooleanExtra("MIXFLAG", true));
        // The default is 0, so 16 proves SendFrom was set.
        assertEquals(16, sound.getIntExtra("SendFrom", 0));

        ViewGroup rows = (ViewGroup) page.findViewById(R.id.local_card_mixsounds).findViewById(R.id.list);
        rows.getChildAt(1).findViewById(R.id.title).performClick();
        Intent mix = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentCache.getInstance().getSavedMixSounds().get(1).getId(), mix.getStringExtra("MixSoundId"));
        // The default passed is false, so true proves the flag was set for a mix.
        assertTrue(mix.getBooleanExtra("MIXFLAG", false));
    }

    @Test
    public void leavingTheMainScreenUnregistersThePagesReceivers() {
        int before = registered();
        // A second main activity registers its own receivers in the same application.
        ActivityController<RelaxSoundsActivity> other = TestSupport.launchController();
        // the local page's three cards, and the discover and video pages
        assertEquals(before + 5, registered());
        other.pause().stop().destroy();
        // Destroying it returns the count to before, so all five were unregistered.
        assertEquals(before, registered());
    }

    private int registered() {
        return shadowOf(main.getApplication()).getRegisteredReceivers().size();
    }
}
