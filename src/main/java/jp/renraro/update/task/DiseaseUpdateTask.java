/*
 * Downloads a zip from the URL given to putTask, extracts it into "temp", rebuilds
 * M_INJURY_DISEASE and M_UNIFIED_LIST from the two CSV files through DBConnect, commits once after
 * both, and deletes the temporary files. The work runs in run on the thread that runTask starts,
 * while runTask polls every 500 ms and copies status and progressCount into MainFrame's label and
 * bar until isRun turns false. The volatile fields are the only channel between the two threads:
 * setStatus writes text and percentage, and run stores any failure in runException for runTask to
 * rethrow. Progress goes 2 while preparing, 5 for the download, 10 for extraction, 15–55 for the
 * first table and 60–100 for the second.
 */
package jp.renraro.update.task;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.renraro.update.MainFrame;
import jp.renraro.update.util.DBConnect;
import jp.renraro.update.util.HttpConnecter;

/**
 * 傷病名マスター更新タスク
 *
 */
public class DiseaseUpdateTask extends Thread {
	/** 傷病名マスター更新URL */
	private String data_url = "";
	/**
	 * Starts true so the polling loop in runTask does not end before the new thread has begun; run
	 * clears it in its finally block.
	 */
	private volatile boolean isRun = true;
	private volatile String status = " ";
	private volatile int progressCount = 0;
	/**
	 * Null after run means success; otherwise it holds the exception that runTask rethrows.
	 */
	private volatile Exception runException = null;

	/**
	 * 傷病名マスターのダウンロードURLを設定する
	 *
	 * @param data_url URL
	 */
	public void putTask(String data_url) {
		// Must be called before runTask; with the default empty URL the download step has nothing
		// to fetch.
		this.data_url = data_url;
	}

	/**
	 * 傷病名マスターデータの実更新処理を行う
	 *
	 * @throws Exception 試行時例外
	 */
	public boolean runTask(MainFrame mf) throws Exception {
		// Set before the thread starts so the first poll already shows 2%.
		setStatus("傷病名マスター更新の準備中...", 2);
		// Launches run on a new thread; a Thread can be started only once, so each instance
		// performs a single update.
		super.start();
		while (this.isRun) {
			// Each poll repaints the frame and copies the latest text and percentage, so the
			// screen lags the worker by at most about 500 ms.
			mf.paintComponents(mf.getGraphics());
			mf.progress.setValue(this.progressCount);
			mf.status.setText(this.status);

			Thread.sleep(500);

		}
		// Rethrowing lets getTaskXML show its error dialog; only the success path sets the bar to
		// 100.
		if (runException != null) {
			throw runException;
		}
		mf.progress.setValue(100);
		mf.status.setText("傷病名マスター更新完了");
		return true;
	}

	public void run() {
		isRun = true;
		try {
			DBConnect db = new DBConnect();
			try {
				setStatus("傷病名マスターをダウンロード中...", 5);
				// Later steps read m_injury_disease.csv and m_unified_list.csv from "temp", so the
				// archive must hold both files at its top level.
				HttpConnecter.getFile(data_url, "temp/m_injury_disease.zip");
				setStatus("傷病名マスターのダウンロード完了", 5);

				setStatus("傷病名マスターの解凍中...", 10);
				unzip("temp/m_injury_disease.zip", "temp/");
				setStatus("傷病名マスターの解凍完了", 10);

				// トランザクション開始
				db.begin();

				// M_INJURY_DISEASE
				setStatus("傷病名マスターの再構築準備中...(1/3)", 11);
				// All rows are removed and then reloaded from the CSV, so the table ends up
				// holding exactly the file's lines.
				db.exec("DELETE FROM M_INJURY_DISEASE");
				setStatus("傷病名マスターの再構築準備中...(2/3)", 13);
				db.setPrepareQuery(getInsertDisease());
				// The lines are counted first so the insert loop can show "n/total" and scale its
				// share of the bar.
				int diseaseCnt = getTotalCount("temp/m_injury_disease.csv");
				setStatus("傷病名マスターの再構築準備中...(3/3)", 15);
				updateDisease(db, diseaseCnt);

				// トランザクション開始
				db.begin();

				// M_UNIFIED_LIST
				setStatus("傷病名コードの統一の推進リストの再構築準備中...(1/3)", 56);
				db.exec("DELETE FROM M_UNIFIED_LIST");
				setStatus("傷病名コードの統一の推進リストの再構築準備中...(2/3)", 58);
				db.setPrepareQuery(getInsertUnifiedList());
				int unifiedListCnt = getTotalCount("temp/m_unified_list.csv");
				setStatus("傷病名コードの統一の推進リストの再構築準備中...(3/3)", 60);
				updateUnifiedList(db, unifiedListCnt);

				//トランザクションコミット
				db.commit();
				db = null; // コネクションの明示的なクローズはしない

				// 終了
				setStatus("終了処理を実行中...", 100);

				// 一時ファイル削除
				deleteFile();

			} catch (Exception e) {
				// Rolls back and rethrows to the outer catch, which records the exception; if
				// DBConnect's constructor fails, that outer catch is reached without a rollback.
				db.rollback();
				throw e;
			} finally {
				db = null;
			}
		} catch (Exception e) {
			runException = e;
		} finally {
			// Runs on success and failure alike, so runTask's polling loop always ends.
			isRun = false;
		}
	}



