package com.garneza.soundclub;

import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        TestSupport.resetCaches();
    }

    @Test
    public void freshInstallEndsOnMainScreenWithItsFourPages() {
        RelaxSoundsActivity main = TestSupport.launch();

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0) instanceof PageLocal);
        assertEquals(14, ContentCache.getInstance().getMixSounds().size());
        assertEquals(3, ContentCache.getInstance().getSavedMixSounds().size());
    }
}
