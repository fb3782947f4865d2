/*
 * Holds one JDBC connection opened from the db.url, db.user and db.password settings and runs SQL
 * on it. exec runs one-off statements. setPrepareQuery must come before execPrepareQuery, which
 * can then be called repeatedly with new parameter lists. begin, commit and rollback bracket these
 * calls in a transaction.
 */
package jp.renraro.update.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * データベースへの接続と実行を行う
 *
 */
public class DBConnect {
	private Connection con;
	private PreparedStatement ps;

	/**
	 * 設定ファイルの接続情報(db.url、db.user、db.password)で接続する
	 *
	 * @throws SQLException 接続時例外
	 */
	public DBConnect() throws SQLException {
		con = DriverManager.getConnection(PropertyUtil.getProperty("db.url"),
				PropertyUtil.getProperty("db.user"), PropertyUtil.getProperty("db.password"));
	}

	/**
	 * トランザクションを開始する
	 */
	public void begin() throws SQLException {
		con.setAutoCommit(false);
	}

	/**
	 * SQLを実行する
	 *
	 * @param sql SQL
	 */
	public void exec(String sql) throws SQLException {
		Statement st = con.createStatement();
		try {
			st.execute(sql);
		} finally {
			st.close();
		}
	}

	/**
	 * execPrepareQueryで実行するSQLを設定する
	 *
	 * @param sql SQL(パラメータは?)
	 */
	public void setPrepareQuery(String sql) throws SQLException {
		// Replaces any earlier prepared statement; until this is called ps is null.
		ps = con.prepareStatement(sql);
	}

	/**
	 * 設定したSQLを実行する
	 *
	 * @param params パラメータ(順番に設定する)
	 */
	public void execPrepareQuery(ArrayList params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			// JDBC parameters are 1-based: list element 0 binds the first ?, so ["0000001"] fills
			// the single placeholder.
			ps.setObject(i + 1, params.get(i));
		}
		ps.executeUpdate();
	}

	/**
	 * トランザクションをコミットする
	 */
	public void commit() throws SQLException {
		con.commit();
	}

	/**
	 * トランザクションをロールバックする(開始前は何もしない)
	 */
	public void rollback() throws SQLException {
		// Auto-commit stays true until begin is called, so a rollback before begin does nothing.
		if (!con.getAutoCommit()) {
			con.rollback();
		}
	}
}
