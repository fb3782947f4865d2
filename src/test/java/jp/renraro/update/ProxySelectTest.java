/*
 * Exercises the proxy dialog with TestSupport's server acting as the proxy. After OK, an XML fetch
 * for a host under .invalid, which cannot resolve, succeeds only if it went through 127.0.0.1. The
 * server's request log then holds the absolute URL. Cancel and a restart check that only OK
 * changes settings and that saved values are reapplied.
 */
package jp.renraro.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jp.renraro.update.util.PropertyUtil;
import jp.renraro.update.util.XMLDocumentUtil;

public class ProxySelectTest {
	@Rule
	public ExternalResource settings = TestSupport.keepSettings();

	/**
	 * プロキシ設定(P): 現在の設定を表示し、OKで以後のダウンロード(XMLを含む)に適用して保存する。キャンセルは何も変えない
	 */
	@Test
	public void testProxy() throws Exception {
		String proxy = TestSupport.startServer();
		String port = proxy.substring(proxy.lastIndexOf(':') + 1);
		PropertyUtil.setProperty("http.proxyHost", "old.test");
		PropertyUtil.setProperty("http.proxyPort", "8000");
		// Saved before the frame is built, so startup applies them to the system properties that
		// the dialog fields read.
		MainFrame frame = new MainFrame();

		Window ps = open(frame);
		List<JTextField> fields = TestSupport.find(ps, JTextField.class);
		assertEquals("old.test", fields.get(0).getText());
		assertEquals("8000", fields.get(1).getText());
		fields.get(0).setText("127.0.0.1");
		fields.get(1).setText(port);
		EventQueue.invokeAndWait(() -> TestSupport.button(ps, "OK(O)").doClick());

		assertEquals("127.0.0.1", PropertyUtil.getProperty("http.proxyHost"));
		assertEquals(port, PropertyUtil.getProperty("http.proxyPort"));
		TestSupport.files.put("/proxy.xml", TestSupport.xml("http://update.invalid/m_injury_disease.zip"));
		assertEquals("http://update.invalid/m_injury_disease.zip",
				new XMLDocumentUtil("http://update.invalid/proxy.xml").getDiseaseURL());
		// A proxied request line carries the full URL, so the recorded URI includes the host.
		assertTrue(TestSupport.requests.contains("http://update.invalid/proxy.xml"));

		Window cancel = open(frame);
		TestSupport.find(cancel, JTextField.class).get(0).setText("cancel.test");
		EventQueue.invokeAndWait(() -> TestSupport.button(cancel, "キャンセル(C)").doClick());
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		assertEquals("127.0.0.1", PropertyUtil.getProperty("http.proxyHost"));

		// 次回起動時も保存した設定を使う
		System.clearProperty("http.proxyHost");
		new MainFrame().dispose();
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		frame.dispose();
	}

	/**
	 * プロキシ設定(P)を押し、表示されたダイアログを返す
	 */
	private Window open(MainFrame frame) throws Exception {
		// Uses invokeLater because the modal dialog keeps doClick from returning until it closes;
		// the loop polls for about 10 seconds at most.
		EventQueue.invokeLater(() -> TestSupport.button(frame, "プロキシ設定(P)").doClick());
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof ProxySelect && w.isShowing()) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("プロキシ設定が表示されません");
	}
}
