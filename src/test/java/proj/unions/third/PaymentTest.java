/*
 * Checks both payment paths against SFOnlineHelper: ThirdMrg.doPay called from the game, and
 * ThirdPayActivity started with the order as its extras. Each test reads the request the SDK
 * records in lastPay and the toast that each posted answer leaves. The SDK fails a payment unless
 * the static paid flag is set, so tearDown clears it.
 */
package proj.unions.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import proj.AppDriver;
import proj.syjt.GameActivity;
import proj.unions.ThirdMrg;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Bundle keys, in the same order as the '#' fields in order().
	 */
	static final String[] KEYS = { "PAY_SERVER_ID", "PAY_LOGIN_ID", "PAY_UUID", "PAY_GOODS_ID", "PAY_GOODS_NAME",
			"PAY_GOODS_PRICE", "PAY_GOODS_NUM", "PAY_EXTRA_MSG", "PAY_NICKNAME", "PAY_LEVEL" };

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		SFOnlineHelper.lastPay = null;
	}

	@After
	public void tearDown() {
		SFOnlineHelper.paid = false;
	}

	static Bundle order() {
		Bundle b = new Bundle();
		// The price 2.1 is expected to reach the SDK as 210, with count 2.
		String[] values = "1#2#3#4#gem#2.1#2#extra#nick#9".split("#");
		for (int i = 0; i < KEYS.length; i++) {
			b.putString(KEYS[i], values[i]);
		}
		return b;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Payment from the game
	@Test
	public void gamePaysTheUnitPriceInFenWithANewOrderIdAndToastsTheAnswer() throws Exception {
		GameActivity game = AppDriver.launch(GameActivity.class, new Intent());
		ThirdMrg.getInstance().doPay(game, order());
		String first = SFOnlineHelper.lastPay;
		// The callback info after the last '|' is empty. The order id starts with the server,
		// login and uuid ids, then union 91041, the goods id and the count.
		assertTrue(first, first.startsWith("210|gem|2|1_2_3_91041_4_2_") && first.endsWith("|"));
		// The SDK's answer is posted on the main looper, so the toast appears only after the
		// looper runs.
		idle();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		SFOnlineHelper.paid = true;
		ThirdMrg.getInstance().doPay(game, order());
		// A second order gets a new order id, so the recorded request differs.
		assertNotEquals(first, SFOnlineHelper.lastPay);
		idle();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
	}

	// Pay activity
	@Test
	public void payActivityPaysAndFinishesOnEitherAnswer() throws Exception {
		Intent intent = new Intent().putExtras(order());
		ThirdPayActivity unpaid = AppDriver.launch(ThirdPayActivity.class, intent);
		assertTrue(SFOnlineHelper.lastPay.startsWith("210|gem|2|1_2_3_91041_4_2_"));
		idle();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertTrue(unpaid.isFinishing());
		SFOnlineHelper.paid = true;
		// Only created, not yet run by the looper, so the activity stays open until the success
		// answer is delivered.
		ThirdPayActivity paid = Robolectric.buildActivity(ThirdPayActivity.class, intent).create().get();
		assertFalse(paid.isFinishing());
		idle();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(paid.isFinishing());
	}
}
