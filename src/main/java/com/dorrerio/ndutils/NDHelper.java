package com.dorrerio.ndutils;

public class NDHelper {

  public static boolean isWL12C = false;
  public static int logLevel = 0;
  // Whether classes already loaded can be retransformed; NDSys.readInstrumentationFile reads it.
  public static boolean isRetransform = false;

  public static void setRetransform(boolean retransform)
  {
    isRetransform = retransform;
  }
}
