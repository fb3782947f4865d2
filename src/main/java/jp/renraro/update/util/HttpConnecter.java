/*
 * Controls the JVM-wide proxy through the http.* system properties, which URL connections opened
 * later in the same JVM read. It also downloads a URL to a local file.
 */
package jp.renraro.update.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * HTTP通信を行う
 *
 */
public class HttpConnecter {

	/**
	 * プロキシのホストを設定する
	 *
	 * @param host ホスト(空の場合は解除)
	 */
	public static void setProxyHost(String host) {
		setSystemProperty("http.proxyHost", host);
	}

	/**
	 * プロキシのポートを設定する
	 *
	 * @param port ポート(空の場合は解除)
	 */
	public static void setProxyPort(String port) {
		setSystemProperty("http.proxyPort", port);
	}

	/**
	 * プロキシを経由しないホストを設定する
	 *
	 * @param hosts ホスト(「|」区切り、空の場合は解除)
	 */
	public static void setNonProxyHosts(String hosts) {
		setSystemProperty("http.nonProxyHosts", hosts);
	}

	private static void setSystemProperty(String key, String value) {
		// A null or empty value removes the property rather than storing an empty string, so an
		// empty field or setting means unset.
		if (value == null || "".equals(value)) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/**
	 * URLのファイルをダウンロードする
	 *
	 * @param url URL
	 * @param path 保存先
	 * @throws IOException 通信エラー、HTTPエラー時
	 */
	public static void getFile(String url, String path) throws IOException {
		// The connection is opened before the output file is created, so a failed request creates
		// no new file; an existing file at path is overwritten.
		InputStream is = new URL(url).openStream();
		try {
			FileOutputStream fos = new FileOutputStream(path);
			try {
				is.transferTo(fos);
			} finally {
				fos.close();
			}
		} finally {
			is.close();
		}
	}
}
