/*
 * Shows a small Swing window that can start a download-and-rebuild of the disease-name master
 * data, open proxy settings, or exit. The constructor applies proxy and log settings from
 * PropertyUtil, lays out three buttons, a progress bar and a status label, and prepares a "temp"
 * working folder. The update button asks for confirmation, fetches the data URL through
 * XMLDocumentUtil, then hands it to DiseaseUpdateTask, whose runTask writes into the public
 * progress and status fields until it ends. Buttons are disabled for the run, and the bar and
 * label are reset afterwards whether it succeeded or failed.
 */
package jp.renraro.update;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import jp.renraro.update.task.DiseaseUpdateTask;
import jp.renraro.update.util.HttpConnecter;
import jp.renraro.update.util.Log;
import jp.renraro.update.util.PropertyUtil;
import jp.renraro.update.util.XMLDocumentUtil;

public class MainFrame extends JFrame implements ActionListener {

	private static final long serialVersionUID = -3847176487444726288L;

	private static String TITLE = "傷病名マスター更新ツール";
	/**
	 * These three values are set as the buttons' action commands and matched with equals in
	 * actionPerformed, so they must stay distinct.
	 */
	private static String UPDATE = "update";
	private static String PROXY = "proxy";
	private static String CANCEL = "cancel";

	/**
	 * Joins the lines of the multi-line dialog messages built below.
	 */
	private String lineSeparator = System.getProperty("line.separator");

	/**
	 * Public so that DiseaseUpdateTask.runTask can write the current percentage and status text
	 * straight into these components.
	 */
	public JProgressBar progress;
	public JLabel status;

	static {
		// コンポーネント作成以前に設定
		try {
			// The look and feel must be set before any component is created, so it happens in the
			// static initializer; any failure is ignored and the default look stays.
			UIManager.setLookAndFeel(UIManager
					.getSystemLookAndFeelClassName());
		} catch (Throwable ex) {

		}

	}

	public static void main(String[] param) {

		// 既定の文字コードのキャッシュをリセットする
		try {
			// Clears Charset's private cached default through reflection so the next lookup
			// recomputes it; if the field is absent or access is refused, startup simply
			// continues.
			Field defaultCharset = Charset.class.getDeclaredField("defaultCharset");
			defaultCharset.setAccessible(true);
			defaultCharset.set(null, null);

		} catch (Exception e) {
			// 失敗しても続行する

		}

		JFrame frame = new MainFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(new Dimension(500, 110));
		frame.setResizable(false);

		// 中央に移動
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the frame, e.g. a 1920x1080 screen and a 500x110 frame give x = (1920-500)/2 =
		// 710 and y = (1080-110)/2 = 485.
		frame.setBounds((dim.width - frame.getWidth()) / 2,
				(dim.height - frame.getHeight()) / 2, frame.getWidth(),
				frame.getHeight());

		frame.setVisible(true);

	}

	public MainFrame() {
		super(TITLE);
		HttpConnecter.setProxyHost(PropertyUtil.getProperty("http.proxyHost"));
		HttpConnecter.setProxyPort(PropertyUtil.getProperty("http.proxyPort"));
		HttpConnecter.setNonProxyHosts(PropertyUtil.getProperty("http.nonProxyHosts"));

		// ログのレベル設定
		String logLevel = PropertyUtil.getProperty("log.level");
		Log.setLogLevel(logLevel);

		JButton update = new JButton("傷病名マスター更新(U)");
		update.setMnemonic('U');
		update.setActionCommand(UPDATE);
		update.addActionListener(this);
		JButton proxy = new JButton("プロキシ設定(P)");
		proxy.setMnemonic('P');
		proxy.setActionCommand(PROXY);
		proxy.addActionListener(this);
		JButton cancel = new JButton("終了(E)");
		cancel.setMnemonic('E');
		cancel.setActionCommand(CANCEL);
		cancel.addActionListener(this);
		JPanel panelTop = new JPanel();
		// JPanel uses FlowLayout by default, which ignores the BorderLayout constraint, so the
		// buttons sit left to right in the order added.
		panelTop.add(update, BorderLayout.NORTH);
		panelTop.add(proxy, BorderLayout.NORTH);
		panelTop.add(cancel, BorderLayout.NORTH);

		// Starts with a maximum of 10; getTaskXML raises it to 100 to match the 0–100 values the
		// task reports.
		progress = new JProgressBar(0, 10);
		progress.setStringPainted(true);

		progress.setIndeterminate(false);
		JPanel panelBottom = new JPanel();
		// A single space rather than empty text keeps the label one text line tall; getTaskXML
		// resets it to the same value.
		status = new JLabel(" ");
		panelBottom.add(status);

		Container cnt = getContentPane();
		cnt.setLayout(new BorderLayout());
		cnt.add(panelTop, BorderLayout.NORTH);
		cnt.add(progress, BorderLayout.CENTER);
		cnt.add(panelBottom, BorderLayout.SOUTH);

		// 作業用一時フォルダ作成
		File file = new File("temp");
		// File.delete removes a plain file or an empty folder only, so an existing non-empty
		// "temp" folder stays and mkdir then just returns false.
		if (file.exists()) {
			file.delete();
		}
		file.mkdir();
	}

