/*
 * Writes res.ver through ResourceVersionHelper and reads it back, checking the file's exact lines,
 * that a true flag replaces the stored list while false appends only paths not yet listed, and
 * that a changed version line, an empty file or a first line with no number all read as version -1
 * with no files.
 */
package proj.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import proj.core.GameApplication;
import proj.util.EncryptUtil;

/** ResourceVersionHelper's res.ver: version, its MD5 line, then the files. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
	@Test
	public void versionFileKeepsItsMd5LineAndATamperedLineReadsMinusOne() throws Exception {
		ResourceVersionHelper.setLogger(((GameApplication) RuntimeEnvironment.getApplication()).getLogger());
		ResourceVersionHelper helper = ResourceVersionHelper.getInstance();
		File game = new File(GameApplication.getGamePath());
		game.mkdirs();
		File a = new File(game, "ui/a.png");
		File b = new File(game, "text/b.txt");
		helper.writeDataToVer(3, new ArrayList<File>(Arrays.asList(a)), true);
		helper.writeDataToVer(4, new ArrayList<File>(Arrays.asList(b, a)), false); // appended, no repeat
		assertEquals(4, helper.getResourceVersion());
		// b is added after a, and a, already listed, is not written twice.
		assertEquals(Arrays.asList(a, b), helper.getResource());
		File ver = new File(game, "res.ver");
		// The version, the MD5 hex of the version text, then each path relative to the game
		// folder.
		assertEquals(Arrays.asList("4", EncryptUtil.MD5Purity("4"), "ui/a.png", "text/b.txt"),
				Files.readAllLines(ver.toPath()));

		helper.writeDataToVer(5, new ArrayList<File>(Arrays.asList(b)), true); // the old list dropped
		assertEquals(Arrays.asList(b), helper.getResource());

		List<String> lines = Files.readAllLines(ver.toPath());
		lines.set(0, "6"); // the version changed without its MD5 line
		Files.write(ver.toPath(), lines);
		// The MD5 line no longer matches "6", so the file is rejected as a whole.
		assertEquals(-1, helper.getResourceVersion());
		assertTrue(helper.getResource().isEmpty());

		for (String bad : new String[] { "", "x\n" }) { // empty, or no number on the first line
			Files.write(ver.toPath(), bad.getBytes());
			assertEquals(-1, helper.getResourceVersion());
			assertTrue(helper.getResource().isEmpty());
		}
	}
}
