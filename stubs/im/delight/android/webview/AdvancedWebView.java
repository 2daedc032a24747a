/* Stand-in for the AdvancedWebView library, which no registry here serves: the members that MainActivity calls. */
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);
        void onPageFinished(String url);
        void onPageError(int errorCode, String description, String failingUrl);
        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);
        void onExternalPageRequest(String url);
    }

    private static final int REQUEST_CODE_FILE_PICKER = 51426;
    private Activity mActivity;
    private ValueCallback<Uri[]> mFileUploadCallback;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is ignored in this stub, so no Listener callback ever fires, unlike the
     * library, which stores it and calls it on page events.
     */
    public void setListener(Activity activity, Listener listener) {
        mActivity = activity;
    }

    public void setMixedContentAllowed(boolean allowed) {
        getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /** Adds the file chooser to the given client. */
    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        // Only permission requests reach the given client here, whereas the library's wrapper
        // forwards the other WebChromeClient callbacks too.
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                client.onPermissionRequest(request);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                mFileUploadCallback = callback;
                mActivity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), REQUEST_CODE_FILE_PICKER);
                return true;
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_FILE_PICKER && mFileUploadCallback != null) {
            Uri picked = resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
            mFileUploadCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
            mFileUploadCallback = null;
        }
    }

    public void onDestroy() {
        destroy();
    }
}
