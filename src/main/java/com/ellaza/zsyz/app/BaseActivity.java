/*
 * Common base for the app's screens: initNav titles the screen and collapseSoftInputMethod closes
 * the keyboard for whatever window holds the given view.
 */
package com.ellaza.zsyz.app;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class BaseActivity extends Activity {

    /** Shows the title in the screen's bar; every screen passes 0 (no icon) for the left and right icons. */
    protected void initNav(String title, int leftIcon, int rightIcon) {
        setTitle(title);
    }

    protected void collapseSoftInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The view's window token picks which window's keyboard to close; flags 0 asks for no
        // special hiding conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
