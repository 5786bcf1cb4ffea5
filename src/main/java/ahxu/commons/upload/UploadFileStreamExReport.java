package ahxu.commons.upload;

/**
 * Its factory is an UploadFileReportItemFactory unless setReportItemFactory replaces it; otherwise
 * the getter's cast fails.
 */
public class UploadFileStreamExReport extends StreamExReport {

	public UploadFileStreamExReport(long totalSize) {
		super(new UploadFileReportItemFactory(),totalSize);
	}
	
	public UploadFileReportItemFactory getUploadFileReportItemFactory(){
		return (UploadFileReportItemFactory) reportItemFactory;
	}

}
