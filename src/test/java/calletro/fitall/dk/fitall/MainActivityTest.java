/*
 * Unit tests of MainActivity under Robolectric, each on a fresh activity built in field
 * initialisers and checked through the shadow web view. Drawer items are checked as the URLs they
 * load, built from today's date or the date in the current URL; titles are checked through
 * onPageFinished, camera grants by exact origin, the file chooser through activity results, and
 * pause and destroy through forwarding to the web view.
 */
package calletro.fitall.dk.fitall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ROOT = "https://regnskab.example/";
    /**
     * JUnit makes a new instance per test, so every test starts from an activity already created,
     * started and resumed.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView web = activity.findViewById(R.id.MainWebview);
    private final ShadowWebView engine = shadowOf(web);
    private final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

    /**
     * Selecting an item returns the URL the web view was last asked to load, which is that item's
     * result.
     */
    private String select(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        return engine.getLastLoadedUrl();
    }

    @Test
    public void start() {
        // The site root is loaded on launch.
        assertEquals(ROOT, engine.getLastLoadedUrl());
        WebSettings set = web.getSettings();
        assertTrue(set.getJavaScriptEnabled() && set.getDomStorageEnabled() && set.getDatabaseEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, set.getMixedContentMode());
        // The camera permission is asked for at startup.
        assertEquals("android.permission.CAMERA", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void drawerShortcuts() {
        Calendar now = Calendar.getInstance();
        // Calendar months count from zero, hence the +1; there is no zero padding, so a
        // single-digit month or day stays one digit.
        String day = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH);
        String page = ROOT + "index.php?mod=";
        drawer.openDrawer(drawer.getChildAt(1));
        // Loading null leaves no date to carry over, so the date-taking items below use today's.
        web.loadUrl(null);
        assertEquals(ROOT + "index.php?date=" + day, select(R.id.home));
        assertFalse(Launch.drawerOpenAfterSlide(drawer));
        assertEquals(page + "profile", select(R.id.my_profile));
        assertEquals(page + "upload.sundslank&panel=favorites&date=" + day, select(R.id.favorites));
        assertEquals(page + "upload.sundslank&date=" + day, select(R.id.insert_food));
        assertEquals(page + "add-recipe&id=new&tab=recipe", select(R.id.insert_recipe));
        assertEquals(page + "recipe.list", select(R.id.recipes));
        assertEquals(ROOT + "login.php?action=logout", select(R.id.log_out));
        // This URL carries its own date, and the activity item keeps that date instead of today's.
        web.loadUrl(page + "x&date=2020-1-2");
        assertEquals(page + "upload.sundslank&panel=motion&date=2020-1-2", select(R.id.insert_activity));
    }

    @Test
    public void drawerToggle() {
        // The first press of the home button opens the drawer and the second closes it, each
        // checked after the slide has been stepped through.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(Launch.drawerOpenAfterSlide(drawer));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(Launch.drawerOpenAfterSlide(drawer));
    }

    @Test
    public void refresh() {
        activity.findViewById(R.id.refresh).performClick();
        // The refresh button reloads the page exactly once.
        assertEquals(1, engine.getReloadInvocations());
    }

    @Test
    public void backWithHistoryThenWithout() {
        // With two entries and the second current, back has exactly one page to return to.
        engine.pushEntryToHistory(ROOT);
        engine.pushEntryToHistory(ROOT + "a");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ROOT, web.getUrl());
        assertFalse(activity.isFinishing());
        // No earlier entry is left, so back now finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void title() {
        // The login page URL gives "Log ind" and the root gives "Regnskab".
        engine.getWebViewClient().onPageFinished(web, ROOT + "login-page.php");
        assertEquals("Log ind", activity.getTitle().toString());
        engine.getWebViewClient().onPageFinished(web, ROOT);
        assertEquals("Regnskab", activity.getTitle().toString());
    }

    private boolean granted(String origin) {
        // A one-element array lets the anonymous request record the grant; deny leaves it false.
        boolean[] granted = {false};
        engine.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = true; }
            @Override public void deny() { }
        });
        return granted[0];
    }

    @Test
    public void sitePermissions() {
        assertTrue(granted("https://regnskab.example"));
        // Short-circuit OR, so all three must be denied: a different host, scheme or port each
        // count as another origin.
        assertFalse(granted("https://other.example") || granted("http://regnskab.example") || granted("https://regnskab.example:8443"));
    }

    @Test
    public void fileUploadPickedThenCancelled() {
        Uri[][] received = {null, {}};
        Uri file = Uri.parse("content://a/b");
        engine.getWebChromeClient().onShowFileChooser(web, value -> received[0] = value, null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // -1 is RESULT_OK; the picked file must come back through the activity to the chooser
        // callback as a one-element array.
        shadowOf(activity).receiveResult(picker, -1, new Intent().setData(file));
        assertEquals(file, received[0][0]);
        engine.getWebChromeClient().onShowFileChooser(web, value -> received[1] = value, null);
        // 0 is RESULT_CANCELED; reusing the first picker intent sends the same request code, and a
        // cancelled pick delivers null.
        shadowOf(activity).receiveResult(picker, 0, null);
        assertNull(received[1]);
    }

    @Test
    public void lifecycle() {
        // setup() has already resumed the activity, so the web view's onResume has run.
        assertTrue(engine.wasOnResumeCalled());
        controller.pause().destroy();
        assertTrue(engine.wasOnPauseCalled() && engine.wasDestroyCalled());
    }
}
