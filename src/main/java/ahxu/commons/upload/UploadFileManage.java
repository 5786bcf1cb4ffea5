package ahxu.commons.upload;

/**
 * Holds a DiskFileUploadEx, either created by default or passed in.
 */
public class UploadFileManage {
	
	private DiskFileUploadEx aDUFE;
	
	UploadFileManage(){
		aDUFE=new DiskFileUploadEx();		
	}
	
	UploadFileManage(DiskFileUploadEx aDUFE){
		this.aDUFE=aDUFE;
	}
}
