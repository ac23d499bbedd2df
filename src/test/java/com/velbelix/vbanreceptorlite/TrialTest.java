/*
 * Checks the trial limit and the buy button. The first test seeds the use counter in shared
 * preferences, lets the app tick once a second, and expects the advert and overlay to appear and
 * audio to stop at the limit until the advert is dismissed. The second test checks that buy first
 * tries the store app and, once only a browser can handle the link, falls back to the store's web
 * page.
 */
package com.velbelix.vbanreceptorlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;

import velbelix.vbanreceptorlite.R;

public class TrialTest extends AppTestBase {

    /**
     * The same shared preferences file that the app reads its use counter from.
     */
    private SharedPreferences preferences() {
        return host.app.getSharedPreferences(host.app.getString(R.string.APPDATA_VBAN_RECEPTORLITE_SharedPreferences_files), Context.MODE_PRIVATE);
    }

    private int timeUse() {
        // -1 means the counter has never been saved.
        return preferences().getInt(host.app.getString(R.string.APPDATA_VBAN_RECEPTORLITE_TimeUse), -1);
    }

    @Test
    public void theCounterRisesEachTickAndItsLimitShowsTheAdvertAndStopsAudio() throws Exception {
        // Stored just below the limit: launch adds one (7198) and the next tick gives 7199.
        preferences().edit().putInt(host.app.getString(R.string.APPDATA_VBAN_RECEPTORLITE_TimeUse), 7197).commit();
        launch();
        assertEquals(7198, timeUse());
        host.run(1000);
        assertEquals(7199, timeUse());
        assertEquals(View.GONE, main.advertLayout.getVisibility());
        // The tick after 7199 resets the counter to 0, shows the advert over an overlay and stops
        // the engine.
        host.run(1000);
        assertEquals(0, timeUse());
        assertEquals(View.VISIBLE, main.advertLayout.getVisibility());
        assertEquals(View.VISIBLE, main.overlayLayout.getVisibility());
        assertEquals(0, main.audioService.isPlaying());
        // The counter must stay at 0 while the advert is showing, so no time is counted.
        host.run(2000);
        assertEquals(0, timeUse());

        // Dismissing the advert hides both layers, restarts audio and starts counting again from
        // 1.
        main.cancelAdvertButton.performClick();
        host.run(100);
        assertEquals(View.GONE, main.advertLayout.getVisibility());
        assertEquals(View.GONE, main.overlayLayout.getVisibility());
        assertEquals(1, main.audioService.isPlaying());
        assertEquals(1, timeUse());
    }

    @Test
    public void buyOpensTheStoreAppOrElseTheStorePage() throws Exception {
        launch();
        main.buyButton.performClick();
        assertEquals("market://details?id=velbelix.vbanreceptor", shadowOf(host.app).getNextStartedActivity().getDataString());

        // With activity checking on, a start succeeds only if some activity resolves the intent,
        // so the store-app link fails and the app must fall back.
        shadowOf(host.app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        // A fake browser is registered for https views, so only the web link can resolve.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, https);
        main.buyButton.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=velbelix.vbanreceptor",
                shadowOf(host.app).getNextStartedActivity().getDataString());
    }
}
