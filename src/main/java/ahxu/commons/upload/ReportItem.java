/*
 * Snapshot of progress: the total expected bytes, the bytes read so far and the time of the
 * snapshot in milliseconds.
 */
package ahxu.commons.upload;

public abstract class ReportItem {

	protected long totalSize;

	protected long changeByteTotalSize;

	protected long changeTime;

	public ReportItem(long totalSize, long changeByteTotalSize,
			long changeTime) {
		super();
		this.totalSize = totalSize;
		this.changeByteTotalSize = changeByteTotalSize;
		this.changeTime = changeTime;
	}

	public long getChangeByteTotalSize() {
		return changeByteTotalSize;
	}

	public long getChangeTime() {
		return changeTime;
	}

	public long getTotalSize() {
		return totalSize;
	}
}
