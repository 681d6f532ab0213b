package com.galnovex.u8.ece.utu.u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnovex.u8.ece.utu.stubs.server.Store;
import com.galnovex.u8.ece.utu.stubs.server.U8Handlers;
import com.galnovex.u8.ece.utu.stubs.server.U8Store;

import org.junit.Test;

import java.io.StringReader;

public class U8ServerRulesTest {

	private static final String DATA = "u8customer|C1|Alpha Harbor|Retail\nu8customer|C2|Beta|Retail\nu8customer|C3|Gamma Harbor|Retail\n"
			+ "u8supplier|S1|Harbor Supply|Parts\nu8right|demo@u8|AS011Q\n";

	private static String list(U8Store u8, String condition, int start, int count) throws Exception {
		return U8Handlers.answer(u8, "demo@u8", "<wacomponents><wacomponent><componentid>WA00020</componentid><actions><action>"
				+ "<actiontype>getCustomerListByCondition</actiontype><paramstags><Params id=\"condition\"><value>" + condition
				+ "</value></Params><Params id=\"startline\"><value>" + start + "</value></Params><Params id=\"count\"><value>" + count
				+ "</value></Params></paramstags></action></actions></wacomponent></wacomponents>");
	}

	@Test
	public void aPageStartsAtItsLineAndKeepsToCustomersMatchingTheKey() throws Exception {
		U8Store u8 = Store.load(new StringReader(DATA)).u8;
		String page = list(u8, "harbor", 2, 1);
		assertTrue(page, page.contains("<pubpersonlist><pubperson><id>C3</id><name>Gamma Harbor</name>"));
		assertEquals(1, page.split("<pubperson>").length - 1);
		assertEquals(0, list(u8, "harbor", 3, 25).split("<pubperson>").length - 1);
	}

	@Test
	public void rightsAreAnsweredPerCodeAndUnknownDetailsFail() throws Exception {
		U8Store u8 = Store.load(new StringReader(DATA)).u8;
		String rights = U8Handlers.answer(u8, "demo@u8", "<wacomponents><wacomponent><componentid>WA00012</componentid><actions><action>"
				+ "<actiontype>getfuncauthor</actiontype><paramstags><Params><value>AS005Q,AS011Q</value><@id>authorcode</@id></Params>"
				+ "</paramstags></action></actions></wacomponent></wacomponents>");
		assertTrue(rights, rights.contains("<authorflag>N</authorflag></author><author><authorcode>AS011Q</authorcode><authorflag>Y</authorflag>"));
		String detail = U8Handlers.answer(u8, "demo@u8", "<wacomponents><wacomponent><componentid>WA00020</componentid><actions><action>"
				+ "<actiontype>getComCustomerDetail</actiontype><paramstags><Params id=\"psnid\"><value>S1</value></Params>"
				+ "</paramstags></action></actions></wacomponent></wacomponents>");
		assertTrue(detail, detail.contains("<resresult><flag>1</flag><desc>No such customer or supplier: S1</desc></resresult>"));
	}
}
