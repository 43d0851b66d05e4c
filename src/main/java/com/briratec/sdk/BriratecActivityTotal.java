package com.briratec.sdk;

import java.io.Serializable;

/**
 * The {@code BriratecActivityTotal} contains daily total activity data.
 */
public class BriratecActivityTotal implements Serializable {
    private static final long serialVersionUID = 1L;

    private BriratecDateTime activityDate;
    private BriratecActivityData activityData;

    public BriratecActivityTotal(){}

    public BriratecActivityTotal(BriratecDateTime ts, BriratecActivityData data){
        activityDate = ts;
        activityData = data;
    }

    /** Returns the Briratec Activity Data object **/
    public BriratecActivityData getData(){
        return activityData;
    }

    /** Returns the Briratec Date Time object of the activity data **/
    public BriratecDateTime getDate(){
        return activityDate;
    }

    @Override
    public String toString(){
        return activityDate.toString() + " " + activityData.toString();
    }

}
