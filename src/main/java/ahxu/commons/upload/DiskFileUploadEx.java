/*
 * Parses a multipart servlet request into FileItems while counting the bytes read, so a
 * StreamExReport can record upload progress. The request body is wrapped in InputStreamEx and fed
 * to MultipartStream. Each part is handled by kind: files whose extension is not in allowFiles are
 * skipped and their names collected, allowed files are stored, plain fields are stored only when
 * allowField is set, and nested multipart/mixed parts are walked with their own boundary. Rejected
 * names are reported by one InvalidFileUploadException, thrown only after the whole body has been
 * read.
 */
package ahxu.commons.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase.InvalidContentTypeException;
import org.apache.commons.fileupload.FileUploadBase.SizeLimitExceededException;
import org.apache.commons.fileupload.FileUploadBase.UnknownSizeException;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.MultipartStream;

public class DiskFileUploadEx extends DiskFileUpload {

	/**
	 * Null turns off extension filtering; otherwise a list of dotted extensions such as
	 * ".jpg,.png", matched by containsExtension.
	 */
	private String allowFiles;

	/**
	 * When false, parts without a file name are read and discarded, not returned.
	 */
	private boolean allowField = false;

	/**
	 * Bytes between progress snapshots; handed to the report, which ignores any value lower than
	 * its own.
	 */
	private int reportLimitSize = 10240;

	public DiskFileUploadEx() {
		super();
	}

	public DiskFileUploadEx(DefaultFileItemFactory fileItemFactory) {
		super(fileItemFactory);
	}

	public void setAllowFiles(String allowFiles) {
		this.allowFiles = allowFiles;
	}

	public void setAllowField(boolean allow) {
		this.allowField = allow;
	}

	public void setReportLimitSize(int reportLimitSize) {
		this.reportLimitSize = reportLimitSize;
	}

    public boolean isAllowField(){
        return allowField;
    }

	public String getAllowFiles() {
		return allowFiles;
	}

	public int getReportLimitSize() {
		return reportLimitSize;
	}

	/**
	 * Uses getSession(false) so that clearing never creates a session.
	 */
	public void clear(HttpServletRequest req) {
		if (req.getSession(false) != null) {
			SessionUploadFileStreamExReport.clear(req.getSession());
		}
	}

	/**
	 * Drops the previous session report, then creates a new one sized by the request's
	 * Content-Length. getSession() here creates a session if none exists, so progress can be read
	 * from it while this call is still running.
	 */
	public List parseRequestExSessionReport(HttpServletRequest req)
			throws FileUploadException {
		if (req == null) {
			throw new NullPointerException("req parameter");
		}

		clear(req);
		SessionUploadFileStreamExReport aReportOut = new SessionUploadFileStreamExReport(req
				.getContentLength(),req.getSession());
		return parseRequestEx(req, aReportOut);
	}

