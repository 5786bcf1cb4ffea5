/*
 * Exercises DiskFileUploadEx on hand-built multipart bodies sent through Spring mock requests.
 * body builds one payload shape: a form field, a top-level file, and a multipart/mixed part
 * holding two files. request wraps that payload with the outer boundary, and upload supplies a
 * parser that accepts only .jpg and .png. The tests check which items come back, which names are
 * rejected, which request faults are raised before the body is read, the extension rules, and how
 * the session report is replaced and then cleared.
 */
package ahxu.commons.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase.InvalidContentTypeException;
import org.apache.commons.fileupload.FileUploadBase.SizeLimitExceededException;
import org.apache.commons.fileupload.FileUploadBase.UnknownSizeException;
import org.apache.commons.fileupload.FileUploadException;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

public class DiskFileUploadExTest {

	// The inner boundary has the outer one's length, as MultipartStream.setBoundary requires.
	private static final String OUTER = "AaB03xOuterBoundary";

	private static final String INNER = "BbC04yInnerBoundary";

	/**
	 * Bytes of the top-level file, compared byte for byte after parsing. The expected description
	 * builds its string with new String just as describe does, so both sides decode with the same
	 * platform charset.
	 */
	private static final byte[] JPG = { (byte) 0xFF, (byte) 0xD8, 'j', 'p', 'g' };

	/** A form field, a top-level file, and a multipart/mixed part holding two more files. */
	private static byte[] body(String topFile, String nestedFile, byte[] topBytes)
			throws IOException {
		// The nested part's first file name is the parameter, but the second is always c.png. So a
		// run with a rejected nested name still contains one allowed nested file.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, "--" + OUTER + "\r\n"
				+ "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
				+ "hello\r\n--" + OUTER + "\r\n"
				+ "Content-Disposition: form-data; name=\"photo\"; filename=\"" + topFile + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n");
		// Written raw rather than through write, so any bytes, such as the 20000-byte filler,
		// reach the body unchanged.
		out.write(topBytes);
		// The inner closing delimiter ends the multipart/mixed content before the outer closing
		// delimiter ends the whole body.
		write(out, "\r\n--" + OUTER + "\r\n"
				+ "Content-Disposition: form-data; name=\"more\"\r\n"
				+ "Content-Type: multipart/mixed; boundary=" + INNER + "\r\n\r\n"
				+ "--" + INNER + "\r\n"
				+ "Content-Disposition: attachment; filename=\"" + nestedFile + "\"\r\n\r\n"
				+ "nested one\r\n--" + INNER + "\r\n"
				+ "Content-Disposition: attachment; filename=\"c.png\"\r\n\r\n"
				+ "nested two\r\n--" + INNER + "--\r\n"
				+ "--" + OUTER + "--\r\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) throws IOException {
		// ISO-8859-1 maps each char below 256 to one byte, so the header text becomes exactly its
		// characters.
		out.write(s.getBytes("ISO-8859-1"));
	}

	private static MockHttpServletRequest request(byte[] content) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload");
		// The boundary parameter must match OUTER for the parts to be found.
		// checksTheRequestBeforeReadingIt overwrites this header to provoke the header errors.
		req.setContentType("multipart/form-data; boundary=" + OUTER);
		// Null content leaves the length unknown, which the tests expect to end in
		// UnknownSizeException.
		req.setContent(content);
		return req;
	}

	private static DiskFileUploadEx upload() {
		DiskFileUploadEx upload = new DiskFileUploadEx();
		// Allow-field stays at its default, which the first test shows drops form fields.
		upload.setAllowFiles(".jpg,.png");
		return upload;
	}

