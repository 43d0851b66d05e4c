package com.briratec.sdk;

import java.io.Serializable;

/**
 * {@code BriratecPedometerStateLog} is a pedometer state log file with an associated date.
 */
public class BriratecPedometerStateLog extends BriratecFile implements Serializable {
    private static final long serialVersionUID = 3L;

    private BriratecDate date;
    private BriratecDateTime timestamp;

    private BriratecPedometerStateLog(){
        super();
    }

    /** Returns the date that corresponds to the state log entry **/
    public BriratecDate getDate(){
        return date;
    }

    @Override
    public String toString(){
        return super.toString() + " " + date;
    }
}
