package ahxu.commons.upload;

/**
 * Upload snapshot with derived speed, time, percentage and size figures. Speeds are in bytes per
 * millisecond, that is kilobytes per second, and sizes use 1000-based units.
 */
public class UploadFileReportItem extends ReportItem {

    private String fileName;

    private long beginTime;

    public UploadFileReportItem(String fileName,long beginTime,long totalSize,
                            long changeByteTotalSize,long changeTime){
        super(totalSize,changeByteTotalSize,changeTime);
        this.fileName=fileName;
        this.beginTime=beginTime;
    }

    /**
     * Bytes read divided by the milliseconds since the first snapshot, rounded to two decimals;
     * 2000000 bytes over 4000 ms gives 500.0.
     */
    public float getSpeed(){
        float kbPerS=(float)changeByteTotalSize/(changeTime-beginTime);
        return ((float)Math.round(kbPerS*100))/100;
    }

    public float getTotalTime(){
        // The total size in bytes divided by bytes per second gives seconds; 10000000 at 500.0
        // gives 20.0.
        float totalTimeS=totalSize/(getSpeed()*1000);
        return ((float)Math.round(totalTimeS*100))/100;
    }

    /**
     * Splits whole seconds without zero padding; 3725 gives "1:2:5".
     */
    public String getTotalTimeHMS(){
        int totalS=(int)getTotalTime();
        int totalM=totalS/60;
        int totalH=totalM/60;
        totalM=totalM-totalH*60;
        totalS=totalS-totalH*60*60-totalM*60;
        StringBuffer sb=new StringBuffer(""+totalH).append(":").append(totalM).append(":").append(totalS);
        return sb.toString();
    }

    public float getRemainTime(){
        // Uses the same speed as getSpeed, applied to the bytes still to read.
        float remainTime=(totalSize-changeByteTotalSize) / (getSpeed()*1000);
        return ((float)Math.round(remainTime*100))/100;
    }

    public String getRemainTimeHMS(){
        int remainS=(int)getRemainTime();
        int remainM=remainS/60;
        int remainH=remainM/60;
        remainM=remainM-remainH*60;
        remainS=remainS-remainH*60*60-remainM*60;
        StringBuffer sb=new StringBuffer(""+remainH).append(":").append(remainM).append(":").append(remainS);
        return sb.toString();
    }


      public int getCompletePercent(){
          // Truncates, so 1999999 of 2000000 bytes gives 99.
          int completePercent=(int)(((float)changeByteTotalSize / totalSize)* 100);
          return completePercent;
      }

     public float getMKbChangeByteTotalSize(){
        float mbChangeByteTotalSize=(float)changeByteTotalSize/(1000*1000);
        return ((float)Math.round(mbChangeByteTotalSize*100))/100;
    }

    public float getMKbTotalSize(){
        float mbTotalSize=(float)totalSize/(1000*1000);
        return ((float)Math.round(mbTotalSize*100))/100;
    }

    public String getFileName(){
        // Strips every leading run of characters ending in a backslash, so "C:\dir\a.txt" becomes
        // "a.txt".
        return fileName==null?null:fileName.replaceAll("[^\\\\+\\\\+]+\\\\","");
    }

    public String toString(ReportItem preItem){
        StringBuffer sb=new StringBuffer();
        sb.append("file:").append(getFileName()).append("|")
          .append("completePercent:").append(getCompletePercent()).append("%|")
          .append("uploadSize:").append(getMKbChangeByteTotalSize()).append(" MB|")
          .append("totalSize:").append(getMKbTotalSize()).append("MB|")
          .append("uploadSpeed:").append(getSpeed()).append("kb/s|")
          .append("remainTime:").append(getRemainTime()).append("s|")
          .append("totalTime:").append(getTotalTime()).append("s");
        return sb.toString();
    }
    
}
