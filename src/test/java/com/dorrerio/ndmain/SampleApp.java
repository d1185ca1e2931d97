package com.dorrerio.ndmain;

// The app that the tests start with the agent; with "wait" it runs until its input closes.
public class SampleApp {

  static class Cart {
  }

  public static void main(String[] args) throws Exception
  {
    new Cart();
    if (args[0].equals("wait"))
    {
      System.out.println("ready");
      System.in.read();
    }
    System.out.println("SampleApp ran");
  }
}
