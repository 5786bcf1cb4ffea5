package ahxu.commons.upload;

/**
 * Turns a running byte count into snapshots, making a new ReportItem each time the count crosses
 * another multiple of reportLimitSize.
 */
public abstract class StreamExReport{

    protected int reportLimitSize=1024*10;

    protected ReportItemFactory reportItemFactory;

    protected long totalSize;

    protected ReportItem aReportItem;

 	private long reportTimes;

    public StreamExReport(ReportItemFactory reportItemFactory,long totalSize){
        this.reportItemFactory=reportItemFactory;
        this.totalSize=totalSize;
    }

    /**
     * Only raises the step: with the default 10240, a value of 5000 is ignored.
     */
    public void setReportLimitSize(int reportLimitSize) {
        if(reportLimitSize<=this.reportLimitSize) return;
        this.reportLimitSize = reportLimitSize;
    }

    public int getReportLimitSize() {
        return reportLimitSize;
    }

    /**
     * With a step of 10240, a total of 25000 gives 2, which is at least 0+1, so a snapshot is made
     * and reportTimes becomes 2. A later total of 30000 also gives 2, so no new snapshot is made.
     */
    public void report(long readByteTotalSize){
        long tempReportTimes=readByteTotalSize/reportLimitSize;
        if(tempReportTimes>=reportTimes+1){
        	reportTimes=tempReportTimes;
            aReportItem=reportItemFactory.Create(totalSize,readByteTotalSize,System.currentTimeMillis());
        }
    }

    public ReportItemFactory getReportItemFactory() {
        return reportItemFactory;
    }

    public void setReportItemFactory(ReportItemFactory reportItemFactory) {
        this.reportItemFactory = reportItemFactory;
    }

}
