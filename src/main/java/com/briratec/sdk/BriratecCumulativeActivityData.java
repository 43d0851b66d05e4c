package com.briratec.sdk;

/**
 * A {@code BriratecCumulativeActivityData} is a sample of the activity accumulated up to its
 * UTC time.
 */
public class BriratecCumulativeActivityData {
    private BriratecDateTime utc;
    private BriratecActivityData activityData;

    public BriratecCumulativeActivityData(BriratecDateTime utc, BriratecActivityData data){
        this.utc = utc;
        activityData = data;
    }

    /** Returns the UTC time of the sample. **/
    public BriratecDateTime getUtc(){
        return utc;
    }

    @Override
    public String toString(){
        return utc.toString() + " " + activityData;
    }
}
