package com.dorrerio.ndmain;

import com.dorrerio.ndutils.NDSys;

public class NDMainHelper {

  /**
   * Splits the agent argument into key=value pairs, separated by "," or ";", and hands the agent
   * jar and the instrumentation file list to NDSys.
   */
  public NDMainHelper(String agentArgument)
  {
    String[] pairs = agentArgument.split("[,;]");
    for (int i = 0; i < pairs.length; i++)
    {
      int eqIdx = pairs[i].indexOf("=");
      if (eqIdx == -1)
        continue;
      String key = pairs[i].substring(0, eqIdx);
      String value = pairs[i].substring(eqIdx + 1);
      if (key.equals("ndAgentJar"))
        NDSys.ndAgentJar = value;
      else if (key.equals("instrFiles"))
        NDSys.targetInstrumentationList = value;
    }
  }
}
