/*
 * Runs an SDK charge straight from a pay bundle. The constructor parses the bundle's string
 * fields, builds an order id from server, login, uuid, union id, goods and count, converts the
 * unit price to fen and calls pay, which shows a toast for success or failure.
 */
package proj.unions.third;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;

import proj.core.GameApplication;
import proj.syjt.GameActivity;
import proj.unions.IUnion;
import proj.unions.general.OrderIdCreator;

public class ThirdPay implements IUnion {

    private static final String TAG = "ThirdPay";

    /**
     * Taken from GameActivity when the object is built; the SDK charge and the toasts use it.
     */
    private Activity mGameActivity = GameActivity.getInstance();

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

    /**
     * Every numeric key must be present and numeric: a missing or malformed value makes a parse
     * throw, and then no charge is started.
     */
    protected ThirdPay(Bundle bundle) {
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
        // The union id comes from the application's key store, not from ThirdUnionMgr, so the
        // order id uses that value.
        int unionId = Integer.parseInt(GameApplication.getKey("UNION_ID"));
        this.orderId = OrderIdCreator.createOrderId(serverId, loginId, uuid,
                unionId, goodsId, goodsNum);
        amount = goodsPrice * goodsNum;
        // 单价换算为分
        float priceFen = goodsPrice * 100;
        // Rounded to the nearest fen, since the float product may fall just short (2.1 gives
        // 209.99998). For example, a price of 6.5 becomes 650 fen. Only the unit price is sent,
        // with goodsNum passed separately.
        int unitPriceFen = Math.round(priceFen);
        pay(unitPriceFen);
    }

    /**
     * The parameter is the unit price in fen and shadows the amount field. goodsNum is passed
     * separately, so 2 items at 6.5 send 650 and 2.
     */
    private void pay(int amount) {
        SFOnlineHelper.pay(mGameActivity, amount, goodsName, goodsNum,
                orderId, // cpOrderId
                "", // callbackInfo
                new SFOnlinePayResultListener() {

                    @Override
                    public void onFailed(String error) {
                        Toast.makeText(mGameActivity, "支付失败",
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String purchaseCode) {
                        Toast.makeText(mGameActivity, "支付成功",
                                Toast.LENGTH_SHORT).show();
                    }

                    // An order number from the SDK is ignored.
                    @Override
                    public void onOderNo(String arg0) {

                    }

                });
    }

}
