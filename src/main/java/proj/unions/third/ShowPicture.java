/*
 * Splash screen that runs before verification. onCreate binds the activity to the game core, maps
 * the manifest's channel id to GameActivity.unionId and sets up view scaling and resources. Once
 * the SDK splash stops, showLogos builds a black letterboxed layout and a background thread shows
 * each logo that decodes for 1.5 seconds. It then opens VerifyActivity and finishes. The layout,
 * size and instance are static, so setLogo and next use what showLogos and onCreate stored.
 */
package proj.unions.third;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.snowfish.cn.ganga.base.IUtils;
import com.snowfish.cn.ganga.helper.SFOnlineSplashActivity;

import java.io.IOException;

import proj.core.ViewProtocol;
import proj.entry.Constant;
import proj.syjt.GameActivity;
import proj.syjt.VerifyActivity;
import proj.unions.cppmanager.CPPManager;
import proj.unions.general.GameView;
import proj.unions.general.L;
import proj.util.Resources;

public class ShowPicture extends SFOnlineSplashActivity implements Constant {

    @Override
    public void onSplashStop() {
        showLogos();
    }

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Static handle that getInstance returns and that the logo thread uses; it is set in onCreate.
     */
    private static ShowPicture mActivity = null;
    private static int mWidth = 0;
    private static int mHeight = 0;
    private static RelativeLayout mRelativeLayout = null;
    public static WindowManager.LayoutParams wmParams = null;

    /**
     * The activity is registered with CPPManager and landscape is set before super.onCreate runs
     * the SDK splash.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CPPManager.getInstance().setCurActivity(this);
        CPPManager.getInstance().setScreenOrientationLandscape(this);

        super.onCreate(savedInstanceState);

        {
            // The channel id comes from manifest meta-data. The mapper returns "-99" for an
            // unknown id, so parseInt then yields -99 instead of throwing.
            String channelId = IUtils.getMetaDataString(this, "com.snowfish.channelid");
            GameActivity.unionId = Integer.parseInt(ThirdUnionMgr.GetUnionIdByCid(channelId));
        }

        wmParams = new WindowManager.LayoutParams();

        {
            // The view scaling set up here supplies ViewPortRect and the design sizes that
            // showLogos reads.
            ViewProtocol.init(this, ViewProtocol.ResolutionPolicy.SHOW_ALL);
            mActivity = this;
            L.init();
            Resources.setAssetManager(this.getAssets());
            Resources.setResourceManager(this.getResources());
        }

    }

    /**
     * The layout is built only while mRelativeLayout is null. A later call reuses the layout and
     * only restarts the logo sequence.
     */
    private void showLogos() {
        if (mRelativeLayout == null) {
            mWidth = CPPManager.getInstance().getWidth();
            mHeight = CPPManager.getInstance().getHeight();
            mWidth = (int) ViewProtocol.designWidth(ViewProtocol.designResolutionSize_width);
            mHeight = (int) ViewProtocol.designHeight(ViewProtocol.designResolutionSize_height);
            mRelativeLayout = new RelativeLayout(mActivity);
            mRelativeLayout.setBackgroundColor(Color.BLACK);
            AbsoluteLayout absoluteLayout = new AbsoluteLayout(mActivity);
            absoluteLayout.setBackgroundColor(Color.BLACK);
            // The inner layout is placed at the viewport's offset (elements 0 and 1) and given its
            // size (elements 2 and 3), so the black outer layout fills the bars around it.
            absoluteLayout.addView(mRelativeLayout, new AbsoluteLayout.LayoutParams((int) ViewProtocol.ViewPortRect[2],
                    (int) ViewProtocol.ViewPortRect[3], (int) ViewProtocol.ViewPortRect[0], (int) ViewProtocol.ViewPortRect[1]));
            setContentView(absoluteLayout);
        }

        // Decoding and the sleeps run off the UI thread, and setLogo posts each image change back
        // to it. A logo that fails to load is skipped without a pause, so with both missing next()
        // runs at once.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (setLogo("/login/cmge.png")) {
                        Thread.sleep(1500);
                    }
                    if (setLogo("/login/bg_reg.png")) {
                        Thread.sleep(1500);
                    }
                    next();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Asset paths are relative, so a leading slash is stripped: "/login/cmge.png" opens
     * "login/cmge.png". Returns null when the asset cannot be opened, and the caller treats that
     * as no logo.
     */
    private Bitmap createImage(String path) {

        if (path.startsWith("/")) path = path.substring(1);
        Bitmap bitmap = null;
        try {
            {
                bitmap = BitmapFactory.decodeStream(
                        getAssets().open(path));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static ShowPicture getInstance() {
        return mActivity;
    }

    /**
     * Skips the hand-off when the splash is already finishing. Otherwise it starts VerifyActivity
     * with a compress mask of 0 and closes the splash so Back cannot return to it.
     */
    private void next() {
        if ((mActivity != null) && !mActivity.isFinishing()) {
            Intent intent = new Intent(mActivity, VerifyActivity.class);
            Bundle data = new Bundle();
            data.putLong("texture_compress_mask", 0);
            intent.putExtras(data);
            mActivity.startActivity(intent);
            mActivity.finish();
        }
    }

    private boolean setLogo(String logo) {
        final Bitmap logoImg = createImage(logo);
        if (logoImg == null) return false;
        // The bitmap is scaled to the design size before the UI thread sees it, so only view
        // swapping runs there.
        final Bitmap newImg = GameView.getNewBitmap(mActivity, logoImg, mWidth, mHeight);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView img = new ImageView(mActivity);
                img.setImageBitmap(newImg);
                // Clearing first means each logo replaces the one before instead of stacking on
                // it.
                mRelativeLayout.removeAllViews();
                mRelativeLayout.addView(img, new ViewGroup.LayoutParams(mWidth, mHeight));
            }
        });
        return true;
    }

    /**
     * Back releases the game resources instead of just closing the splash.
     */
    @Override
    public void onBackPressed() {
        CPPManager.getInstance().releaseGameRes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
