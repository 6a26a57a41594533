/*
 * Lets a user set a quantity for one product and submit an order, either under the login stored in
 * SharedPreferences or after checking an SMS code that also logs them in. onCreate reads the
 * purchase mode and wires the views. Every onResume reloads product data and login state, and in
 * mode 2 prefills the recipient fields from the server. Submitting goes either straight to
 * addOrder, or through the values saved from loadAcode's response, then login and doLoginRes, then
 * addOrder. addOrder forwards quantity, prices, order id and recipient data to the next screen.
 */
package com.ellaza.zsyz.app.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ellaza.zsyz.app.BaseActivity;
import com.ellaza.zsyz.app.MyApp;
import com.ellaza.zsyz.app.R;
import com.ellaza.zsyz.app.constants.AppIntent;
import com.ellaza.zsyz.app.dialog.AlertDialog;
import com.ellaza.zsyz.app.dialog.LoadingDialog;
import com.ellaza.zsyz.app.net.DefaultAsyncCallback;
import com.ellaza.zsyz.app.util.NumUtil;
import com.ellaza.zsyz.app.util.SharedPreferencesUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class OrderActivity extends BaseActivity {

    /**
     * Extra keys read in initDatas and written again onto the intent for the next screen, so both
     * activities use the same names.
     */
    public static final String KEY_DPRI = "KEY_DPRI";
    public static final String KEY_NAME = "KEY_NAME";
    public static final String KEY_ID = "KEY_ID";

    private String name;
    private TextView nameTxt;
    /**
     * Unit price from the intent; zpri is always recomputed by updateViews from dpri and num, and
     * it is the total that addOrder sends.
     */
    private float dpri;
    private TextView dpriTxt;
    /**
     * Quantity, kept between 1 and 99 by the +/- buttons; it is 0 only until the first initDatas
     * raises it to 1.
     */
    private int num;
    private float zpri;
    private TextView tpriTxt;
    private EditText numEt;
    private TextView submitBtn;

    /**
     * Login id and phone, read from SharedPreferences on each resume. A non-null uid selects the
     * logged-in branch on submit, and doLoginRes sets it after a code login. initDatas replaces un
     * with its masked form.
     */
    private String uid;
    private String un;

    private View containerPhone;
    private View containerLogin;
    private TextView tipTxt;
    private View loginView;
    private TextView unTxt;

    private LoadingDialog mLoadingDlg;
    private AlertDialog mAlertDialog;
    private TextView acodeBtn;
    private EditText phoneEt;
    private EditText acodeEt;
    private TextView loginBtn;
    private int proId;
    /**
     * Seconds left on the code-button countdown; startAcodeAnim sets it to 60 and acodeHandler
     * counts it down.
     */
    private int acodeIndex;
    /**
     * These three are filled only from a successful sendCode response. Submit compares the typed
     * code to sdCode, then logs in with loginPhone and loginPwd rather than the phone typed in
     * phoneEt.
     */
    private String loginPwd;
    private String loginPhone;
    private String sdCode;
    private int payAction;// 购买方式：2为普通购买（需填写收货信息）

    /**
     * Each message shows the current value, decrements it and reschedules itself one second later
     * while the value stays above zero. Starting at 60, the button reads 60 down to 1 over about a
     * minute. The message that shows 1 drops the value to 0, restores the label and re-enables the
     * button.
     */
    private Handler acodeHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            acodeBtn.setText("正在获取（" + acodeIndex + "）");
            acodeIndex--;
            if (acodeIndex > 0) {
                acodeHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                acodeBtn.setText("获取验证码");
                acodeBtn.setEnabled(true);
            }
        }
    };
    private EditText recEt;
    private EditText teleEt;
    private EditText addrEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        
        // Defaults to 2 when the extra is missing, so the recipient section is then shown and
        // required.
        payAction = getIntent().getIntExtra("KEY_PAY_ACTION", 2) ;

        initNav("提交订单", 0, 0);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so returning from the login screen picks up
        // a newly stored UID and switches the layout.
        initDatas();

        if(payAction==2){
            loadProfile();
        }
    }

    private void initViews() {
        mLoadingDlg = new LoadingDialog(this);

        mAlertDialog = new AlertDialog(this);
        mAlertDialog.setBtns(R.string.submit2);
        mAlertDialog.setOnSubmitClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });

        containerLogin = findViewById(R.id.containerLogin);
        containerPhone = findViewById(R.id.contanierPhone);
        loginView = findViewById(R.id.View_login);

        tipTxt = findViewById(R.id.TextView_tip);
        unTxt = findViewById(R.id.TextView_phone);
        nameTxt = findViewById(R.id.TextView_name);
        dpriTxt = findViewById(R.id.TextView_dpri);
        tpriTxt = findViewById(R.id.TextView_tpri);
        numEt = findViewById(R.id.EditText_count);
        // +
        findViewById(R.id.Btn_add).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Upper bound 99; updateViews then recomputes the total and rewrites the count
                // field.
                if (num < 99) {
                    num++;
                    updateViews();
                }
            }
        });
        // -
        findViewById(R.id.Btn_reduce).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Lower bound 1, so these buttons never bring the quantity to zero.
                if (num > 1) {
                    num--;
                    updateViews();
                }
            }
        });

        submitBtn = findViewById(R.id.Btn_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                mLoadingDlg.setMessage("提交订单....");
                // Logged-in mode 2 checks the three recipient fields in order and stops with the
                // alert at the first failure. The phone must be a 1 followed by ten digits, e.g.
                // 13812345678.
                if (uid != null) {
                    if(payAction==2){
                        String per = recEt.getText().toString() ;
                        String tele = teleEt.getText().toString() ;
                        String adre = addrEt.getText().toString() ;

                        if(per.length()==0){
                            mAlertDialog.setMsg("请填写收件人！");
                            mAlertDialog.show();
                        }else if(!tele.matches("[1][0-9]{10}")){
                            mAlertDialog.setMsg("请填写正确的手机号码！");
                            mAlertDialog.show();
                        }else if(adre.length()==0){
                            mAlertDialog.setMsg("请填写收货地址！");
                            mAlertDialog.show();
                        }else{
                            mLoadingDlg.show();
                            addOrder(per,tele,adre);
                        }
                    }else{
                        // Modes other than 2 skip the recipient checks and send null recipient
                        // values.
                        addOrder(null,null,null);
                    }
                } else {
                    // Without a login, the typed code must be exactly six digits and equal the
                    // sdCode from the last successful sendCode response. If no code was obtained,
                    // sdCode is null and equals returns false.
                    String acode = acodeEt.getText().toString();
                    if (!acode.matches("[0-9]{6}")) {
                        Toast.makeText(OrderActivity.this, "抱歉，验证码格式不正确！", Toast.LENGTH_SHORT).show();
                    } else if (!acode.equals(sdCode)) {
                        Toast.makeText(OrderActivity.this, "抱歉，验证码不正确！", Toast.LENGTH_SHORT).show();
                    } else {
                        
                        // Same recipient checks as the logged-in branch, but each returns early so
                        // login does not start until all three pass.
                        if(payAction==2){
                            String per = recEt.getText().toString() ;
                            String tele = teleEt.getText().toString() ;
                            String adre = addrEt.getText().toString() ;

                            if(per.length()==0){
                                mAlertDialog.setMsg("请填写收件人！");
                                mAlertDialog.show();
                                return ;
                            }else if(!tele.matches("[1][0-9]{10}")){
                                mAlertDialog.setMsg("请填写正确的手机号码！");
                                mAlertDialog.show();
                                return ;
                            }else if(adre.length()==0){
                                mAlertDialog.setMsg("请填写收货地址！");
                                mAlertDialog.show();
                                return ;
                            }
                        }
                        mLoadingDlg.show();

                        // doLoginRes stores the returned session and then places the order.
                        login(loginPhone, loginPwd);
                    }
                }
            }
        });

        // 手机号输入框
        phoneEt = findViewById(R.id.EditText_phone);
        acodeEt = findViewById(R.id.EditText_acode);
        // 获取验证码
        acodeBtn = findViewById(R.id.Btn_acode);
        acodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = phoneEt.getText().toString();
                if (!phone.matches("[1][0-9]{10}")) {
                    Toast.makeText(OrderActivity.this, "抱歉，手机号格式不正确！", Toast.LENGTH_SHORT).show();
                } else {
                    // The countdown disables the button before the request is sent, so further
                    // taps during the 60 seconds have no effect.
                    startAcodeAnim();
                    loadAcode(phone);

                    collapseSoftInputMethod(phoneEt);
                    collapseSoftInputMethod(acodeEt);
                }
            }
        });

        loginBtn = findViewById(R.id.Btn_login);
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes KEY_ACTION 1 to the login screen; when the user comes back, onResume runs
                // initDatas, which reads any UID stored there.
                Intent intent = AppIntent.getUserLoginActivity(OrderActivity.this);
                intent.putExtra("KEY_ACTION", 1);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_bindle_phone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shows the phone and code fields and the login link in place of the masked
                // number.
                containerPhone.setVisibility(View.GONE);
                containerLogin.setVisibility(View.VISIBLE);
                tipTxt.setText("绑定您的手机号");
                loginView.setVisibility(View.VISIBLE);
            }
        });
        
        View containerRecInfo = findViewById(R.id.contanier_recInfo) ;
        // The recipient fields are looked up only in mode 2; otherwise recEt, teleEt and addrEt
        // stay null, and every read of them sits behind a payAction==2 check.
        if(payAction==2){//普通订购
            recEt = findViewById(R.id.Et_rec) ;
            teleEt = findViewById(R.id.Et_phone) ;
            addrEt = findViewById(R.id.Et_addr) ;
            
            findViewById(R.id.Btn_del_rec).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    recEt.setText(null);
                }
            });
            findViewById(R.id.Btn_del_phone).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    teleEt.setText(null);
                }
            });
            findViewById(R.id.Btn_del_addr).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    addrEt.setText(null);
                }
            });
            
            containerRecInfo.setVisibility(View.VISIBLE);
        }else{
            containerRecInfo.setVisibility(View.GONE);
        }
    }

    private void initDatas() {

        uid = SharedPreferencesUtil.read(this, "UID");
        un = SharedPreferencesUtil.read(this, "UN");
        proId = getIntent().getIntExtra(KEY_ID, 0);

        if (uid != null) {
            containerPhone.setVisibility(View.VISIBLE);
            containerLogin.setVisibility(View.GONE);

            // Masks the stored number by keeping the first three characters and everything from
            // index 7, so 13812345678 becomes 138****5678. This needs un to be non-null and at
            // least seven characters long.
            un = un.substring(0, 3) + "****" + un.substring(7);

            unTxt.setText(un);

            tipTxt.setText("您的手机号");
            loginView.setVisibility(View.GONE);
        } else {
            containerPhone.setVisibility(View.GONE);
            containerLogin.setVisibility(View.VISIBLE);

            tipTxt.setText("免登录直接购买");
            loginView.setVisibility(View.VISIBLE);
        }

        // Price defaults to 0 when the extra is missing, which makes the total 0.
        dpri = getIntent().getFloatExtra(KEY_DPRI, 0);
        dpriTxt.setText("￥" + dpri);

        name = getIntent().getStringExtra(KEY_NAME);
        nameTxt.setText(name);

        // Keeps a quantity chosen earlier across resumes, while lifting the initial 0 to 1.
        num = Math.max(num, 1);
        updateViews();
    }

    private void updateViews() {

        // Total is unit price times quantity, e.g. 12.5 × 3 = 37.5. It then passes through
        // NumUtil.getFloat before it is shown and later sent by addOrder.
        zpri = dpri * num;
        zpri = NumUtil.getFloat(zpri);

        tpriTxt.setText("￥" + zpri);
        numEt.setText(String.valueOf(num));
    }
    
    /** 加载用户信息 */
    private void loadProfile(){
        
        // This request carries MyApp.uid, not the activity's uid field.
        RequestParams params = new RequestParams();
        params.put("acode", MyApp.acode);
        params.put("uid", MyApp.uid);

        // Splits the endpoint at '?' into path and action query and appends the encoded params.
        // The whole string goes through MyApp.modifyMD5 and is sent as a single "__" parameter
        // instead of the plain params.
        String[] urlParts = "http://shop.example/zsyz/ndbGetData?action=uPoints".split("\\?");
        String preLink = urlParts[0] ;
        String query = urlParts[1] ;
        
        String fullQuery = query +"&"+ params.toString();
        RequestParams encodedParams = new RequestParams();
        encodedParams.put("__", MyApp.modifyMD5(fullQuery));
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(preLink, encodedParams, new DefaultAsyncCallback(this) {

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);

                try {
                    JSONObject json = new JSONObject(s) ;
                    
                    int code = json.getInt("code") ;
                    // Fills the recipient fields only on code 100, in mode 2, when all three are
                    // empty, so text the user already typed is not overwritten on later resumes.
                    // Any parse error is silently ignored.
                    if(code==100 && payAction==2 && recEt.length()+teleEt.length()+addrEt.length()==0){
                        recEt.setText(json.getString("name"));
                        teleEt.setText(json.getString("telephone")) ;
                        addrEt.setText(json.getString("address")) ;
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void startAcodeAnim() {
        // The code button stays unusable for 60 seconds.
        acodeIndex = 60;
        acodeBtn.setEnabled(false);

        acodeHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private void loadAcode(String phone) {

        RequestParams params = new RequestParams();
        params.put("acode", MyApp.acode);
        params.put("un", phone);
        params.put("type", "7");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://shop.example/zsyz/smsApp?action=sendCode", params, new DefaultAsyncCallback(this) {

            public void onSuccess(String s) {
                super.onSuccess(s);

                try {
                    JSONObject json = new JSONObject(s);
                    // On code 100 the response supplies the password, phone and code that submit
                    // uses later; the message toast appears whatever the code.
                    if (json.getInt("code") == 100) {
                        loginPwd = json.getString("pwd");
                        loginPhone = json.getString("un");
                        sdCode = json.getString("sdCode");
                    }

                    Toast.makeText(OrderActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
            public void onSuccess(String s) {
                super.onSuccess(s);

                doLoginRes(s);
            }
            
            // Closes the loading dialog on a failed request; on success doLoginRes decides what
            // happens next.
            public void onFail(int code, String s) {
                super.onFail(code, s);
                
                mLoadingDlg.dismiss();
            }
        });
    }

    private void doLoginRes(String s) {
        try {

            JSONObject json = new JSONObject(s);
            // On code 100 the returned uid replaces both the field and MyApp.uid and is written to
            // SharedPreferences with un and pwd, so later resumes and screens see the user as
            // logged in.
            if (json.getInt("code") == 100) {
                JSONObject data = json.getJSONObject("data");
                uid = data.getString("uid");
                MyApp.uid = uid;

                String un = data.getString("un");
                String pwd = data.getString("pwd");

                SharedPreferencesUtil.write(this, "UID", uid);
                SharedPreferencesUtil.write(this, "UN", un);
                SharedPreferencesUtil.write(this, "PWD", pwd);

                // Reads the recipient fields again here; they were already checked before login
                // started.
                if(payAction==2){
                    String per = recEt.getText().toString() ;
                    String tele = teleEt.getText().toString() ;
                    String adre = addrEt.getText().toString() ;
                    addOrder(per,tele,adre);
                }else{
                    addOrder(null,null,null);
                }
            } else {
                // For any other code it closes the loading dialog and shows the server message,
                // and the user stays on the code-entry layout.
                mLoadingDlg.dismiss();
                Toast.makeText(OrderActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 提交订单 */
    private void addOrder(final String per,final String tele,final String adre) {

        // zpri and num are the values last computed by updateViews; per, tele and adre are null
        // outside mode 2.
        RequestParams params = new RequestParams();
        params.put("acode", MyApp.acode);
        params.put("id", String.valueOf(proId));
        params.put("zpri", String.valueOf(zpri));
        params.put("num", String.valueOf(num));
        params.put("uid", uid);
        params.put("name", per);
        params.put("tele", tele);
        params.put("adre", adre);
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://shop.example/zsyz/reqData?action=addOrd", params, 
                new DefaultAsyncCallback(this,mLoadingDlg) {
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        
                        try {
                            JSONObject json = new JSONObject(s) ;
                            // Only code 100 opens the next screen, carrying the order id from the
                            // response; the server message toast shows in every case.
                            if(json.getInt("code")==100){
                                int orderId = json.getInt("id") ;
                                
                                Intent intent = AppIntent.getSubmitOrderActivity(OrderActivity.this) ;
                                intent.putExtra("KEY_NUM", num) ;
                                intent.putExtra(KEY_NAME, name) ;
                                intent.putExtra(KEY_DPRI, dpri) ;
                                intent.putExtra(KEY_ID, proId) ;
                                intent.putExtra("KEY_ORDER_ID", orderId) ;
                                intent.putExtra("KEY_ZPRI", zpri) ;
                                intent.putExtra("KEY_PAY_ACTION", payAction);
                                // Recipient extras are added only in mode 2, where they hold the
                                // checked text.
                                if(payAction==2){
                                    intent.putExtra("KEY_REC_PEOPLE", per);
                                    intent.putExtra("KEY_REC_PHONE", tele);
                                    intent.putExtra("KEY_REC_ADDR", adre);
                                }
                                startActivity(intent);
                            }
                            Toast.makeText(OrderActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
        });
    }
}
