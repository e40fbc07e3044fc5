/*
 * Launches MainActivity and calls its Flutter method channel directly through the engine's binary
 * messenger. It checks that a known method gets its reply and an unknown one gets NOT_IMPLEMENTED.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void answersMethodCallsOnItsChannel() {
        BinaryMessenger messenger = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor().getBinaryMessenger();
        String channel = "tech.welridex.tuner/method_channel";
        // Under Robolectric, isTbInst answers false.
        assertEquals(false, messenger.invoke(channel, "isTbInst", new HashMap<>()));
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, messenger.invoke(channel, "noSuchMethod", new HashMap<>()));
    }
}
