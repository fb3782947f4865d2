/*
 * Sends messages to the shared java.util.logging logger named jp.renraro.update, whose level can
 * come from a setting.
 */
package jp.renraro.update.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ログ出力を行う
 *
 */
public class Log {
	private static Logger logger = Logger.getLogger("jp.renraro.update");

	/**
	 * ログのレベルを設定する(未設定の場合は既定のまま)
	 *
	 * @param level レベル名(SEVERE、WARNING、INFO等)
	 */
	public static void setLogLevel(String level) {
		if (level != null && !"".equals(level)) {
			// Level.parse throws IllegalArgumentException for an unknown name.
			logger.setLevel(Level.parse(level));
		}
	}

	/**
	 * 警告を出力する
	 *
	 * @param msg メッセージ
	 */
	public static void warning(String msg) {
		logger.warning(msg);
	}
}
