package com.briratec.sdk;

import java.io.Serializable;

/**
 * {@code BriratecSleepActivityLog} holds a sleep log entry transferred from the Briratec device.
 */
public class BriratecSleepActivityLog implements Serializable {
    private static final long serialVersionUID = 2L;
    private BriratecDateTime startTime;
    private BriratecDateTime endTime;
    private int totalMin;
    private int[] typeMin;
    private int numEntries;
    private BriratecSleepInfo[] data;

    private BriratecSleepActivityLog(){

    }

    public BriratecSleepActivityLog(BriratecDateTime startTime, BriratecDateTime endTime, int totalMin, int[] typeMin, BriratecSleepInfo[] data){
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalMin = totalMin;
        this.typeMin = typeMin;
        this.numEntries = data.length;
        this.data = data;
    }

    /** Returns the date and the time that this sleep log entry starts from. **/
    public BriratecDateTime getStartTime() {
        return startTime;
    }

    /** Returns the date and the time that this sleep log entry ends at. **/
    public BriratecDateTime getEndTime() {
        return endTime;
    }

    /** Returns the total duration of the sleep log entry, in minutes. **/
    public int getTotalMin() {
        return totalMin;
    }

    /** Returns an array containing the total time in minutes per sleep type. **/
    public int[] getTypeMin() {
        return typeMin;
    }

    /** The number of entries in the data array. **/
    public int getNumEntries() {
        return numEntries;
    }

    /** The array of sleep data. The sleep data entries contain information on the sleep type
     * as well as an elapsed time on that specific sleep type. **/
    public BriratecSleepInfo[] getData() {
        return data;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("Start: ").append(startTime.toString())
            .append(" End:").append(endTime.toString())
            .append(" TotalMin: ").append(totalMin)
            .append(" TypeMin:[");
        for(int i=0; i<typeMin.length; i++){
            sb.append(typeMin[i]).append(",");
        }
        sb.append("]")
            .append(" NumEntries: ").append(numEntries);
        return sb.toString();
    }
}
