/*
 * Reads and writes key-value settings in update.properties in the working directory, reloading the
 * file on every call so no value is cached.
 */
package jp.renraro.update.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 設定ファイル(作業ディレクトリのupdate.properties)の読み書きを行う
 *
 */
public class PropertyUtil {
	/** 設定ファイル */
	private static String FILE = "update.properties";

	/**
	 * 設定値を取得する
	 *
	 * @param key キー
	 * @return 設定値(ない場合はnull)
	 */
	public static String getProperty(String key) {
		return load().getProperty(key);
	}

	/**
	 * 設定値を設定ファイルへ保存する
	 *
	 * @param key キー
	 * @param value 設定値
	 * @throws IOException 保存時例外
	 */
	public static void setProperty(String key, String value) throws IOException {
		Properties prop = load();
		// The whole file is rewritten from the reloaded set plus this one key, so other keys
		// survive but comments in the file do not.
		prop.setProperty(key, value);
		FileOutputStream fos = new FileOutputStream(FILE);
		try {
			prop.store(fos, null);
		} finally {
			fos.close();
		}
	}

	/**
	 * 設定ファイルを読み込む(読めない場合は空)
	 */
	private static Properties load() {
		Properties prop = new Properties();
		// A missing or unreadable file yields an empty set, so getProperty returns null and
		// setProperty creates a file holding just that key.
		try {
			FileInputStream fis = new FileInputStream(FILE);
			try {
				prop.load(fis);
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			// 設定がないものとして続行する
		}
		return prop;
	}
}