	private void setStatus(String status, int progressCount) {
		this.status = status;
		this.progressCount = progressCount;
	}

	/**
	 * zipファイルを展開する
	 *
	 * @param zipFile
	 * @param path
	 * @throws Exception
	 */
	private void unzip(String zipFile, String path)
		throws Exception {
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry;
			// Each entry's canonical target must start with the canonical base plus a separator;
			// the trailing separator keeps a sibling folder such as "temp2" from matching "temp",
			// and an entry like "../x.csv" raises IOException.
			File baseDir = new File(path).getCanonicalFile();
			String basePath = baseDir.getPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}

			while ((entry = zis.getNextEntry()) != null) {
				// Reads through the ZipInputStream, which returns -1 at the end of the current
				// entry, so each copy loop stops at its own entry's end.
				BufferedInputStream files = new BufferedInputStream(zis);
				File target = new File(baseDir, entry.getName()).getCanonicalFile();
				if (!target.getPath().startsWith(basePath)) {
					throw new IOException("展開先がフォルダ外です: " + entry.getName());
				}
				fos = new FileOutputStream(target);
				byte[] buffer = new byte[1024];
				int size = 0;
				while ((size = files.read(buffer, 0, buffer.length)) != -1) {
					fos.write(buffer, 0, size);
				}
				fos.close();
				zis.closeEntry();
			}

		} catch (Exception e) {
			// ここに入る場合は異常なので処理をとめる
			e.printStackTrace();
			throw e;
		} finally {
			try {
				zis.close();
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				// ここに入る場合は異常なので処理をとめる
				e.printStackTrace();
				throw e;
			}

		}

	}

	/**
	 * M_INJURY_DISEASEへInsert用のクエリーを作成する
	 *
	 * @return String SQLクエリ
	 */
	private String getInsertDisease() {
		// The placeholder order must match the list built in updateDisease: code, name, short
		// name, kana, ICD10 1, ICD10 2; LAST_TIME is filled by the database.
		StringBuffer sbSQL = new StringBuffer();
		sbSQL.append("INSERT INTO M_INJURY_DISEASE(");
		sbSQL.append("DISEASE_CD,");
		sbSQL.append("DISEASE_NM,");
		sbSQL.append("DISEASE_RK_NM,");
		sbSQL.append("DISEASE_KN,");
		sbSQL.append("ICD10_1,");
		sbSQL.append("ICD10_2,");
		sbSQL.append("LAST_TIME");
		sbSQL.append(") VALUES (");
		sbSQL.append("?,");
		sbSQL.append("?,");
		sbSQL.append("?,");
		sbSQL.append("?,");
		sbSQL.append("?,");
		sbSQL.append("?,");
		sbSQL.append("CURRENT_TIMESTAMP");
		sbSQL.append(")");
		return sbSQL.toString();
	}

	/**
	 * データの件数を取得する
	 *
	 * @param csv ファイル
	 * @return 件数
	 * @throws Exception
	 */
	private int getTotalCount(String csv) throws Exception{
		// csv読み込み準備
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(csv),"SHIFT_JIS"));
		// Counts every line, blank ones included, which matches how many times the insert loops
		// run over the same file.
		int cnt = 0;
		while(br.readLine() != null){
			cnt++;
		}
		br.close();
		return cnt;
	}

	/**
	 * 傷病名マスターコードの更新を行う
	 *
	 * @param db
	 * @param total 総数
	 * @throws Exception 試行時例外
	 */
	private void updateDisease(DBConnect db, int total) throws Exception {
		String csv = "temp/m_injury_disease.csv";
		// csv読み込み準備
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(csv),"MS932"));
		String temp;
		// SQL パラメータ
		ArrayList array;
		// 件数
		int cnt=0;
		try {
			while((temp = br.readLine()) != null){
				// 「","」で分割
				String[] splitStr = temp.split("\",\"");

				array = new ArrayList();
				// 傷病名マスターコード
				array.add(splitStr[2]);
				// 傷病名
				array.add(splitStr[5]);
				// 略称傷病名
				array.add(splitStr[7]);
				// 傷病名カナ
				array.add(splitStr[9]);
				// ICD10コード1
				array.add(splitStr[15]);
				// ICD10コード2
				array.add(splitStr[16]);

				db.execPrepareQuery(array);
				// タスク処理の現在の件数
				cnt++;

				// タスク処理の割合
				int cntProgress = (int)(15.0 + (double)cnt / total * 40.0);
				setStatus("傷病名マスターの再構築実行中...(" + cnt + "/" + total + ")",cntProgress);
			}
		} finally {
			br.close();
		}
	}


	/**
	 * M_UNIFIED_LISTへInsert用のクエリーを作成する
	 *
	 * @return SQLクエリ
	 */
	private String getInsertUnifiedList() {
		// The placeholder order matches updateUnifiedList: disease code, synonym, name, ICD10.
		StringBuffer sbSQL = new StringBuffer();
		sbSQL.append("INSERT INTO M_UNIFIED_LIST(");
		sbSQL.append("DISEASE_CD,");
		sbSQL.append("SYNONYM,");
		sbSQL.append("DISEASE_NM,");
		sbSQL.append("ICD10,");
		sbSQL.append("LAST_TIME");
		sbSQL.append(") VALUES (");
		sbSQL.append("?,");
		sbSQL.append("?,");
		sbSQL.append("?,");
		sbSQL.append("?,");
		sbSQL.append("CURRENT_TIMESTAMP");
		sbSQL.append(")");
		return sbSQL.toString();
	}

	/**
	 * 傷病名コードの統一の推進リストを更新する
	 *
	 * @param db
	 * @param total 総数
	 * @throws Exception 試行時例外
	 */
	private void updateUnifiedList(DBConnect db, int total) throws Exception {
		String csv = "temp/m_unified_list.csv";
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(csv),"MS932"));
		String temp;
		// SQL パラメータ
		ArrayList array;
		// 件数
		int cnt=0;

		try {
			while((temp = br.readLine()) != null){
				// 「","」で分割する
				String[] splitStr = temp.split("\",\"");
				array = new ArrayList();

				// 傷病名マスターコード
				array.add(splitStr[1]);
				// 同義語(先頭の"を削除する)
				array.add(splitStr[0].substring(1));
				// 標準傷病名
				array.add(splitStr[2]);
				// ICD10コード(末尾の"を削除する)
				array.add(splitStr[3].substring(0, splitStr[3].length() - 1));

				db.execPrepareQuery(array);

				// タスク処理の現在の件数
				cnt++;

				// タスク処理の割合
				int cntProgress = (int)(60.0 + (double)cnt / total * 40.0);
				setStatus("傷病名コードの統一の推進リストの再構築実行中...(" + cnt + "/" + total + ")",cntProgress);
			}
		} finally {
			br.close();
		}
	}

	/**
	 * ファイルを削除する
	 *
	 * @throws Exception
	 */
	private void deleteFile() throws Exception {
		String[] array = {"temp/m_injury_disease.zip",
						  "temp/m_injury_disease.csv",
						  "temp/m_unified_list.csv"};

		for(int i = 0;i<array.length;i++){
			File file = new File(array[i]);
			// 1秒ずつ待ちながら10回まで削除を試行する
			for(int j = 0;j<10;j++){
				// A missing file counts as done; a file that still cannot be deleted after ten
				// tries, about ten seconds, is left in place with no exception.
				if(!file.exists() || file.delete()){
					break;
				}
				Thread.sleep(1000);
			}
		}

	}
}
