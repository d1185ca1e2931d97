package com.dorrerio.ndutils;

public class NDControlConnModel {

  // NDMain sets these from the agent argument: whether each value was given at startup.
  public static boolean isndlPortAtStartUp = false;
  public static boolean isinstanceAtStartUp = false;
  public static boolean isServerAtStartUp = false;
  public static boolean isTierAtStartUp = false;
  public static boolean isndcHostAtStartup = false;
}
