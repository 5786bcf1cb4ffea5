/*
 * Progress report that also stores each snapshot in the HTTP session. The session attribute
 * SESSION_NAME holds the key of the current report, which is SESSION_NAME plus a timestamp, and
 * that key holds the latest snapshot. This lets getUploadFileReportItem read progress from another
 * request in the same session.
 */
package ahxu.commons.upload;

import javax.servlet.http.HttpSession;

public class SessionUploadFileStreamExReport extends UploadFileStreamExReport{
	
	public static final String SESSION_NAME="com.ahxu.commons.upload.SessionStreamExReport.";
	
	private HttpSession session;

	private String sessionName;

	public SessionUploadFileStreamExReport(long totalSize,HttpSession ses) {
		super(totalSize);
		session=ses;
		sessionName=SESSION_NAME+ System.currentTimeMillis();
		session.setAttribute(SESSION_NAME,sessionName);
	}

	public void report(long readByteTotalSize){
		super.report(readByteTotalSize);
		// Stores the snapshot after every read, even when no new snapshot was made; it stays null
		// until the first threshold is crossed.
		session.setAttribute(sessionName,aReportItem);
	}

	public static UploadFileReportItem getUploadFileReportItem(HttpSession ses){
		if(ses!=null){
		    String name=(String)ses.getAttribute(SESSION_NAME);
		    if(name!=null){		        
		        return (UploadFileReportItem)ses.getAttribute(name);
		    }
		}
		return null;
	}
	
	/**
	 * Removes both attributes. The session must not be null, since getAttribute is called on it
	 * directly.
	 */
	public static void clear(HttpSession ses){
	    String name=(String)ses.getAttribute(SESSION_NAME);
	    if(name!=null){
	    	ses.setAttribute(name,null);
	        ses.setAttribute(SESSION_NAME, null);
	    }
	}
}
