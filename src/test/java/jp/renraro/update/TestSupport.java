/*
 * Static fixtures shared by all UI tests in the JVM. A daemon thread watches for option-pane
 * dialogs, records each message and answers it with YES, which also equals OK. keepSettings
 * snapshots update.properties before a test and restores it afterwards. One loopback HttpServer
 * serves the files map by path and logs every request URI; because it ignores the host, it also
 * answers proxied requests.
 */
package jp.renraro.update;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpServer;

/**
 * テストの補助: 設定ファイルの復元、ループバックのHTTPサーバー(プロキシとしても応答する)、ダイアログへの自動応答
 *
 */
class TestSupport {
	/** 表示されたダイアログのメッセージ(はい/OKで応答済み) */
	static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
	/** サーバーが受けたリクエストURI */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** サーバーが返すファイル(パス→内容) */
	static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Created at most once and never stopped, so all test classes share one port.
	 */
	private static HttpServer server;

	static {
		Thread answer = new Thread(() -> {
			Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0) {
						Component c = ((JDialog) w).getContentPane().getComponent(0);
						// The set keeps a pane from being recorded twice while its dialog is still
						// showing on the next 100 ms poll after setValue.
						if (c instanceof JOptionPane && answered.add(c)) {
							dialogs.add(((JOptionPane) c).getMessage().toString());
							// Setting the value on the event thread closes the option dialog and
							// hands YES_OPTION (0, the same as OK_OPTION) to the code that showed
							// it.
							EventQueue.invokeLater(() -> ((JOptionPane) c).setValue(JOptionPane.YES_OPTION));
						}
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Daemon, so the endless loop never keeps the JVM alive.
		answer.setDaemon(true);
		answer.start();
	}

	/**
	 * テストごとに設定ファイルとプロキシのシステムプロパティを元へ戻す
	 */
	static ExternalResource keepSettings() {
		return new ExternalResource() {
			private Path path = Paths.get("update.properties");
			private byte[] saved;

			protected void before() throws IOException {
				// update.properties must already exist; otherwise reading it fails the test before
				// it starts.
				saved = Files.readAllBytes(path);
				dialogs.clear();
			}

			protected void after() {
				try {
					Files.write(path, saved);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				// Only the host and port properties are cleared here.
				System.clearProperty("http.proxyHost");
				System.clearProperty("http.proxyPort");
			}
		};
	}

	/**
	 * filesを返すサーバーを空きポートで起動する
	 *
	 * @return http://127.0.0.1:ポート
	 */
	static synchronized String startServer() throws IOException {
		if (server == null) {
			// Port 0 asks for any free port on the loopback interface.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", ex -> {
				requests.add(ex.getRequestURI().toString());
				byte[] body = files.get(ex.getRequestURI().getPath());
				// An unknown path gets 404 with length -1, meaning no body; a known path gets 200
				// with the exact byte count.
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					ex.getResponseBody().write(body);
				}
				ex.close();
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * 傷病名マスターのzipのURLを記載した更新情報XML
	 */
	static byte[] xml(String zipURL) {
		return ("<?xml version=\"1.0\"?><update><disease>" + zipURL + "</disease></update>").getBytes();
	}

	/**
	 * 画面内の部品を型で探す
	 */
	static <T> List<T> find(Container cnt, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Component c : cnt.getComponents()) {
			if (type.isInstance(c)) {
				list.add(type.cast(c));
			}
			if (c instanceof Container) {
				list.addAll(find((Container) c, type));
			}
		}
		return list;
	}

	/**
	 * 画面内のボタンを表示名で探す
	 */
	static JButton button(Container cnt, String text) {
		for (JButton b : find(cnt, JButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("ボタンがありません: " + text);
	}
}
