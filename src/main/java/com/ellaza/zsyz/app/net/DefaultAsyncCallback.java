/*
 * Adapts the async HTTP library's text handler for the app: the library's success callback is
 * reduced to onSuccess(String), its failure to onFail(code, body), and onFinish closes the
 * optional loading dialog after either. Subclasses override onSuccess(String), and override onFail
 * when they want a different failure reaction.
 */
package com.ellaza.zsyz.app.net;

import android.content.Context;
import android.widget.Toast;

import com.ellaza.zsyz.app.dialog.LoadingDialog;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/** Dismisses the loading dialog it was given, and tells the user when a request fails. */
public class DefaultAsyncCallback extends TextHttpResponseHandler {

    private final Context context;
    private final LoadingDialog loadingDialog;

    public DefaultAsyncCallback(Context context) {
        // There is no dialog to dismiss; callers that show nothing while waiting use this
        // constructor.
        this(context, null);
    }

    public DefaultAsyncCallback(Context context, LoadingDialog loadingDialog) {
        this.context = context;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // The status code and headers are dropped; subclasses see only the body text.
        onSuccess(responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // The throwable is dropped; only the status and body reach onFail.
        onFail(statusCode, responseString);
    }

    @Override
    public void onFinish() {
        // onFinish runs after both success and failure, so the dialog closes either way; the tests
        // check that it is hidden again after a failed submit.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void onSuccess(String s) {
    }

    /**
     * The default failure reaction is a fixed network-error toast, whatever the code or body.
     */
    public void onFail(int code, String s) {
        Toast.makeText(context, "网络请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
    }
}
