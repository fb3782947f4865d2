/*
 * Drives the disease master update button end to end. Once per class it starts the loopback
 * server, creates the schema from schema.sql and publishes an update.xml that points at a zip of
 * the two stub CSVs. Each test opens a real MainFrame on the event thread and clicks the button.
 * It then checks the messages TestSupport recorded while answering dialogs, the table rows read
 * over a separate connection, the temp directory and the button states.
 */
package jp.renraro.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import jp.renraro.update.util.DBConnect;
import jp.renraro.update.util.PropertyUtil;

public class DiseaseUpdateTest {
	private static Path STUB = Paths.get("stubs/update-server");

	/**
	 * Restores update.properties after each test and clears the recorded dialogs, so dialog
	 * indexes start at 0 in every test.
	 */
	@Rule
	public ExternalResource settings = TestSupport.keepSettings();
	private static String url;
	private MainFrame frame;

	@BeforeClass
	public static void setUpClass() throws Exception {
		url = TestSupport.startServer();
		new DBConnect().exec(new String(Files.readAllBytes(Paths.get("schema.sql")), "UTF-8"));
		byte[] disease = Files.readAllBytes(STUB.resolve("m_injury_disease.csv"));
		// The XML points back at the same server, so the client fetches the zip from the path
		// registered next.
		TestSupport.files.put("/update.xml", TestSupport.xml(url + "/m_injury_disease.zip"));
		TestSupport.files.put("/m_injury_disease.zip", zip(disease));
	}

	@Before
	public void setUp() throws Exception {
		// The frame is created and shown on the event dispatch thread; invokeAndWait makes sure
		// frame is set before the test body runs.
		EventQueue.invokeAndWait(() -> {
			frame = new MainFrame();
			frame.setVisible(true);
		});
	}

	@After
	public void tearDown() {
		frame.dispose();
	}

	/**
	 * 更新(U): XMLが記載するzipをダウンロードし、2つのテーブルをCSVの行で作り直す(2回目も置き換える)
	 */
	@Test
	public void testUpdate() throws Exception {
		PropertyUtil.setProperty("update.url", url + "/update.xml");
		clickUpdate();
		clickUpdate();

		// Each click produces two dialogs, so the outcome of the second click is at index 3.
		assertEquals(4, TestSupport.dialogs.size());
		assertEquals("傷病名マスターの更新が完了しました。", TestSupport.dialogs.get(3));
		assertEquals(Arrays.asList(
				"4660002|急性気管支炎|急性気管支炎|キュウセイキカンシエン|J209|",
				"8840107|高血圧症|高血圧症|コウケツアツショウ|I10|",
				"8842965|糖尿病|糖尿病|トウニョウビョウ|E14|E149"),
				rows("SELECT CONCAT_WS('|', DISEASE_CD, DISEASE_NM, DISEASE_RK_NM, DISEASE_KN, ICD10_1, ICD10_2)"
						+ " FROM M_INJURY_DISEASE WHERE LAST_TIME IS NOT NULL ORDER BY DISEASE_CD"));
		assertEquals(Arrays.asList(
				"4660002|気管支炎急性|急性気管支炎|",
				"8840107|本態性高血圧|高血圧症|I10",
				"8840107|高血圧|高血圧症|I10"),
				rows("SELECT CONCAT_WS('|', DISEASE_CD, SYNONYM, DISEASE_NM, ICD10)"
						+ " FROM M_UNIFIED_LIST WHERE LAST_TIME IS NOT NULL ORDER BY 1"));
		// A successful update must leave no downloaded files in temp.
		assertEquals(0, new File("temp").list().length);
		assertButtonsEnabled();
	}

	/**
	 * エラー: zipの記載がないXML、不正な行はダイアログを表示し、既存の行を残す
	 */
	@Test
	public void testErrors() throws Exception {
		// Seeds one row so the failing runs can show that existing data is left untouched.
		DBConnect db = new DBConnect();
		db.exec("DELETE FROM M_INJURY_DISEASE");
		db.setPrepareQuery("INSERT INTO M_INJURY_DISEASE(DISEASE_CD) VALUES (?)");
		db.execPrepareQuery(new ArrayList<String>(Arrays.asList("0000001")));
		// The stub CSV with one extra two-field line appended, kept in MS932, so all valid rows
		// come before the malformed one; the final row check shows none of them remain.
		byte[] bad = (new String(Files.readAllBytes(STUB.resolve("m_injury_disease.csv")), "MS932")
				+ "\"0\",\"B\"\r\n").getBytes("MS932");
		// Has no disease element, so the zip URL lookup yields an empty string.
		TestSupport.files.put("/none.xml", "<update/>".getBytes());
		TestSupport.files.put("/bad.xml", TestSupport.xml(url + "/bad.zip"));
		TestSupport.files.put("/bad.zip", zip(bad));

		PropertyUtil.setProperty("update.url", url + "/none.xml");
		clickUpdate();
		// Index 1 is the outcome of the first click.
		assertTrue(TestSupport.dialogs.get(1).startsWith("傷病名マスターのファイルURLの取得に失敗しました。"));
		PropertyUtil.setProperty("update.url", url + "/bad.xml");
		clickUpdate();
		assertTrue(TestSupport.dialogs.get(3).startsWith("傷病名マスター更新時にエラーが発生しました。"));

		assertEquals(Arrays.asList("0000001"), rows("SELECT DISEASE_CD FROM M_INJURY_DISEASE"));
		assertButtonsEnabled();
	}

	private void clickUpdate() throws Exception {
		// invokeAndWait returns only after doClick, and so the button's listeners, have run on the
		// event thread.
		EventQueue.invokeAndWait(() -> TestSupport.button(frame, "傷病名マスター更新(U)").doClick());
	}

	private void assertButtonsEnabled() {
		for (JButton b : TestSupport.find(frame, JButton.class)) {
			assertTrue(b.isEnabled());
		}
	}

	private static byte[] zip(byte[] disease) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		zos.putNextEntry(new ZipEntry("m_injury_disease.csv"));
		zos.write(disease);
		zos.putNextEntry(new ZipEntry("m_unified_list.csv"));
		zos.write(Files.readAllBytes(STUB.resolve("m_unified_list.csv")));
		// Closing finishes the archive, and the bytes are read only after that.
		zos.close();
		return bos.toByteArray();
	}

	private static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		Connection con = DriverManager.getConnection(PropertyUtil.getProperty("db.url"),
				PropertyUtil.getProperty("db.user"), PropertyUtil.getProperty("db.password"));
		try {
			// Closing the connection in finally also releases the statement and result set.
			ResultSet rs = con.createStatement().executeQuery(sql);
			while (rs.next()) {
				rows.add(rs.getString(1));
			}
		} finally {
			con.close();
		}
		return rows;
	}
}
