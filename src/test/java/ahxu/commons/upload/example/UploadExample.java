/*
 * Starts an embedded Jetty server with two servlets that share state only through the HTTP
 * session. UploadServlet parses a POST with a session report, and ProgressServlet reads that
 * report back and prints it for GET requests from the same session.
 */
package ahxu.commons.upload.example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import ahxu.commons.upload.DiskFileUploadEx;
import ahxu.commons.upload.SessionUploadFileStreamExReport;
import ahxu.commons.upload.UploadFileReportItem;

/**
 * Runnable example, not a test: POST /upload parses through DiskFileUploadEx with a session
 * report, GET /progress polls that report from another request of the same session.
 */
public class UploadExample {

	public static class UploadServlet extends HttpServlet {
		protected void doPost(HttpServletRequest req, HttpServletResponse resp)
				throws IOException {
			// A new parser per request. Form fields are kept alongside .txt, .jpg, .png and .bin
			// files.
			DiskFileUploadEx upload = new DiskFileUploadEx();
			upload.setAllowFiles(".txt,.jpg,.png,.bin");
			upload.setAllowField(true);
			resp.setContentType("text/plain");
			try {
				List items = upload.parseRequestExSessionReport(req);
				PrintWriter out = resp.getWriter();
				for (Iterator it = items.iterator(); it.hasNext();) {
					FileItem item = (FileItem) it.next();
					out.println(item.getFieldName() + " "
							+ (item.isFormField() ? item.getString() : item.getName()) + " "
							+ item.getSize());
					// Each item's stored data is deleted once it has been printed.
					item.delete();
				}
			} catch (DiskFileUploadEx.InvalidFileUploadException e) {
				// A rejected file name still answers with status 200 and the list of names, while
				// other parse failures send 400.
				resp.getWriter().println("rejected: " + e.getInvalidFileList());
			} catch (FileUploadException e) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			}
		}
	}

	public static class ProgressServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp)
				throws IOException {
			UploadFileReportItem item = SessionUploadFileStreamExReport
					.getUploadFileReportItem(req.getSession());
			resp.setContentType("text/plain");
			resp.getWriter().println(item == null ? "no upload yet" : item.toString(null));
		}
	}

	public static void main(String[] args) throws Exception {
		// The first argument is the port, defaulting to 8080.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Server server = new Server(port);
		// The report lives in the session, so the context is built with session support.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new UploadServlet()), "/upload");
		context.addServlet(new ServletHolder(new ProgressServlet()), "/progress");
		server.setHandler(context);
		server.start();
		System.out.println("listening on http://localhost:" + port + "/ (POST /upload, GET /progress)");
		// join blocks main until the server stops.
		server.join();
	}
}