	public List parseRequestEx(HttpServletRequest req,
			UploadFileStreamExReport reportOut) throws FileUploadException {
		if (req == null || reportOut == null) {
			throw new NullPointerException("req or reportOut parameter");
		}

		List invalidFiles = new ArrayList();

		List items = new ArrayList();
		String contentType = req.getHeader(CONTENT_TYPE);

		if ((contentType == null)
				|| (!contentType.startsWith(MULTIPART))) {
            throw new InvalidContentTypeException(
                    "the request doesn't contain a "
                            + MULTIPART_FORM_DATA
                            + " or "
                            + MULTIPART_MIXED
                            + " stream, content type header is "
                            + contentType);
		}

		// The size is checked from the Content-Length header before any body byte is read.
		checkIfInMaxSize(req);

		try {
			int boundaryIndex = contentType.indexOf("boundary=");
			if (boundaryIndex < 0) {
				throw new FileUploadException(
						"the request was rejected because "
								+ "no multipart boundary was found");
			}

			// The boundary is taken from just after "boundary=" to the end of the header value.
			byte[] boundary = contentType.substring(
					boundaryIndex + "boundary=".length()).getBytes();

			InputStream input = req.getInputStream();

			reportOut.setReportLimitSize(reportLimitSize);

			// Every byte MultipartStream pulls passes through this wrapper, so the report follows
			// the raw body, headers and boundaries included.
			InputStreamEx inputEx = new InputStreamEx(input, reportOut);

			MultipartStream multi = new MultipartStream(inputEx, boundary);

			boolean nextPart;
			String headerEncoding = getHeaderEncoding();
			multi.setHeaderEncoding(headerEncoding);

			for (nextPart = multi.skipPreamble(); nextPart; nextPart = multi
					.readBoundary()) {

				Map headers = parseHeaders(multi.readHeaders());

				String fieldName = getFieldName(headers);
				// Parts with no field name are skipped, but their body must still be consumed to
				// reach the next boundary.
				if (fieldName == null) {
					multi.discardBodyData();
					continue;
				}
				String subContentType = getHeader(headers,
						CONTENT_TYPE);
				if ((subContentType != null)
						&& (subContentType.startsWith(MULTIPART_MIXED))) {

					// A nested multipart/mixed part is read with its own boundary; only its file
					// subparts are kept.
					byte[] subBoundary = subContentType.substring(
							subContentType.indexOf("boundary=")
									+ "boundary=".length()).getBytes();
					multi.setBoundary(subBoundary);

					boolean nextSubPart;
					for (nextSubPart = multi.skipPreamble(); nextSubPart; nextSubPart = multi
							.readBoundary()) {
						headers = parseHeaders(multi.readHeaders());
						if (getFileName(headers) != null) {
							if (!isInAllowFilesList(getFileName(headers))) {
								// A rejected file's body is discarded so the stream stays aligned
								// on the next boundary; parsing goes on so that every rejected
								// name is collected.
								invalidFiles.add(getFileName(headers));
								multi.discardBodyData();
							} else {

								FileItem item = createItem(headers, false);
								OutputStream os = item.getOutputStream();
								try {
									// The name is set before the body is read, so snapshots taken
									// while this part streams carry the file's name.
									reportOut
											.getUploadFileReportItemFactory()
											.setFileName(getFileName(headers));
									multi.readBodyData(os);
								} finally {
									os.close();
								}
								items.add(item);
							}
						} else {
							multi.discardBodyData();
						}
					}

					// Restores the outer boundary so the outer loop can find the parent's next
					// part.
					multi.setBoundary(boundary);
				} else {
					if (getFileName(headers) != null) {
						if (!isInAllowFilesList(getFileName(headers))) {
							invalidFiles.add(getFileName(headers));
							multi.discardBodyData();
						} else {
							FileItem item = createItem(headers, false);

							OutputStream os = item.getOutputStream();
							try {
								reportOut.getUploadFileReportItemFactory()
										.setFileName(getFileName(headers));
								multi.readBodyData(os);
							} finally {
								os.close();
							}
							items.add(item);
						}
					} else {
						if (allowField) {
							FileItem item = createItem(headers, true);
							OutputStream os = item.getOutputStream();
							try {
								multi.readBodyData(os);
							} finally {
								os.close();
							}
							items.add(item);
						} else {
							multi.discardBodyData();
						}
					}
				}
			}

		} catch (IOException e) {
			// Only the message of the IOException is kept; its stack trace is not chained.
			throw new FileUploadException("Processing of " + MULTIPART_FORM_DATA
					+ " request failed. " + e.getMessage());
		}
		// If any file was rejected, the items already written are not returned to the caller.
		if (!invalidFiles.isEmpty()) {
			throw new InvalidFileUploadException("Unallowed Files!",
					invalidFiles);
		}
		return items;
	}

	/**
	 * Returns true when no list is set or the name is blank. Otherwise it lowercases the text from
	 * the last dot onward and looks it up, e.g. "Photo.JPG" gives ".jpg", which matches
	 * ".jpg,.png". Because only the extension is lowercased, list entries must be lowercase to
	 * match.
	 */
	protected boolean isInAllowFilesList(String fileName)
			throws FileUploadException {	        
		if (allowFiles == null)
			return true;
		if (fileName.trim().length() == 0)
			return true;
		int dotIndex = fileName.lastIndexOf(".");
		// a file without extension cannot match the allowed extensions
		if (dotIndex == -1)
			return false;
		if (containsExtension(allowFiles, fileName.substring(dotIndex)
				.toLowerCase()))
			return true;
		return false;
	}

	/**
	 * Finds ext in list only where it is not touching a letter or digit on either side. With list
	 * ".jpeg,.png", ".jp" is found at index 0, but the next character is 'e', so the search goes
	 * on and returns false.
	 */
	private static boolean containsExtension(String list, String ext) {
		int from = 0;
		int idx;
		while ((idx = list.indexOf(ext, from)) != -1) {
			int end = idx + ext.length();
			boolean startOk = idx == 0
					|| !Character.isLetterOrDigit(list.charAt(idx - 1));
			boolean endOk = end == list.length()
					|| !Character.isLetterOrDigit(list.charAt(end));
			if (startOk && endOk)
				return true;
			from = idx + 1;
		}
		return false;
	}

	/**
	 * A Content-Length of -1 is rejected as unknown; a negative sizeMax means no limit.
	 */
	protected void checkIfInMaxSize(HttpServletRequest request)
			throws UnknownSizeException, SizeLimitExceededException {
		int requestSize = request.getContentLength();
		long sizeMax = this.getSizeMax();

		if (requestSize == -1) {
			throw new UnknownSizeException(
					"the request was rejected because it's size is unknown");
		} else if ((sizeMax >= 0) && (requestSize > sizeMax)) {
			throw new SizeLimitExceededException(
					"the request was rejected because it's size exceeds allowed range");
		}
	}

	/**
	 * Carries the names of the rejected files so callers can report them.
	 */
	public static class InvalidFileUploadException extends
			FileUploadException {
		private List invalidFileList;

		public InvalidFileUploadException(List list) {
			super();
			this.invalidFileList = list;
		}

		public InvalidFileUploadException(String message, List list) {
			super(message);
			this.invalidFileList = list;
		}

		public List getInvalidFileList() {
			return invalidFileList;
		}
	}
}
