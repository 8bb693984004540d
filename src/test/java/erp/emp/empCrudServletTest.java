/*
 * Tests the employee CRUD servlet against an in-memory App Engine datastore that is rebuilt for
 * each test. The call helper builds mocked request and response objects and captures the servlet's
 * output as a string. Each test chains several calls: it adds an employee, then changes or reads
 * it and checks the text that comes back.
 */
package erp.emp;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class empCrudServletTest {
	
	/**
	 * The helper must be set up before each test and torn down after it, so every test starts with
	 * an empty datastore.
	 */
	LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig());
	empCrudServlet servlet;
	
	@Before
	public void setUp() {
		helper.setUp();
		servlet = new empCrudServlet();
	}
	
	@After
	public void tearDown() {
		helper.tearDown();
	}
	
	//mode があれば POST、なければ GET
	String call(String mode, String empno, String empname) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(req.getParameter("mode")).thenReturn(mode);
		when(req.getParameter("empno")).thenReturn(empno);
		when(req.getParameter("empname")).thenReturn(empname);
		// Department and section are always the same, so lookups expect 営業部 and 一課 after the name.
		when(req.getParameter("depart")).thenReturn("営業部");
		when(req.getParameter("section")).thenReturn("一課");
		when(resp.getWriter()).thenReturn(new PrintWriter(out, true));
		if (mode == null) servlet.doGet(req, resp); else servlet.doPost(req, resp);
		return out.toString();
	}
	
	@Test
	public void lookup() throws Exception {
		call("add", "1", "山田");
		assertTrue(call(null, "1", null).startsWith("山田<i>営業部<i>一課<i>"));
		// Asking for a number that was never added does not throw; the servlet writes text
		// containing EntityNotFoundException.
		assertTrue(call(null, "2", null).contains("EntityNotFoundException"));
	}
	
	@Test
	public void add() throws Exception {
		assertTrue(call("add", "1", "山田").startsWith("OK：社員番号1: "));
		// A second add with an existing number is refused, and the following lookup shows the
		// first name, 山田, was kept.
		assertEquals("NO： キーが重複しています。\n", call("add", "1", "鈴木"));
		assertTrue(call(null, "1", null).startsWith("山田<i>"));
	}
	
	@Test
	public void update() throws Exception {
		call("add", "1", "山田");
		assertEquals("OK:更新成功  社員番号=1\n", call("upd", "1", "鈴木"));
		assertTrue(call(null, "1", null).startsWith("鈴木<i>"));
	}
	
	@Test
	public void delete() throws Exception {
		call("add", "1", "山田");
		assertEquals("OK:削除成功  社員番号=1\n", call("del", "1", null));
		assertTrue(call(null, "1", null).contains("EntityNotFoundException"));
	}
}
