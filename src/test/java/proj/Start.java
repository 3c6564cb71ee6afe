package proj;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import proj.syjt.GameActivity;
import proj.unions.third.ShowPicture;
import standin.StandInServer;

/**
 * The start example: starts the server stand-in and the app from its launcher, as Android would,
 * and prints each screen that comes to the front (a PNG of each goes to target/screens/). Run
 * with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		StandInServer.start(18080, new File("target/standin"));
		AppDriver.reset();
		try {
			AppDriver.launch(ShowPicture.class, new Intent(Intent.ACTION_MAIN));
			int shown = 0;
			Activity last = null;
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end) {
				if (AppDriver.front != last) {
					last = AppDriver.front;
					System.out.println("screen: " + AppDriver.name(last));
					AppDriver.snapshot(last, new File("target/screens/" + (++shown) + "-" + AppDriver.name(last) + ".png"));
					if (last instanceof GameActivity) {
						break;
					}
				}
				AppDriver.step();
			}
		} finally {
			StandInServer.stop();
		}
	}
}
