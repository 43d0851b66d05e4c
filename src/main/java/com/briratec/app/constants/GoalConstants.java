package com.briratec.app.constants;

/**
 * The default daily goals for steps, stairs, time, distance, and sleep period (in minutes)
 */
public class GoalConstants {
  public static final int STEPS = 10000;
  public static final int STAIRS = 1000;
  public static final int MINUTES = 30;
  public static final int MILES = 3;
  public static final int KILOMETERS = 5;
  public static final int CALORIES = 1500;
  /**
   * 7 * 60 + 60 / 2 = 420 + 30 = 450 minutes, i.e. seven and a half hours.
   */
  public static final int SLEEP_MINUTES = 7 * 60 + (60 / 2);
}
