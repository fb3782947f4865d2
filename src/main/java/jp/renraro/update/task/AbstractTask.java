/*
 * Base for update tasks holding a version string, empty by default; runTask here does nothing and
 * returns true.
 */
package jp.renraro.update.task;

/**
 * データ更新処理の実装を行う
 *
 */
public abstract class AbstractTask {
	/** 現在のバージョン */
	private String version_no = "";


	/**
	 * 各タスクでの処理を行う
	 *
	 */
	public boolean runTask() throws Exception {
		return true;
	}

	/**
	 * @param version_no バージョン
	 */
	public void setVersionNo(String version_no) {
		this.version_no = version_no;
	}

	/**
	 * バージョンを返す
	 */
	public String getVersionNo() {
		return version_no;
	}

}
