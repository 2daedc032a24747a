/*
 * Drives MainActivity under Robolectric from the space-separated taps in the "taps" system
 * property, printing the title, web view URL, drawer state and finishing flag after each. A tap
 * holding "/" is loaded as a URL, "back" sends the back key, "drawer" presses the home button, and
 * any other name is looked up as an R.id menu item. After every tap the drawer slide is stepped
 * through, a newly loaded URL is pushed into the shadow's history, and a page-finished callback is
 * fired so the activity reacts as if the page had loaded.
 */
package calletro.fitall.dk.fitall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: taps what -Dtaps lists and plays the web engine. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Steps the drawer's slide, which advances only as frames are drawn. */
    static boolean drawerOpenAfterSlide(DrawerLayout drawer) {
        // Fifty steps of 20 ms give the slide one second of main-looper time; computeScroll moves
        // the drawer one frame each step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        // Child 1 is taken to be the sliding drawer view.
        return drawer.isDrawerOpen(drawer.getChildAt(1));
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.MainWebview);
        ShadowWebView engine = shadowOf(web);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        String loaded = null;
        // Prepending "launch" makes an empty property still give one pass, which prints the
        // starting state.
        for (String tap : ("launch " + System.getProperty("taps", "")).split("\\s+")) {
            if (tap.contains("/")) {
                web.loadUrl(tap);
            } else if (tap.equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (!tap.equals("launch")) {
                // An unknown name makes getField throw, which ends the run.
                int id = tap.equals("drawer") ? android.R.id.home : R.id.class.getField(tap).getInt(null);
                // Navigation drawer items are tried first; when the id is not in that menu, the
                // tap goes to the options menu instead.
                if (!((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0)) {
                    shadowOf(activity).clickMenuItem(id);
                }
            }
            boolean open = drawerOpenAfterSlide(drawer);
            // Pushing the URL gives the back key a history entry to return to.
            if (engine.getLastLoadedUrl() != loaded) {
                engine.pushEntryToHistory(loaded = engine.getLastLoadedUrl());
            }
            // A drawer tap loads no page, so no page-finished callback is faked for it.
            if (!tap.equals("drawer")) {
                engine.getWebViewClient().onPageFinished(web, web.getUrl());
            }
            System.out.println(tap + " | title: " + activity.getTitle() + " | url: " + web.getUrl()
                    + " | drawer open: " + open + " | finishing: " + activity.isFinishing());
        }
    }
}
