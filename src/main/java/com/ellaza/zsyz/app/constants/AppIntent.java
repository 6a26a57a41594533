/*
 * Builds explicit intents for the login and order-submitted screens; each call returns a new
 * Intent, to which callers add their own extras before starting it.
 */
package com.ellaza.zsyz.app.constants;

import android.content.Context;
import android.content.Intent;

import com.ellaza.zsyz.app.activity.SubmitOrderActivity;
import com.ellaza.zsyz.app.activity.UserLoginActivity;

public class AppIntent {

    public static Intent getUserLoginActivity(Context context) {
        return new Intent(context, UserLoginActivity.class);
    }

    public static Intent getSubmitOrderActivity(Context context) {
        return new Intent(context, SubmitOrderActivity.class);
    }
}
