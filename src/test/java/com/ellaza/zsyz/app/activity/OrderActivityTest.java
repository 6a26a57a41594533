/*
 * Robolectric tests that drive the order form, the login screen and the submitted screen through
 * their views, while a ShopServer listens on port 80 for the whole class and answers the app's
 * real HTTP calls. Small helpers type into and click views. await polls because the HTTP client
 * replies on a worker thread and posts its callbacks to the paused main looper. Sign-in state
 * lives in preferences, so tests sign in by writing UID and UN, and sign out by writing a null UID
 * before opening a form. Purchases request an SMS code, read that code from the server, and then
 * wait for the next started activity.
 */
package com.ellaza.zsyz.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ellaza.zsyz.app.R;
import com.ellaza.zsyz.app.dialog.LoadingDialog;
import com.ellaza.zsyz.app.util.SharedPreferencesUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import stubs.ShopServer;

/** The jobs of the order form, driven as a user does, with the shop stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    /**
     * One server serves the whole class, so accounts and the order counter persist between tests;
     * each test uses its own phone numbers to avoid sharing an account.
     */
    private static final ShopServer shop = new ShopServer();

    @BeforeClass
    public static void startShop() throws Exception {
        // Port 80 is the default HTTP port, which the app's request URLs rely on by naming none.
        shop.start(80);
    }

    @AfterClass
    public static void stopShop() {
        shop.stop();
    }

    /**
     * setup() runs the lifecycle through resume, so the form reads the saved sign-in here; call
     * signIn or clear UID before opening a form.
     */
    private static ActivityController<OrderActivity> openOrderForm(int payAction) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra(OrderActivity.KEY_ID, 7).putExtra(OrderActivity.KEY_NAME, "茶")
                .putExtra(OrderActivity.KEY_DPRI, 19.9f).putExtra("KEY_PAY_ACTION", payAction);
        return Robolectric.buildActivity(OrderActivity.class, intent).setup();
    }

    /**
     * Writes the preferences the form reads as a sign-in, without contacting the server; uid 1
     * need not exist on the server.
     */
    private static void signIn() {
        SharedPreferencesUtil.write(RuntimeEnvironment.getApplication(), "UID", "1");
        SharedPreferencesUtil.write(RuntimeEnvironment.getApplication(), "UN", "13812345678");
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Runs the main looper until done, for 20 s at most. */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(50_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void awaitToast(String toast) {
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void submitAndExpectAlert(Activity form, String msg) {
        click(form, R.id.Btn_submit);
        // This asserts right after the click with no waiting, so these checks must raise their
        // alert synchronously; consecutive calls use different messages, so a missing alert fails
        // instead of matching the previous one.
        assertEquals(msg, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static Intent awaitNextScreen(Activity form) {
        // peek leaves the intent queued and get then consumes it, so a later call waits for a
        // newer screen.
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        return shadowOf(form).getNextStartedActivity();
    }

    /**
     * The code arrives over HTTP, so the success toast is awaited before asking ShopServer for the
     * code it recorded for this phone.
     */
    private static String requestCode(Activity form, String phone) {
        type(form, R.id.EditText_phone, phone);
        click(form, R.id.Btn_acode);
        awaitToast("验证码已发送");
        return shop.sentCode(phone);
    }

    /** Buys on the signed-out form and returns the intent of the next screen. */
    private static Intent buyWithoutSigningIn(Activity form, String phone) {
        // The shipping values here are the ones submittedScreenShowsShippingForPayAction2Only
        // expects on the submitted screen.
        type(form, R.id.EditText_acode, requestCode(form, phone));
        type(form, R.id.Et_rec, "张三");
        type(form, R.id.Et_phone, "13700000000");
        type(form, R.id.Et_addr, "杭州");
        click(form, R.id.Btn_submit);
        return awaitNextScreen(form);
    }

    @Test
    public void opensOrderFormForProduct() {
        OrderActivity a = openOrderForm(2).get();
        assertEquals("提交订单", a.getTitle().toString());
        assertEquals("茶", text(a, R.id.TextView_name));
        // The unit price 19.9f must show without a trailing zero.
        assertEquals("￥19.9", text(a, R.id.TextView_dpri));
        assertEquals("1", text(a, R.id.EditText_count));
        assertEquals("￥19.9", text(a, R.id.TextView_tpri));
    }

    @Test
    public void quantityStaysBetween1And99AndTotalIsRounded() {
        OrderActivity a = openOrderForm(2).get();
        // Reducing at 1 must leave 1.
        click(a, R.id.Btn_reduce);
        assertEquals("1", text(a, R.id.EditText_count));
        click(a, R.id.Btn_add);
        click(a, R.id.Btn_add);
        // Two adds make 3 × 19.9, about 59.699997 as a float, which must display rounded as 59.7.
        assertEquals("￥59.7", text(a, R.id.TextView_tpri));
        // From 3, 100 more adds would reach 103; the count must stop at 99.
        for (int i = 0; i < 100; i++) {
            click(a, R.id.Btn_add);
        }
        assertEquals("99", text(a, R.id.EditText_count));
    }

    @Test
    public void showsSignedOutThenSignedInState() {
        OrderActivity out = openOrderForm(2).get();
        assertEquals("免登录直接购买", text(out, R.id.TextView_tip));
        assertEquals(View.VISIBLE, out.findViewById(R.id.containerLogin).getVisibility());
        signIn();
        // A new form is opened because the sign-in state is read when a form starts.
        OrderActivity in = openOrderForm(2).get();
        // 13812345678 is masked to its first three and last four digits.
        assertEquals("138****5678", text(in, R.id.TextView_phone));
        assertEquals("您的手机号", text(in, R.id.TextView_tip));
        assertEquals(View.GONE, in.findViewById(R.id.containerLogin).getVisibility());
    }

    @Test
    public void shippingButtonsClearTheirFieldsAndBlockHidesForOtherPayAction() {
        OrderActivity a = openOrderForm(2).get();
        for (int[] pair : new int[][] {{R.id.Et_rec, R.id.Btn_del_rec}, {R.id.Et_phone, R.id.Btn_del_phone},
                {R.id.Et_addr, R.id.Btn_del_addr}}) {
            type(a, pair[0], "x");
            click(a, pair[1]);
            assertEquals("", text(a, pair[0]));
        }
        // Pay action 1 must hide the shipping block.
        assertEquals(View.GONE, openOrderForm(1).get().findViewById(R.id.contanier_recInfo).getVisibility());
    }

    @Test
    public void getsSmsCodeForWellFormedPhoneOnly() {
        OrderActivity a = openOrderForm(2).get();
        type(a, R.id.EditText_phone, "1390000");
        click(a, R.id.Btn_acode);
        // Seven digits fail the local format check, so the toast is there at once, with no request
        // sent.
        assertEquals("抱歉，手机号格式不正确！", ShadowToast.getTextOfLatestToast());

        assertTrue(requestCode(a, "13900000005").matches("[0-9]{6}"));
        TextView button = a.findViewById(R.id.Btn_acode);
        assertFalse(button.isEnabled());
        // One second of looper time must leave the countdown label at 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("正在获取（60）", button.getText().toString());
    }

    @Test
    public void buysWithoutSigningIn() {
        OrderActivity a = openOrderForm(2).get();
        String code = requestCode(a, "13900000006");
        type(a, R.id.EditText_acode, "12");
        click(a, R.id.Btn_submit);
        assertEquals("抱歉，验证码格式不正确！", ShadowToast.getTextOfLatestToast());
        // Flips the first digit between 0 and 1, so the guess keeps six digits but never matches:
        // 123456 becomes 023456, and 054321 becomes 154321.
        type(a, R.id.EditText_acode, (code.charAt(0) == '0' ? "1" : "0") + code.substring(1));
        click(a, R.id.Btn_submit);
        assertEquals("抱歉，验证码不正确！", ShadowToast.getTextOfLatestToast());

        type(a, R.id.EditText_acode, code);
        // With a valid code, missing fields are reported in order: recipient, then phone, then
        // address.
        submitAndExpectAlert(a, "请填写收件人！");
        type(a, R.id.Et_rec, "张三");
        type(a, R.id.Et_phone, "123");
        submitAndExpectAlert(a, "请填写正确的手机号码！");
        type(a, R.id.Et_phone, "13700000000");
        submitAndExpectAlert(a, "请填写收货地址！");
        type(a, R.id.Et_addr, "杭州");
        click(a, R.id.Btn_submit);
        Intent order = awaitNextScreen(a);
        assertEquals(SubmitOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("13700000000", order.getStringExtra("KEY_REC_PHONE"));
        // Buying signed out stores the code's phone as the saved account name.
        assertEquals("13900000006", SharedPreferencesUtil.read(a, "UN"));
    }

    @Test
    public void buysSignedInWithShippingDetailsFromProfileOrToldWhenShopFails() throws Exception {
        // This purchase creates the account and saves the sign-in, so the next form opens signed
        // in.
        int first = buyWithoutSigningIn(openOrderForm(2).get(), "13900000007").getIntExtra("KEY_ORDER_ID", 0);
        OrderActivity a = openOrderForm(2).get();
        // The form loads the last order's shipping details from the server, so the address is
        // awaited.
        await(() -> text(a, R.id.Et_addr).equals("杭州"));
        type(a, R.id.Et_rec, "");
        submitAndExpectAlert(a, "请填写收件人！");
        type(a, R.id.Et_rec, "李四");
        click(a, R.id.Btn_submit);
        // The loading dialog must show synchronously on submit and be dismissed by
        // DefaultAsyncCallback.onFinish once the reply is handled.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        Intent order = awaitNextScreen(a);
        assertFalse(loading.isShowing());
        // No other order is placed between the two, so the shared counter advances by exactly one.
        assertEquals(first + 1, order.getIntExtra("KEY_ORDER_ID", 0));
        assertEquals("李四", order.getStringExtra("KEY_REC_PEOPLE"));

        // With the server down, the request fails to connect, which drives onFail's toast; the
        // finally block restarts the server even if an assertion fails, so later tests still have
        // one, and its in-memory accounts survive.
        shop.stop();
        try {
            click(a, R.id.Btn_submit);
            assertTrue(loading.isShowing());
            await(() -> !loading.isShowing());
            assertEquals("网络请求失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        } finally {
            shop.start(80);
        }
    }

    @Test
    public void logsInOnLoginScreenAndReturnsSignedIn() {
        buyWithoutSigningIn(openOrderForm(2).get(), "13900000008");
        // The purchase saved the server's password; clearing UID signs out but keeps UN and PWD.
        String pwd = SharedPreferencesUtil.read(RuntimeEnvironment.getApplication(), "PWD");
        SharedPreferencesUtil.write(RuntimeEnvironment.getApplication(), "UID", null);
        ActivityController<OrderActivity> form = openOrderForm(2);
        click(form.get(), R.id.Btn_login);
        Intent intent = shadowOf(form.get()).getNextStartedActivity();
        // KEY_ACTION 1 must be what the form sends when it opens login from this button.
        assertEquals(1, intent.getIntExtra("KEY_ACTION", 0));
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
        type(login, R.id.EditText_phone, "13900000008");
        // Appending a digit makes a wrong password, which the server rejects.
        type(login, R.id.EditText_pwd, pwd + "0");
        click(login, R.id.Btn_login);
        awaitToast("手机号或密码不正确");
        type(login, R.id.EditText_pwd, pwd);
        click(login, R.id.Btn_login);
        await(login::isFinishing);
        // Pausing and resuming makes the form reread the sign-in that the login screen saved.
        form.pause().resume();
        assertEquals("139****0008", text(form.get(), R.id.TextView_phone));
    }

    @Test
    public void bindPhoneShowsPhoneAndCodeForm() {
        signIn();
        OrderActivity a = openOrderForm(2).get();
        // Tapping bind-phone on a signed-in form must bring back the phone and code inputs.
        click(a, R.id.btn_bindle_phone);
        assertEquals("绑定您的手机号", text(a, R.id.TextView_tip));
        assertEquals(View.VISIBLE, a.findViewById(R.id.containerLogin).getVisibility());
    }

    @Test
    public void submittedScreenShowsShippingForPayAction2Only() {
        for (int payAction = 1; payAction <= 2; payAction++) {
            // UID is cleared before each purchase, since the previous iteration's purchase saved a
            // sign-in; phones 13900000011 and 13900000012 keep the two accounts apart.
            SharedPreferencesUtil.write(RuntimeEnvironment.getApplication(), "UID", null);
            Intent order = buyWithoutSigningIn(openOrderForm(payAction).get(), "1390000001" + payAction);
            String shown = text(Robolectric.buildActivity(SubmitOrderActivity.class, order).setup().get(),
                    R.id.TextView_order);
            assertTrue(shown.startsWith("订单号：" + order.getIntExtra("KEY_ORDER_ID", 0) + "\n商品：茶\n数量：1\n总价：￥19.9"));
            // The shipping lines must appear only for pay action 2.
            assertEquals(payAction == 2, shown.endsWith("\n收件人：张三\n手机号：13700000000\n收货地址：杭州"));
        }
    }
}
