package ahxu.commons.upload;

/**
 * Builds each progress snapshot when StreamExReport.report calls it.
 */
public abstract class ReportItemFactory {

	public abstract ReportItem Create(long filesize,
			long changeByteTotalSize, long changeTime);
}
