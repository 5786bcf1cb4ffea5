/*
 * Wraps an input stream and, after each read, passes the running count of bytes read to a
 * StreamExReport. DiskFileUploadEx puts it under MultipartStream, so the report follows the
 * request body as it is parsed.
 */
package ahxu.commons.upload;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamEx extends InputStream {

	protected InputStream input;

	protected StreamExReport reportOut;

	private long readByteTotalSize;

	public InputStreamEx(InputStream is, StreamExReport out) {
		if (is == null || out == null) {
			throw new NullPointerException("input or output parameter");
		}
		this.input = is;
		this.reportOut = out;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];

		int readNext = -1;

		int readByte = -1;

		if (input != null) {
			readNext = input.read(b);
		}

		if (readNext != -1) {
			readByte = b[0] & 0xff;
			reportOut(1);
		} else {
			reportOut(-1);
		}

		return readByte;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int readSize = -1;

		if (input != null) {
			readSize = input.read(b, off, len);
		}

		reportOut(readSize);

		return readSize;
	}

	/**
	 * Adds the chunk size unless the read returned -1 for end of stream, then reports the total in
	 * either case. End of stream therefore still triggers a report, with the total unchanged.
	 */
	protected void reportOut(int readSize) throws IOException {
		if (readSize != -1) {
			readByteTotalSize += readSize;
		}
		reportOut.report(readByteTotalSize);
	}

	public void close() throws IOException {
		super.close();
		if (input != null) {
			input.close();
		}
	}

}
