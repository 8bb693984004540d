/*
 * Serves employee master records kept in the App Engine datastore under kind "empMas1", keyed by
 * the empno request parameter. GET reads one entity and writes its name, department, section and
 * date joined by "<i>", followed by the elapsed milliseconds. POST picks add, upd or del from the
 * mode parameter. Add checks for an existing key inside a transaction before writing, while upd
 * and del act on the key directly.
 */
package erp.emp;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Transaction;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class empCrudServlet extends HttpServlet {
	
	//DatastoreServiceの生成
	DatastoreService ds = DatastoreServiceFactory.getDatastoreService();
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain");
		resp.setCharacterEncoding("utf-8");
		String out = "";
		String empno = req.getParameter("empno");
		long start = System.currentTimeMillis();
		// The key name is the raw empno string, so reads and writes for the same number reach one
		// entity.
		Key empkey = KeyFactory.createKey("empMas1",empno);
		
		try {
			Entity emas = ds.get(empkey);
		
			out = out + emas.getProperty("empname") + "<i>";
			out = out + emas.getProperty("depart") + "<i>";
			out = out + emas.getProperty("section") + "<i>";
			out = out + emas.getProperty("date").toString() + "<i>";
			long stop = System.currentTimeMillis();
			long revtime = stop - start;
			// Elapsed time runs from before key creation to after the read; for example, start
			// 1000 and stop 1012 gives "12ミリ秒".
			out = out + "OK:社員番号=" + empno + ": " + revtime + "ミリ秒";
			
			resp.getWriter().println(out);
		
		} catch (EntityNotFoundException e) {
			// A missing key prints the exception text instead of the record.
			resp.getWriter().println(e);
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain");
		resp.setCharacterEncoding("utf-8");
		String mode = req.getParameter("mode");
		String empno = req.getParameter("empno");
		String empname = req.getParameter("empname");
		String depart = req.getParameter("depart");
		String section = req.getParameter("section");
		Date date = new Date();
		long start = System.currentTimeMillis();
		Key empkey = KeyFactory.createKey("empMas1",empno);
		
		if (mode.equals("add")) {
			
			boolean uniq = false;
			Transaction txn = ds.beginTransaction();
			try {
				// A successful read means the key already exists, so the transaction is rolled
				// back and nothing is written. Only a not-found result lets the insert go ahead in
				// the same transaction.
				ds.get(txn, empkey);
				txn.rollback();
				resp.getWriter().println("NO： キーが重複しています。");
			} catch (EntityNotFoundException e) {
				uniq = true;
			}  
			
			if (uniq) {
				Entity emas = new Entity(empkey);
				emas.setProperty("empname",empname);
				emas.setProperty("depart",depart);
				emas.setProperty("section",section);
				emas.setProperty("date",date);
				ds.put(txn, emas);
				txn.commit();
				long stop = System.currentTimeMillis();
				long addtime = stop - start;

				resp.getWriter().println("OK：社員番号" + empno + ": " + addtime + "ミリ秒");
			}
		}
		else if (mode.equals("upd")) {
			try {
				// Builds a fresh entity that replaces whatever is stored under the key; parameters
				// not sent become null properties.
				Entity emas = new Entity(empkey);
				emas.setProperty("empname",empname);
				emas.setProperty("depart",depart);
				emas.setProperty("section",section);
				emas.setProperty("date",date);
				ds.put(emas);
				resp.getWriter().println("OK:更新成功  社員番号=" + empno);
			} catch (Exception e) {
				resp.getWriter().println("NO:更新失敗 　Error：" + e);
			}
		}
		else if (mode.equals("del")) {
			try {
				// Deletes by key alone, with no prior read.
				ds.delete(empkey);
				resp.getWriter().println("OK:削除成功  社員番号=" + empno);
			} catch (Exception e) {
				resp.getWriter().println("NO:削除失敗   Error:" + e);
			}
		}
	}
}
