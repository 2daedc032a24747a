/*
 * Hosts one web view inside a navigation drawer and drives it from native controls. onCreate wires
 * the drawer toggle, the web view clients and the camera permission prompt, then loads ROOT_URL.
 * The back key, the action bar refresh item and the drawer items all act on that same web view,
 * which each method finds again by its id instead of keeping it in a field. The lifecycle and
 * result callbacks pass through to the web view so it follows the activity's state. The
 * AdvancedWebView listener callbacks are present only to satisfy the interface and do nothing.
 */
package calletro.fitall.dk.fitall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import im.delight.android.webview.AdvancedWebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

public class MainActivity extends Activity
  implements NavigationView.OnNavigationItemSelectedListener, AdvancedWebView.Listener {

    /**
     * Base of every page load and the only origin whose in-page permission requests are granted.
     */
    private static final String ROOT_URL = "https://regnskab.example/";
    /**
     * Request code for the camera permission prompt issued in onCreate.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 38070;
    /**
     * Created in onCreate and read again in onOptionsItemSelected, so the options menu must not be
     * used before onCreate has run.
     */
    ActionBarDrawerToggle toggle;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the web view's history and only closes the activity when there is no
        // page to return to; either way the event is consumed by returning true.
        AdvancedWebView myWebView = findViewById(R.id.MainWebview);

        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is captured before the layout is set so onPageFinished can restore it after
        // leaving the login page.
        final CharSequence originalTitle = getTitle();

        setContentView(R.layout.activity_main);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        AdvancedWebView myWebView = findViewById(R.id.MainWebview);
        myWebView.setListener(this, this);
        //noinspection deprecation
        myWebView.setMixedContentAllowed(false);
        // Remote debugging of page contents follows the build's DEBUG flag, so it is off in this
        // release build.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        myWebView.setWebChromeClient(new WebChromeClient(){
            // Need to accept permissions to use the camera
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onPermissionRequest(PermissionRequest request) {
                Uri origin = request.getOrigin();
                Uri root = Uri.parse(ROOT_URL);
                // Scheme, host and port must all match ROOT_URL. Uri.getPort gives -1 when no port
                // is written, so an origin spelled with an explicit :443 yields 443, does not
                // match -1, and is denied.
                if (origin != null
                        && root.getScheme().equalsIgnoreCase(origin.getScheme())
                        && root.getHost().equalsIgnoreCase(origin.getHost())
                        && root.getPort() == origin.getPort()) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the exact path /login-page.php changes the title. A URL that fails to parse
                // is ignored and leaves the current title in place.
                try {
                    URL uri = new URL(url);
                    if (uri.getPath().equals("/login-page.php")) {
                        setTitle("Log ind");
                    } else {
                        setTitle(originalTitle);
                    }
                } catch (MalformedURLException ignored) {
                }
            }
        });
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setDatabaseEnabled(true);

        // The prompt is shown only when camera access is missing and Android reports that no
        // rationale is needed. When a rationale is due, nothing is asked here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }

        myWebView.loadUrl(ROOT_URL);

        myWebView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        AdvancedWebView myWebView = findViewById(R.id.MainWebview);

        //noinspection SimplifiableIfStatement
        if (id == R.id.refresh) {
            myWebView.reload();
            return true;
        }

        // Activate the navigation drawer toggle
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        AdvancedWebView myWebView = findViewById(R.id.MainWebview);

        // String.valueOf turns a null current URL into a string with no query, so the date
        // parameter comes back null and the fallback below is used. When the current page carries
        // a date, it is reused so the date-based pages stay on the same day.
        String datestamp = Uri.parse(String.valueOf(myWebView.getUrl())).getQueryParameter("date");
        if (datestamp == null) {
            // Parts are not zero-padded: month index 2 and day 5 give the year followed by -3-5.
            Calendar now = Calendar.getInstance(TimeZone.getDefault());
            // Calendar.MONTH is zero-based
            datestamp = Integer.toString(now.get(Calendar.YEAR)) + "-" + Integer.toString(now.get(Calendar.MONTH) + 1) + "-" + Integer.toString(now.get(Calendar.DAY_OF_MONTH));
        }

        // Every matched item loads its page and closes the drawer before returning true. An id
        // with no branch returns false and leaves the drawer open.
        if (id == R.id.log_out) {
            myWebView.loadUrl(ROOT_URL + "login.php?action=logout");
            drawer.closeDrawers();
            return true;
        } else if (id == R.id.home) {
            myWebView.loadUrl(ROOT_URL + "index.php?date=" + datestamp);
            drawer.closeDrawers();
            return true;
        } else if (id == R.id.my_profile) {
            myWebView.loadUrl(ROOT_URL + "index.php?mod=profile");
            drawer.closeDrawers();
            return true;
        } else if (id == R.id.favorites) {
            myWebView.loadUrl(ROOT_URL + "index.php?mod=upload.sundslank&panel=favorites&date=" + datestamp);
            drawer.closeDrawers();
            return true;
        } else if (id == R.id.insert_food) {
            myWebView.loadUrl(ROOT_URL + "index.php?mod=upload.sundslank&date=" + datestamp);
            drawer.closeDrawers();
            return true;
        } else if (id == R.id.insert_activity) {
            myWebView.loadUrl(ROOT_URL + "index.php?mod=upload.sundslank&panel=motion&date=" + datestamp);
            drawer.closeDrawers();
            return true;
        } else if (id == R.id.insert_recipe) {
            myWebView.loadUrl(ROOT_URL + "index.php?mod=add-recipe&id=new&tab=recipe");
            drawer.closeDrawers();
            return true;
        } else if (id == R.id.recipes) {
            myWebView.loadUrl(ROOT_URL + "index.php?mod=recipe.list");
            drawer.closeDrawers();
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result is forwarded to the web view after the activity's own handling, without
        // filtering by request code.
        AdvancedWebView myWebView = findViewById(R.id.MainWebview);
        super.onActivityResult(requestCode, resultCode, intent);
        myWebView.onActivityResult(requestCode, resultCode, intent);
    }

    protected void onDestroy() {
        AdvancedWebView myWebView = findViewById(R.id.MainWebview);
        // The web view is released before the activity's teardown, the reverse of the order used
        // in onResume.
        myWebView.onDestroy();
        super.onDestroy();
    }

    protected void onPause() {
        AdvancedWebView myWebView = findViewById(R.id.MainWebview);
        // The web view pauses before the activity does, mirroring onResume, where it resumes only
        // after super.onResume.
        myWebView.onPause();
        super.onPause();
    }

    protected void onResume() {
        AdvancedWebView myWebView = findViewById(R.id.MainWebview);
        super.onResume();
        myWebView.onResume();
    }

    /**
     * This and the following listener callbacks are empty, so these AdvancedWebView events have no
     * effect on the activity.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }
}
