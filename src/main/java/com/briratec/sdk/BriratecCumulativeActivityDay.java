package com.briratec.sdk;

/**
 * A {@code BriratecCumulativeActivityDay} contains cumulative activity data associated with a
 * particular day.
 */
public class BriratecCumulativeActivityDay {
    private final long timestamp;
    private BriratecDate date;
    private BriratecCumulativeActivityData[] list;
    private int error;
    private byte[] errData;

    private BriratecCumulativeActivityDay(){
        timestamp = System.currentTimeMillis();
    }
    public BriratecCumulativeActivityDay(BriratecDate day, BriratecCumulativeActivityData[] cumulativeActivityDataArray){
        date = day;
        list = cumulativeActivityDataArray;
        timestamp = System.currentTimeMillis();
    }

    public BriratecCumulativeActivityDay(BriratecDate day, BriratecCumulativeActivityData[] cumulativeActivityDataArray, int code, byte[] data){
        date = day;
        list = cumulativeActivityDataArray;
        error = code;
        errData = data;
        timestamp = System.currentTimeMillis();
    }

    /** Returns the date of the recorded activity data. **/
    public BriratecDate getDate(){
        return date;
    }

    /** Returns an array of cumulative activity data samples. **/
    public BriratecCumulativeActivityData[] getList(){
        return list;
    }

    /** Returns the error data, if any */
    public byte[] getErrData() {
        return errData;
    }

    /** Returns the error code, if any */
    public int getErrorCode() {
        return error;
    }

    /** Returns the creation time of this object, in milliseconds since epoch */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(date.toString())
            .append(" ")
            .append(" Error: ").append(getErrorCode());
        sb.append(" Data:");
        if(null != list){
            for(BriratecCumulativeActivityData elem : list){
                sb.append(elem.getUtc().toString()).append(",");
            }
        } else{
            sb.append(" null");
        }
        return sb.toString();
    }
}
