/*
 * Checks start-up: the splash screen must close itself and leave a main screen whose binder
 * belongs to the running service and reports the native library as loaded.
 */
package com.velbelix.vbanreceptorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void splashHandsOverToTheMainScreenWhichGetsTheServiceBinder() throws Exception {
        host.launch();
        // The splash is fetched before started() runs, while it is still the current activity.
        SplashScreenActivity splash = host.activity(SplashScreenActivity.class);
        started();
        assertTrue(splash.isDestroyed());
        assertSame(host.service.get(), main.audioService.getService());
        assertEquals(1, main.audioService.isLibLoaded());
    }
}
