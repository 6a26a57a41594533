/*
 * The login button reads both fields and calls login, which sends them with acode as a GET
 * request. On a success reply, the uid is set in MyApp and the uid, phone and password are saved
 * to preferences before the screen finishes; otherwise the server's msg is toasted. Network
 * failures fall to DefaultAsyncCallback's toast, and because no LoadingDialog is passed, nothing
 * is shown while waiting.
 */
package com.ellaza.zsyz.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ellaza.zsyz.app.BaseActivity;
import com.ellaza.zsyz.app.MyApp;
import com.ellaza.zsyz.app.R;
import com.ellaza.zsyz.app.net.DefaultAsyncCallback;
import com.ellaza.zsyz.app.util.SharedPreferencesUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/** Signs in with phone and password, saves the account and goes back to the screen that opened it. */
public class UserLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        initNav("登录", 0, 0);

        final EditText phoneEt = findViewById(R.id.EditText_phone);
        final EditText pwdEt = findViewById(R.id.EditText_pwd);
        findViewById(R.id.Btn_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fields are read at click time, so edits made after onCreate count; no format
                // check happens here, and the server decides.
                login(phoneEt.getText().toString(), pwdEt.getText().toString());
            }
        });
    }

    private void login(String phone, String pwd) {
        RequestParams params = new RequestParams();
        params.put("acode", MyApp.acode);
        params.put("un", phone);
        params.put("pwd", pwd);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://shop.example/zsyz/loginApp?action=login", params, new DefaultAsyncCallback(this) {
            // Overrides DefaultAsyncCallback.onSuccess(String), which receives the raw body
            // forwarded from the library's success callback; it runs on the main thread, so finish
            // and Toast are allowed.
            public void onSuccess(String s) {
                super.onSuccess(s);

                try {
                    JSONObject json = new JSONObject(s);
                    // Code 100 marks success; any other code carries a msg to show, and the screen
                    // stays open for another try.
                    if (json.getInt("code") == 100) {
                        JSONObject data = json.getJSONObject("data");
                        // MyApp.uid is set as well as the preference, so code reading MyApp.uid
                        // sees the new sign-in at once, while MyApp.onCreate restores it on the
                        // next start.
                        MyApp.uid = data.getString("uid");

                        SharedPreferencesUtil.write(UserLoginActivity.this, "UID", MyApp.uid);
                        SharedPreferencesUtil.write(UserLoginActivity.this, "UN", data.getString("un"));
                        // This saves the password the server returns, not the typed one; getString
                        // throws JSONException if uid, un or pwd is missing, which lands in the
                        // catch after any earlier writes have been made.
                        SharedPreferencesUtil.write(UserLoginActivity.this, "PWD", data.getString("pwd"));
                        // Returns to the screen that started this one; the order-form test expects
                        // that form to show the signed-in phone after it resumes.
                        finish();
                    } else {
                        Toast.makeText(UserLoginActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // An unparseable body or a missing field is only logged: the user sees no
                    // message and stays on this screen.
                    e.printStackTrace();
                }
            }
        });
    }
}