	private static String describe(List items) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			FileItem item = (FileItem) items.get(i);
			// Nested items come back with a null field name, so they print as null/name.
			sb.append(item.getFieldName()).append("/").append(item.getName()).append("=")
					.append(new String(item.get())).append(";");
		}
		return sb.toString();
	}

	@Test
	public void keepsAllowedFilesAndNestedFilesAndFieldsOnlyWhenAllowed() throws Exception {
		byte[] content = body("a.jpg", "b.png", JPG);
		DiskFileUploadEx upload = upload();
		// The report is given the body length as its total size.
		List items = upload.parseRequestEx(request(content), new UploadFileStreamExReport(content.length));
		// Three items: photo plus the two nested files, with the title field dropped.
		assertEquals(3, items.size());
		assertTrue(Arrays.equals(JPG, ((FileItem) items.get(0)).get()));
		assertEquals("photo/a.jpg=" + new String(JPG) + ";null/b.png=nested one;null/c.png=nested two;",
				describe(items));

		upload.setAllowField(true);
		items = upload.parseRequestEx(request(content), new UploadFileStreamExReport(content.length));
		// Four items in body order, so the field comes first.
		assertEquals(4, items.size());
		FileItem field = (FileItem) items.get(0);
		assertTrue(field.isFormField());
		assertEquals("title", field.getFieldName());
		assertEquals("hello", field.getString());
	}

	@Test
	public void rejectsFilesOutsideTheListAtTopLevelAndNested() throws Exception {
		byte[] content = body("x.exe", "y.gif", JPG);
		try {
			// Both the top-level x.exe and the nested y.gif fail the list. The parse throws
			// instead of returning the allowed c.png, and the exception lists the rejected names
			// in body order.
			upload().parseRequestEx(request(content), new UploadFileStreamExReport(content.length));
			fail();
		} catch (DiskFileUploadEx.InvalidFileUploadException e) {
			assertEquals(Arrays.asList(new String[] { "x.exe", "y.gif" }), e.getInvalidFileList());
		}
	}

	@Test
	public void checksTheRequestBeforeReadingIt() throws Exception {
		MockHttpServletRequest plain = request(new byte[10]);
		plain.setContentType("text/plain");
		// Each case expects an exact exception class, so a subclass thrown in place of plain
		// FileUploadException for the missing boundary would fail.
		assertRejected(upload(), plain, InvalidContentTypeException.class);

		MockHttpServletRequest noBoundary = request(new byte[10]);
		noBoundary.setContentType("multipart/form-data");
		assertRejected(upload(), noBoundary, FileUploadException.class);

		assertRejected(upload(), request(null), UnknownSizeException.class);

		DiskFileUploadEx small = upload();
		// 100 bytes is below the body size, so the size limit is expected to trip.
		small.setSizeMax(100);
		assertRejected(small, request(body("a.jpg", "b.png", JPG)), SizeLimitExceededException.class);
	}

	private static void assertRejected(DiskFileUploadEx upload, MockHttpServletRequest req, Class expected) {
		try {
			// A total size of 1 is enough, since every case here is expected to fail on the
			// request itself.
			upload.parseRequestEx(req, new UploadFileStreamExReport(1));
			fail("expected " + expected.getName());
		} catch (FileUploadException e) {
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void extensionRules() throws Exception {
		DiskFileUploadEx upload = upload();
		// A blank name passes, while a name with no dot or with only part of an extension fails.
		// Matching ignores case.
		assertTrue(upload.isInAllowFilesList("  "));
		assertFalse(upload.isInAllowFilesList("README"));
		assertFalse(upload.isInAllowFilesList("a.jp"));
		assertTrue(upload.isInAllowFilesList("A.JPG"));
		assertTrue(upload.isInAllowFilesList("b.png"));
	}

	@Test
	public void sessionReportHoldsTheLatestUploadOnly() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// 20000 filler bytes push the body past 10240, so at least one progress report lands in
		// the session.
		byte[] big = new byte[20000];
		Arrays.fill(big, (byte) 'x');

		MockHttpServletRequest first = request(body("C:\\docs\\first.jpg", "b.png", big));
		first.setSession(session);
		upload().parseRequestExSessionReport(first);
		UploadFileReportItem item = SessionUploadFileStreamExReport.getUploadFileReportItem(session);
		// The Windows-style path is stripped down to its last segment.
		assertEquals("first.jpg", item.getFileName());
		// The total is the request's content length.
		assertEquals(first.getContentLength(), item.getTotalSize());
		assertTrue(item.getChangeByteTotalSize() >= 10240);

		MockHttpServletRequest second = request(body("second.png", "b.png", big));
		second.setSession(session);
		upload().parseRequestExSessionReport(second);
		item = SessionUploadFileStreamExReport.getUploadFileReportItem(session);
		assertEquals("second.png", item.getFileName());
		// The pointer and one item: the first upload's entry is gone.
		assertEquals(2, Collections.list(session.getAttributeNames()).size());

		// clear removes both the pointer and the item from the session.
		upload().clear(second);
		assertNull(SessionUploadFileStreamExReport.getUploadFileReportItem(session));
		assertFalse(session.getAttributeNames().hasMoreElements());

		MockHttpServletRequest noSession = request(new byte[0]);
		// clear on a request without a session must not create one.
		upload().clear(noSession);
		assertNull(noSession.getSession(false));
	}
}
