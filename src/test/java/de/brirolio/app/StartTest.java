package de.brirolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class StartTest {
    @Test
    public void splashGivesWayToTheReadyPageAndTheBridgeAnswers() throws Exception {
        var host = new AppStart.Host();
        assertNotNull("the WebView opens behind the splash", host.open());
        assertNotNull(host.activity.opening);
        host.post("{\"ui_ready\":true}");
        host.await(() -> host.activity.opening == null, 10);
        assertNull(host.activity.opening);
        var activation = host.request("a1", "{\"id\":\"a1\",\"path\":\"/api/local/activation\",\"method\":\"GET\"}");
        assertEquals(true, activation.getBoolean("ok"));
        assertFalse(activation.getBoolean("activated"));
    }
}
