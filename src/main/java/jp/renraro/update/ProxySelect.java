/*
 * Modal dialog for editing the HTTP proxy host and port. Both fields start from the current JVM
 * system properties, so they show whichever proxy is active now. OK passes the typed text to
 * HttpConnecter, which sets or clears those system properties for later connections. It then
 * writes the same values to update.properties so the next start can restore them. Cancel only
 * closes the dialog.
 */
package jp.renraro.update;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.renraro.update.util.HttpConnecter;
import jp.renraro.update.util.Log;
import jp.renraro.update.util.PropertyUtil;

/**
 * プロキシ設定画面
 *
 */
public class ProxySelect extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private static String TITLE = "プロキシ設定";
	private static String OK = "ok";
	private static String CANCEL = "cancel";

	/**
	 * Read once when the dialog is built, so a dialog created after a change shows the new values.
	 */
	private JTextField host = new JTextField(System.getProperty("http.proxyHost"), 20);
	private JTextField port = new JTextField(System.getProperty("http.proxyPort"), 5);

	/**
	 * 現在のプロキシ設定を表示する
	 *
	 * @param owner 親画面
	 */
	public ProxySelect(MainFrame owner) {
		// Modal, so setVisible on this dialog blocks the caller until dispose runs in
		// actionPerformed.
		super(owner, TITLE, true);

		JLabel hostLabel = new JLabel("ホスト(H)");
		hostLabel.setDisplayedMnemonic('H');
		hostLabel.setLabelFor(host);
		JLabel portLabel = new JLabel("ポート(P)");
		portLabel.setDisplayedMnemonic('P');
		portLabel.setLabelFor(port);
		JPanel panelTop = new JPanel(new GridLayout(2, 2));
		panelTop.add(hostLabel);
		panelTop.add(host);
		panelTop.add(portLabel);
		panelTop.add(port);

		JButton ok = new JButton("OK(O)");
		ok.setMnemonic('O');
		ok.setActionCommand(OK);
		ok.addActionListener(this);
		JButton cancel = new JButton("キャンセル(C)");
		cancel.setMnemonic('C');
		cancel.setActionCommand(CANCEL);
		cancel.addActionListener(this);
		JPanel panelBottom = new JPanel();
		panelBottom.add(ok);
		panelBottom.add(cancel);

		Container cnt = getContentPane();
		cnt.add(panelTop, BorderLayout.CENTER);
		cnt.add(panelBottom, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/* (非 Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ae) {
		// Only the OK command changes anything; the cancel command falls through to dispose.
		if (OK.equals(ae.getActionCommand())) {
			// 以後のダウンロードに適用し、次回起動用に保存する
			HttpConnecter.setProxyHost(host.getText());
			HttpConnecter.setProxyPort(port.getText());
			// The proxy is already applied for this run before saving, so a failed write keeps it
			// active until exit but loses it for the next start.
			try {
				PropertyUtil.setProperty("http.proxyHost", host.getText());
				PropertyUtil.setProperty("http.proxyPort", port.getText());
			} catch (IOException ex) {
				Log.warning("プロキシ設定保存エラー:" + ex.getLocalizedMessage());
				JOptionPane.showConfirmDialog(this, "プロキシ設定の保存に失敗しました。", TITLE,
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
			}
		}
		// Runs on both paths, and when saving failed it runs only after the error dialog is
		// dismissed.
		dispose();
	}
}
