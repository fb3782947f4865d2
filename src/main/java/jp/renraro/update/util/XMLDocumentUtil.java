/*
 * Fetches an update XML document from a URL, parses it with DOM and reads the zip URL of the
 * disease master from it.
 */
package jp.renraro.update.util;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 更新情報XMLを読み込む
 *
 */
public class XMLDocumentUtil {
	private Document doc;

	/**
	 * URLの更新情報XMLを読み込む
	 *
	 * @param url URL
	 * @throws Exception 通信、解析時例外
	 */
	public XMLDocumentUtil(String url) throws Exception {
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
	}

	/**
	 * 傷病名マスターのファイルURLを取得する
	 *
	 * @return URL(記載がない場合は空文字)
	 */
	public String getDiseaseURL() {
		NodeList list = doc.getElementsByTagName("disease");
		if (list.getLength() == 0) {
			return "";
		}
		// Takes the first disease element anywhere in the document, trimmed; a document such as
		// <update/> yields an empty string.
		return list.item(0).getTextContent().trim();
	}
}
