package ahxu.commons.upload;

/**
 * Creates UploadFileReportItems stamped with the current file name and a start time.
 */
public class UploadFileReportItemFactory extends ReportItemFactory {
	
    private String fileName;

    private long beginTime;

    public UploadFileReportItemFactory(String fileName){
        this.fileName=fileName; 
    }
    
    public UploadFileReportItemFactory(){        
    }

    public ReportItem Create(long filesize,
            long changeByteTotalSize,long changeTime){
   	    // The start time is set once, at the first item made, named or not, as the byte count runs
   	    // from the start of the request; all later items measure speed from it.
   	    if(beginTime==0){
            beginTime=System.currentTimeMillis();
   	    }
    
   	    return new UploadFileReportItem(fileName,beginTime,filesize,changeByteTotalSize,changeTime);        
    }
    
    public long getBeginTime(){
        return beginTime;
    }
    
    public String getFileName(){
    	return fileName;
    }
    
    public void setFileName(String fileName){
    	this.fileName=fileName;
    }

}
