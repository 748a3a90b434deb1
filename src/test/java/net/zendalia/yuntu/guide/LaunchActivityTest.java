/*
 * Tests LaunchActivity with nobody logged in. It shows bg_launch, then after 2 s on the main
 * looper starts GuideActivity and finishes itself. Moving the clock in two steps, 1900 ms then 100
 * ms, pins the delay between them.
 */
package net.zendalia.yuntu.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import net.zendalia.yuntu.R;
import net.zendalia.yuntu.login.LoginModel;

/**
 * The start: with nobody logged in, the splash shows for 2 s, then the guide opens and the
 * activities open until then are finished.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void withNobodyLoggedInTheSplashOpensTheGuideAndFinishesItself() {
        // Precondition: no saved login exists, which is what selects the guide path.
        assertNull(LoginModel.getInstance().getMyInfo());
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        ImageView background = (ImageView) activity.findViewById(R.id.launchBackground);
        // getCreatedFromResId shows which drawable resource the view's image was made from.
        assertEquals(R.drawable.bg_launch, shadowOf(background.getDrawable()).getCreatedFromResId());

        // At 1900 ms nothing is started yet and the activity is not finishing.
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // The extra 100 ms reaches the full 2000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