	/* (非 Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ae) {
		if (UPDATE.equals(ae.getActionCommand())) {
			if (!chkUpdateBefore()) {
				return;
			}
			getTaskXML();
		} else if (PROXY.equals(ae.getActionCommand())) {
			// Opens the proxy dialog with this frame as its owner.
			ProxySelect ps = new ProxySelect(this);
			ps.setVisible(true);
		} else if (CANCEL.equals(ae.getActionCommand())) {
			System.exit(0);
		}
	}


	/**
	 * 更新処理を始める前のチェック(ユーザに更新するか確認）
	 *
	 */
	private boolean chkUpdateBefore() {
		StringBuffer msg = new StringBuffer();
		msg.append("傷病名マスター更新処理は長時間にわたる場合があります。");
		msg.append(lineSeparator);
		msg.append("（処理中に画面が反応しなくなることもあります。）");
		msg.append(lineSeparator);
		msg.append("実行してもよろしいですか？");
		// Only an explicit Yes returns true; No or closing the dialog returns false.
		if (JOptionPane.showConfirmDialog(this, msg.toString(), TITLE,
				JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {

			return true;

		} else {
			return false;
		}
	}

	/**
	 * 傷病名マスターファイルURLを取得する
	 */
	private void getTaskXML() {
		try {
			// 傷病名マスターのダウンロードファイルURLを取得する
			XMLDocumentUtil docUtil = new XMLDocumentUtil(PropertyUtil.getProperty("update.url"));
			String dataURL = docUtil.getDiseaseURL();
			// Returning here skips the reset at the end, which is fine because nothing has been
			// disabled or changed yet.
			if (dataURL == null || "".equals(dataURL)) {
				StringBuffer msg = new StringBuffer();
				msg.append("傷病名マスターのファイルURLの取得に失敗しました。");
				msg.append(lineSeparator);
				msg.append("処理を続行できません。");
				JOptionPane.showConfirmDialog(this, msg.toString(), TITLE,
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);

				return;
			}
			// Raised to 100 because the task reports percentages.
			progress.setMaximum(100);

			DiseaseUpdateTask task = new DiseaseUpdateTask();
			task.putTask(dataURL);
			// runTask blocks this event-thread call until the update ends, so the buttons are
			// disabled meanwhile. The end of this method re-enables them on both the success and
			// the error path.
			setEnabledComps(getContentPane().getComponents(), false);
			task.runTask(this);
			JOptionPane.showConfirmDialog(this, "傷病名マスターの更新が完了しました。", TITLE,
					JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);

		} catch (Exception ex) {
			// Catches failures from the URL lookup and the exception that runTask rethrows from
			// the worker thread, then falls through to the reset below.
			Log.warning("傷病名マスター更新エラー:" + ex.getLocalizedMessage());
			// エラーの場合、抜ける
			StringBuffer msg = new StringBuffer();
			msg.append("傷病名マスター更新時にエラーが発生しました。");
			msg.append(lineSeparator);
			msg.append("処理を続行できません。");
			JOptionPane.showConfirmDialog(this, msg.toString(), TITLE,
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);

		}
		// Reached after both success and error, so the buttons come back and the bar and label
		// return to their idle state.
		setEnabledComps(getContentPane().getComponents(), true);
		progress.setValue(0);
		status.setText(" ");
	}

	/**
	 * Walks the component tree recursively; the JButton test comes first because a JButton is also
	 * a Container and would otherwise be descended into rather than toggled.
	 */
	private void setEnabledComps(Component[] comps, boolean b) {
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof JButton) {
				((JButton) comps[i]).setEnabled(b);
			} else if (comps[i] instanceof Container) {
				setEnabledComps(((Container) comps[i]).getComponents(), b);
			}
		}
	}

}
