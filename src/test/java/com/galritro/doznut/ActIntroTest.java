package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belvatix.doznut.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActIntroTest {
    @Test
    public void launcherStartsSplashThenMain() throws Exception {
        Host.startServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActIntro intro = Robolectric.buildActivity(ActIntro.class, launcher).setup().get();
        assertNotNull(intro.findViewById(R.id.introImage));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        ActMain main = Robolectric.buildActivity(ActMain.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.mainWb));
        assertNotNull(main.findViewById(R.id.include_scroll));
    }
}
