/*
 * Holds one sleep segment as a sleep type and a minute count. setSleepTypeByInt maps an integer to
 * a type by its position in SleepType.
 */
package com.briratec.sdk;

import android.util.Log;

import java.io.Serializable;

public class BriratecSleepInfo implements Serializable {
    private static  final long serialVersionUID = 2L;
    public enum SleepType {
        BRIRATEC_SLEEP_TYPE_ASLEEP, BRIRATEC_SLEEP_TYPE_RESTLESS, BRIRATEC_SLEEP_TYPE_AWAKE, BRIRATEC_SLEEP_TYPE_INVALID;
    }

    static final String TAG= "BriratecSleepInfo";
    private SleepType type;
    private int numMin;
    private BriratecSleepInfo(){}

    public BriratecSleepInfo(SleepType type, int numMin){
        this.type = type;
        this.numMin = numMin;
    }

    public SleepType getType() {
        return type;
    }

    public int getNumMin() {
        return numMin;
    }

    /**
     * Value is taken as an ordinal: 0 ASLEEP, 1 RESTLESS, 2 AWAKE, 3 INVALID. 4 or more sets
     * INVALID and logs an error, and a negative value passes the check, so the array index throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setSleepTypeByInt(int value){
        if(value < SleepType.values().length){
            type = SleepType.values()[value];
        } else {
            type = SleepType.BRIRATEC_SLEEP_TYPE_INVALID;
            Log.e(TAG,"received invalid Sleep Type from JNI: "+value);
        }
    }
}
