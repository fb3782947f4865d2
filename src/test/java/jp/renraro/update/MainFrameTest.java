/*
 * Checks MainFrame startup and exit. testStart writes settings first and runs main. It then finds
 * the visible frame and checks its layout, initial widgets, the applied proxy and log settings and
 * the temp directory. testExit installs a security manager so that System.exit becomes a catchable
 * exception carrying the status.
 */
package jp.renraro.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.security.Permission;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jp.renraro.update.util.PropertyUtil;

public class MainFrameTest {
	@Rule
	public ExternalResource settings = TestSupport.keepSettings();

	/**
	 * 起動: 中央に画面を表示し、設定のプロキシとログレベルを適用し、temp/を作成する
	 */
	@Test
	public void testStart() throws Exception {
		PropertyUtil.setProperty("http.proxyHost", "proxy.test");
		PropertyUtil.setProperty("http.proxyPort", "3128");
		// Saved as empty while the system property holds old.test, so the null check below shows
		// that an empty setting clears it.
		PropertyUtil.setProperty("http.nonProxyHosts", "");
		PropertyUtil.setProperty("log.level", "SEVERE");
		System.setProperty("http.nonProxyHosts", "old.test");
		// Removed so the directory check shows that startup recreates it; File.delete only removes
		// an empty directory.
		new File("temp").delete();

		MainFrame.main(new String[0]);
		MainFrame frame = null;
		// Disposed frames from other tests are not showing, so only the frame main opened is
		// picked.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MainFrame && f.isShowing()) {
				frame = (MainFrame) f;
			}
		}
		try {
			assertEquals("傷病名マスター更新ツール", frame.getTitle());
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			// A centred 500x110 frame: on a 1920x1080 screen this gives x 710 and y 485.
			assertEquals(new Rectangle((dim.width - 500) / 2, (dim.height - 110) / 2, 500, 110),
					frame.getBounds());
			// button throws AssertionError when no button has the exact label, so these lines
			// assert that the buttons exist.
			TestSupport.button(frame, "傷病名マスター更新(U)");
			TestSupport.button(frame, "プロキシ設定(P)");
			TestSupport.button(frame, "終了(E)");
			assertEquals(" ", frame.status.getText());
			assertEquals(0, frame.progress.getValue());

			assertEquals("proxy.test", System.getProperty("http.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"));
			assertNull(System.getProperty("http.nonProxyHosts"));
			assertEquals(Level.SEVERE, Logger.getLogger("jp.renraro.update").getLevel());
			assertTrue(new File("temp").isDirectory());
		} finally {
			frame.dispose();
		}
	}

	/**
	 * 終了(E): プログラムを終了する
	 */
	@Test
	public void testExit() {
		MainFrame frame = new MainFrame();
		// checkPermission allows everything else, so only exiting is blocked.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// doClick calls the listener on this thread, so the exception from checkExit surfaces
			// here.
			TestSupport.button(frame, "終了(E)").doClick();
			fail("終了しませんでした");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
			frame.dispose();
		}
	}
}
