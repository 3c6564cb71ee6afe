/*
 * Login screen for the channel SDK. onCreate draws a scaled background with a "go" button and at
 * once starts an SDK login through sdkInit, and the button starts it again. A successful login
 * stores the channel user id as the account name, signals VerifyActivity's handler and closes the
 * screen. A failed login opens the game's own login UI. Back is handed to the union manager's exit
 * flow.
 */
package proj.unions.third;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.IOException;

import proj.core.ViewProtocol;
import proj.syjt.GameActivity;
import proj.syjt.VerifyActivity;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;
import proj.unions.official.OfficialLoginUI;
import proj.util.Resources;
import proj.util.Utils;

public class ThirdLoginActivity extends Activity implements SFOnlineLoginListener {

    private final static String TAG = "ThirdLoginActivity";
    /**
     * Static handle set in onCreate; loginInit and noticeServer use it for layout, toasts and
     * finish.
     */
    private static Activity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CPPManager.getInstance().setCurActivity(this);
        CPPManager.getInstance().setScreenOrientationLandscape(this);

        mActivity = this;

        // If an asset fails to load, the IOException is only printed, no content view is set, and
        // the SDK login still starts.
        try {
            loginInit();
        } catch (IOException e) {
            e.printStackTrace();
        }

        sdkInit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press (repeat count 0) starts the exit flow. When onExit took it,
        // the key is reported as handled.
        boolean handled = keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && ThirdMrg.getInstance().onExit(this);
        return handled ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Both images are resized by the view scale factors, so the go button's LayoutParams take the
     * scaled bitmap size. Its x comes from designX(560), while its y is 530 scaled by ScaleY
     * alone.
     */
    private void loginInit() throws IOException {
        float scaleX = ViewProtocol.ScaleX;
        float scaleY = ViewProtocol.ScaleY;
        Bitmap bmpLoginBg = Utils.resizeImage(BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_bg.png")), scaleX, scaleY);
        Bitmap bmpGoBg = Utils.resizeImage(BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_go.png")), scaleX, scaleY);

        AbsoluteLayout absoluteLayout = new AbsoluteLayout(mActivity);
        absoluteLayout.setBackgroundDrawable(new BitmapDrawable(bmpLoginBg));

        TextView goLogin = new TextView(absoluteLayout.getContext());
        goLogin.setBackgroundDrawable(new BitmapDrawable(bmpGoBg));
        absoluteLayout.addView(goLogin, new AbsoluteLayout.LayoutParams(bmpGoBg.getWidth(), bmpGoBg.getHeight(),
                (int) ViewProtocol.designX(560), (int) (530 * ViewProtocol.ScaleY)));
        zoomState(goLogin);

        // Each tap starts a new SDK login, so the player can retry after closing the SDK dialog.
        goLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdLoginActivity.this.sdkInit();
            }
        });

        AbsoluteLayout absoluteLayout1 = new AbsoluteLayout(mActivity);
        absoluteLayout1.setBackgroundColor(Color.BLACK);
        // Same letterboxing as the splash: the scaled screen sits inside a black layout at the
        // viewport's offset and size.
        absoluteLayout1.addView(absoluteLayout, new AbsoluteLayout.LayoutParams((int) ViewProtocol.ViewPortRect[2],
                (int) ViewProtocol.ViewPortRect[3], (int) ViewProtocol.ViewPortRect[0], (int) ViewProtocol.ViewPortRect[1]));
        mActivity.setContentView(absoluteLayout1);
    }

    /**
     * Fills the static login fields that VerifyActivity reads, with the channel user id as name
     * and a fixed pw value. It then posts message 103 to VerifyActivity's handler and closes this
     * screen.
     */
    private void noticeServer(String openid) {
        Toast.makeText(mActivity, "正在进入,请稍后...", Toast.LENGTH_SHORT).show();

        // 将获取的 openid 赋值给 帐号
        GameActivity.nameP = openid;

        GameActivity.pwP = "123";
        VerifyActivity.getInstance().handler.sendEmptyMessage(103);
        mActivity.finish();
    }

    /**
     * The helper is set up, this activity is registered as the login listener and only then is the
     * login started, so the result reaches the callbacks below.
     */
    private void sdkInit() {
        SFOnlineHelper.onCreate(this);
        SFOnlineHelper.setLoginListener(this, this);
        SFOnlineHelper.login(mActivity, "Login");
    }

    @Override
    public void onLoginSuccess(SFOnlineUser user, Object customParams) {
        noticeServer(user.getChannelUserId());
    }

    @Override
    public void onLoginFailed(String reason, Object customParams) {
        // Without the channel's account the game's own account screen logs in.
        OfficialLoginUI.loginMainUi(this);
    }

    @Override
    public void onLogout(Object customParams) {
    }

    /**
     * Scales the view to 110% while pressed and back to 100% on release or cancel. Returning false
     * lets the click listener still get the tap.
     */
    private static void zoomState(final TextView instance) {
        instance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ViewHelper.setScaleX(v, 1.1f);
                        ViewHelper.setScaleY(v, 1.1f);
                        break;
                    case MotionEvent.ACTION_UP:
                        ViewHelper.setScaleX(v, 1.0f);
                        ViewHelper.setScaleY(v, 1.0f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        ViewHelper.setScaleX(v, 1.0f);
                        ViewHelper.setScaleY(v, 1.0f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

}
