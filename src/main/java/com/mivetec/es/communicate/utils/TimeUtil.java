/*
 * Fetches the current time from a remote SOAP service and compares it with a deadline.
 * getSystemTime loads a request body from the SOAP.xml classpath resource through copyStream,
 * posts it over HTTP and parses the XML reply. It turns the text under the first GetTimeResponse
 * element into a Timestamp. isTimeover wraps that call and reduces any failure to false.
 */
package com.mivetec.es.communicate.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TimeUtil {

	/**
	 * Copies 256 bytes at a time until read returns -1, holding both stream locks for the whole
	 * copy; it closes neither stream.
	 */
	private static void copyStream(InputStream input, OutputStream output)

	throws IOException {

		synchronized (input) {

			synchronized (output) {

				byte[] buffer = new byte[256];

				while (true) {

					int bytesRead = input.read(buffer);

					if (bytesRead == -1)

						break;

					output.write(buffer, 0, bytesRead);

				}

			}

		}

	}

	/**
	 * 
	 * 访问网络服务器的soap服务，获取服务器端系统的当前时间
	 * 
	 * @return
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * 
	 */
	public static Timestamp getSystemTime() throws IOException, ParseException,
			ParserConfigurationException, SAXException {
		String url = "http://www.vendor.example/authorizeservice.asmx";

		HttpURLConnection conn = (HttpURLConnection) (new URL(url)
				.openConnection());
		// 构造请求信息
		BufferedInputStream input = new BufferedInputStream(TimeUtil.class
				.getClassLoader().getResourceAsStream(
						"com/mivetec/es/communicate/utils/SOAP.xml"));

		ByteArrayOutputStream output = new ByteArrayOutputStream();

		copyStream(input, output);

		input.close();

		byte[] b = output.toByteArray();

		// 配置HTTP请求的必要参数
		conn.setRequestProperty("Content-Length", String.valueOf(b.length));
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", "http://www.vendor.example/GetTime");
		conn.setRequestMethod("POST");

		// 以Post方式提交请求信息
		conn.setDoOutput(true);
		conn.setDoInput(true);
		OutputStream os = conn.getOutputStream();
		os.write(b);
		os.close();
		// 读取服务器返回信息
		InputStream is = conn.getInputStream();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DTD，防止外部实体注入
		try {
			// Rejects any DOCTYPE in the reply; if the parser lacks that feature, entity
			// references are left unexpanded instead.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			factory.setExpandEntityReferences(false);
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(is);
		// 提取时间数据信息
		Element el = doc.getDocumentElement();
		NodeList nodelist = el.getElementsByTagName("GetTimeResponse");
		Timestamp t = null;
		// Takes the time from the text of the first child of the first GetTimeResponse element;
		// with no such element the method returns null.
		if (nodelist.getLength() > 0) {
			String tag = nodelist.item(0).getNodeName();
			NodeList nodelist2 = nodelist.item(0).getChildNodes();
			Node ndRes = nodelist2.item(0).getFirstChild();
			String strDate = ndRes.getNodeValue();
			// The pattern carries no zone, so the text is read in the default time zone, and
			// anything after the seconds, such as a fraction or an offset, is ignored by parse.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date date = df.parse(strDate);
			t = new Timestamp(date.getTime());
		}

		return t;
	}

	public static boolean isTimeover(Timestamp timeout) {
		boolean result = false;
		Timestamp ts;
		try {
			ts = getSystemTime();
		} catch (Exception ex) {
			ex.printStackTrace();
			return result;
		}
		// True only when the server time is strictly later than the deadline: server 1001 ms
		// against a timeout of 1000 ms gives true, while equal values give false. A null result or
		// any exception also gives false.
		if (ts != null && ts.getTime() > timeout.getTime()) {
			result = true;
		}
		return result;
	}
}
