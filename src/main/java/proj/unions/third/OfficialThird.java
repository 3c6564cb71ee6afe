/*
 * Plugs a channel SDK into the game's union interface for login, payment and exit, while its
 * lifecycle and key hooks do nothing. Login opens ThirdLoginActivity, and payment builds a
 * ThirdPay whose constructor starts the SDK charge at once. Exit goes through SFOnlineHelper.exit,
 * which either runs the SDK's own exit flow or, when the SDK has none, lets this class show its
 * own confirm dialog.
 */
package proj.unions.third;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import proj.syjt.GameActivity;
import proj.syjt.MyHandler;
import proj.syjt.VerifyActivity;
import proj.ui.ConfirmDialog;
import proj.unions.AbsThird;
import proj.unions.cppmanager.CPPManager;
import proj.util.I18n;

public class OfficialThird extends AbsThird {

    /**
     * Starts the login activity from the given game activity; when none is given, VerifyActivity's
     * current instance starts it instead.
     */
    @Override
    public void doLogin(GameActivity activity) {
        if (activity != null)
            activity.startActivity(new Intent(activity, getUnions()));
        else {
            Intent intent = new Intent(VerifyActivity.getInstance(), getUnions());
            VerifyActivity.getInstance().startActivity(intent);
        }
    }

    /**
     * Returns the class that doLogin launches, so login always lands in ThirdLoginActivity.
     */
    @Override
    public Class getUnions() {
        return ThirdLoginActivity.class;
    }

    @Override
    public void handleMessage(Message msg, MyHandler handler) {

    }

    /**
     * The payment runs inside ThirdPay's constructor, so the new object is not kept; the activity
     * argument is not used.
     */
    @Override
    public void doPay(GameActivity activity, Bundle bundle) {
        new ThirdPay(bundle);
    }

    /**
     * Returns the activity that runs the same order-building and SDK charge as ThirdPay, but as
     * its own screen.
     */
    @Override
    public Class getUnionsPays() {
        return ThirdPayActivity.class;
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onKeyDown(Activity activity, int keyCode, KeyEvent event) {

    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Returns true when the exit flow was handed to the SDK and false for a null or finishing
     * activity, so the caller can fall back to its own handling.
     */
    @Override
    public boolean onExit(final Activity tpActivity) {
        if (tpActivity != null && !tpActivity.isFinishing()) {
            SFOnlineHelper.exit(tpActivity, new SFOnlineExitListener() {

                @Override
                public void onSDKExit(final boolean bGameExit) {
                    if (bGameExit) {
                        Log.e("--- sdk info", "--- onSDKExit");
                        CPPManager.getInstance().releaseGameRes();
                    }
                }

                @Override
                public void onNoExiterProvide() {
                    tpActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ConfirmDialog confirmDialog = new ConfirmDialog(tpActivity) {

                                // Does nothing beyond returning true, so the game keeps running.
                                @Override
                                public boolean onClickPositive() {
                                    return true;
                                }

                                // Choosing the negative button is the path that releases game
                                // resources and ends the game.
                                @Override
                                public boolean onClickNegative() {
                                    Log.e("--- sdk info", "--- onClickNegative");
                                    CPPManager.getInstance().releaseGameRes();
                                    return true;
                                }
                            };
                            confirmDialog.setPositiveString(I18n.getLocalizedString("confirm_dialog_crash_report_negative"));
                            confirmDialog.setNegativeString(I18n.getLocalizedString("confirm_dialog_negetive"));
                            confirmDialog.setTitle(I18n.getLocalizedString("app_name"));
                            confirmDialog.setMessage("退出" + I18n.getLocalizedString("app_name") + "?");
                            // Not cancelable, so Back or an outside tap cannot close it and the
                            // player must choose one of the two buttons.
                            confirmDialog.setCancelable(false);
                            confirmDialog.create().show();
                        }
                    });
                }
            });
            return true;
        }
        return false;
    }

}
