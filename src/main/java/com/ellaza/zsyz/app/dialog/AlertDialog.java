/*
 * Lets callers work with a View.OnClickListener: setBtns installs the positive button, whose
 * DialogInterface click is forwarded along with the button view, and setMsg and
 * setOnSubmitClickListener may come in any order before that click.
 */
package com.ellaza.zsyz.app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** A message with one button, whose click goes to the submit listener. */
public class AlertDialog extends android.app.AlertDialog {

    private View.OnClickListener submitListener;

    public AlertDialog(Context context) {
        super(context);
    }

    /**
     * textId is a string resource id; calling this again replaces the positive button.
     */
    public void setBtns(int textId) {
        setButton(BUTTON_POSITIVE, getContext().getText(textId), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // submitListener must be set before the click, or this throws
                // NullPointerException.
                submitListener.onClick(getButton(which));
            }
        });
    }

    public void setOnSubmitClickListener(View.OnClickListener listener) {
        submitListener = listener;
    }

    public void setMsg(String msg) {
        setMessage(msg);
    }
}
