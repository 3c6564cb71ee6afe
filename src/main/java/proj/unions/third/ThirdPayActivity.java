/*
 * Activity version of ThirdPay. It reads the same pay fields from its launch intent's extras,
 * builds the order id, logs it and starts the SDK charge with the unit price in fen. It finishes
 * itself once the SDK reports success, failure or an order number, so each launch covers one
 * charge.
 */
package proj.unions.third;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;

import proj.core.GameApplication;
import proj.unions.IUnion;
import proj.unions.general.OrderIdCreator;

// SDK支付界面
public class ThirdPayActivity extends Activity implements IUnion {

    private static final String TAG = "ThirdPay";

    /**
     * Static handle set in onCreate; the SDK call and its callbacks toast and finish through it.
     */
    private static Activity mActivity = null;
    private int serverId;
    private int loginId;
    private long uuid;
    private int goodsId;
    private String goodsName;
    private float goodsPrice;
    private int goodsNum;
    private String extraMsg;
    private String nickName;
    private int level;
    private String orderId;
    private float amount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        // The extras must hold every pay key; a missing bundle or a missing numeric field throws
        // before any charge starts.
        Bundle bundle = getIntent().getExtras();
        this.serverId = Integer.parseInt(bundle.getString("PAY_SERVER_ID"));
        this.loginId = Integer.parseInt(bundle.getString("PAY_LOGIN_ID"));
        this.uuid = Long.parseLong(bundle.getString("PAY_UUID"));
        this.goodsId = Integer.parseInt(bundle.getString("PAY_GOODS_ID"));
        this.goodsName = bundle.getString("PAY_GOODS_NAME");
        this.goodsPrice = Float.parseFloat(bundle.getString("PAY_GOODS_PRICE"));
        this.goodsNum = Integer.parseInt(bundle.getString("PAY_GOODS_NUM"));
        this.extraMsg = bundle.getString("PAY_EXTRA_MSG");
        this.nickName = bundle.getString("PAY_NICKNAME");
        this.level = Integer.parseInt(bundle.getString("PAY_LEVEL"));
        int unionId = Integer.parseInt(GameApplication.getKey("UNION_ID"));
        this.orderId = OrderIdCreator.createOrderId(serverId, loginId, uuid, unionId, goodsId, goodsNum);
        Log.e("--- sdk info pay", "--- orderId:" + orderId);
        amount = goodsPrice * goodsNum;
        // 单价换算为分
        float priceFen = goodsPrice * 100;
        // Rounded to the nearest fen: 6.5 becomes 650 and 2.1 becomes 210. The total in amount is
        // not sent; the SDK gets the unit price and goodsNum.
        int unitPriceFen = Math.round(priceFen);
        pay(unitPriceFen);
    }

    /**
     * The parameter holds the unit price in fen and shadows the amount field; the SDK multiplies
     * it by goodsNum.
     */
    private void pay(int amount) {
        SFOnlineHelper.pay(ThirdPayActivity.mActivity,
                amount,
                goodsName, goodsNum,
                orderId, // cpOrderId
                "", // callbackInfo
                new SFOnlinePayResultListener() {

                    @Override
                    public void onFailed(String error) {
                        Toast.makeText(ThirdPayActivity.mActivity, "支付失败", Toast.LENGTH_SHORT).show();
                        mActivity.finish();
                    }

                    @Override
                    public void onSuccess(String purchaseCode) {
                        Toast.makeText(ThirdPayActivity.mActivity, "支付成功", Toast.LENGTH_SHORT).show();
                        mActivity.finish();
                    }

                    // Even an order-number callback closes the screen, so the activity never waits
                    // for a later result.
                    @Override
                    public void onOderNo(String arg0) {
                        mActivity.finish();
                    }

                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
