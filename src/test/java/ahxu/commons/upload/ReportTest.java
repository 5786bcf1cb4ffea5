/*
 * Checks the progress figures of UploadFileReportItem against exact worked values. It also checks
 * when StreamExReport calls its factory as InputStreamEx counts bytes past multiples of the report
 * limit. Finally it checks that InputStreamEx.read returns unsigned bytes. CountingFactory records
 * how many items were made and the byte total of the last one.
 */
package ahxu.commons.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ReportTest {

	@Test
	public void uploadFileReportItemFigures() throws Exception {
		// 465625000 bytes in 1862500 ms, of 931250000.
		UploadFileReportItem item = new UploadFileReportItem("C:\\docs\\a.jpg", 1000, 931250000L,
				465625000L, 1863500);
		// Elapsed time is 1863500 minus the start of 1000, giving 1862500 ms. 465625000 bytes over
		// 1862500 ms is 250 bytes per ms, shown as 250 kB/s.
		assertEquals(250.0f, item.getSpeed(), 0.001f);
		// 931250000 divided by 250 is 3725000 ms, or 3725 s, which is 1 h 2 min 5 s.
		assertEquals(3725.0f, item.getTotalTime(), 0.001f);
		assertEquals("1:2:5", item.getTotalTimeHMS());
		// The other half, 465625000 bytes at 250, takes 1862.5 s. That is 31 min 2 s, with the
		// half second dropped.
		assertEquals(1862.5f, item.getRemainTime(), 0.001f);
		assertEquals("0:31:2", item.getRemainTimeHMS());
		assertEquals(50, item.getCompletePercent());
		// Megabytes are bytes over 1000000, rounded to two places, so 465.625 becomes 465.63.
		assertEquals(465.63f, item.getMKbChangeByteTotalSize(), 0.001f);
		assertEquals(931.25f, item.getMKbTotalSize(), 0.001f);
		assertEquals("a.jpg", item.getFileName());
		assertEquals("file:a.jpg|completePercent:50%|uploadSize:465.63 MB|totalSize:931.25MB|"
				+ "uploadSpeed:250.0kb/s|remainTime:1862.5s|totalTime:3725.0s", item.toString(null));

		// The report's own factory makes its first item before any file name is known.
		UploadFileStreamExReport report = new UploadFileStreamExReport(20480);
		report.report(10240);
		// 10240 of 20480 bytes is 50%.
		assertTrue(((UploadFileReportItem) report.aReportItem).toString(null).startsWith("file:null|completePercent:50%|"));
		Thread.sleep(50);
		report.getUploadFileReportItemFactory().setFileName("a.jpg");
		report.report(20480);
		// Timed from the first item: 20480 bytes over at least 50 ms is at most 409.6 kB/s.
		float speed = ((UploadFileReportItem) report.aReportItem).getSpeed();
		assertTrue(speed > 0 && speed <= 409.6f);
	}

	private static class CountingFactory extends ReportItemFactory {
		int created;

		long lastSize;

		public ReportItem Create(long filesize, long changeByteTotalSize, long changeTime) {
			created++;
			lastSize = changeByteTotalSize;
			return new UploadFileReportItem("f", 0, filesize, changeByteTotalSize, changeTime);
		}
	}

	@Test
	public void inputStreamExReportsOnEachNewMultipleOfTheLimit() throws Exception {
		CountingFactory factory = new CountingFactory();
		StreamExReport report = new StreamExReport(factory, 40000) {
		};
		// A requested limit of 5000 comes back as 10240.
		report.setReportLimitSize(5000);
		assertEquals(10240, report.getReportLimitSize());
		InputStreamEx in = new InputStreamEx(new ByteArrayInputStream(new byte[40000]), report);
		byte[] buf = new byte[40000];

		in.read(buf, 0, 10000);
		assertEquals(0, factory.created);
		// A total of 20480 is the second multiple of 10240, so the first item fires with that
		// size. The 25000 reached by the next read is still short of 30720.
		in.read(buf, 0, 10480);
		assertEquals(1, factory.created);
		assertEquals(20480, factory.lastSize);
		in.read(buf, 0, 4520);
		assertEquals(1, factory.created);

		report.setReportLimitSize(12500);
		assertEquals(12500, report.getReportLimitSize());
		// With the limit at 12500, a total of 37499 is short of 37500. One more byte reaches 3 ×
		// 12500 and fires the second item.
		in.read(buf, 0, 12499);
		assertEquals(1, factory.created);
		in.read(buf, 0, 1);
		assertEquals(2, factory.created);
		assertEquals(37500, factory.lastSize);
	}

	@Test
	public void inputStreamExReadReturnsUnsignedBytes() throws Exception {
		byte[] bytes = { (byte) 0xC8, (byte) 0xFF, 0x41 };
		InputStreamEx in = new InputStreamEx(new ByteArrayInputStream(bytes), new UploadFileStreamExReport(3));
		// 0xC8 comes back as 200 rather than -56, and the end of the stream as -1.
		assertEquals(200, in.read());
		assertEquals(255, in.read());
		assertEquals(65, in.read());
		assertEquals(-1, in.read());
	}
}
