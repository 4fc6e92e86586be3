package com.map.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the main looper until the condition holds (the gate check answers from its own thread). */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @Test
    public void startShowsMapAndKeepsStartLockedByLicenceGate() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.J1);
        assertTrue(status.getText().toString().startsWith("未选择位置"));
        assertEquals(activity.getString(R.string.n), ((TextView) activity.findViewById(R.id.p)).getText().toString());

        // Locked while the gate verifies; the server can't be reached, so a tap offers a retry and stays locked.
        assertEquals(0.4f, activity.findViewById(R.id.M).getAlpha(), 0.001f);
        runUntil(() -> {
            activity.findViewById(R.id.M).performClick();
            return "正在重新连接授权服务器…".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(0.4f, activity.findViewById(R.id.M).getAlpha(), 0.001f);
    }
}
