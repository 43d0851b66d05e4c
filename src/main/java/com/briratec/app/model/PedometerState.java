package com.briratec.app.model;

import java.io.Serializable;

/**
 * The pedometer state kept with a Motion.
 */
public class PedometerState implements Serializable
{
    private static final long serialVersionUID = 1L;
}
