/*
 * Starts a bytecode-instrumentation agent from a JVM agent argument, either at launch (premain),
 * on attach (agentmain) or by a direct call (startAgent). premain and startAgent share one static
 * start flag checked under a monitor, so only the first of them to run does any work. Each detects
 * a native agent in the JVM options, turns the presence of argument keys into static flags on
 * NDHelper and NDControlConnModel, builds an NDMainHelper from the argument, stores the
 * Instrumentation in NDSys and reads the listed XML instrumentation files. Only premain also loads
 * a transformer from the agent jar and registers it. agentmain adds an ndAgentJar key built from
 * ndHome and then calls premain.
 */
package com.dorrerio.ndmain;

import com.dorrerio.ndutils.NDControlConnModel;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDSys;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class NDMain {
  
  /**
   * Used only as the monitor of synchronized blocks, never through lock() or unlock().
   */
  static ReentrantLock lock = new ReentrantLock();
  /**
   * Set before the argument is checked, so a call whose argument lacks the required keys still
   * uses up the single start, and later calls return at once.
   */
  private static boolean isBCIStarted = false;
  public  static void premain(String agentArgument, Instrumentation instrumentation)
  {
    synchronized (lock) {
      if (isBCIStarted)
        return;
      else
        isBCIStarted = true;
    }
    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    List<String> arguments = runtimeMxBean.getInputArguments();
    // List.toString joins every JVM option into one string, so the library name matches anywhere,
    // for example inside an -agentpath path.
    if( arguments.toString().contains("libjavanativeagent.so") || arguments.toString().contains("javanativeagent.dll"))
    {
      System.out.println("Java Native Agent Enabled");
      NDSys.isNativeAgentEnabledAtStartup = true;
    }
    else
    {
       NDSys.isNativeAgentEnabledAtStartup = false;
    }
    
    System.out.println("ND-INFO  : Staring BCIAgent for Netdiagnostics ...");
    // These are plain substring tests, so the keys can sit anywhere in the argument and in any
    // order. If either key or the whole argument is absent, nothing is set up.
    if (agentArgument != null && agentArgument.contains("ndHome=") && agentArgument.contains("ndAgentJar="))
    {
      if(agentArgument.contains("isWL12=1"))
        NDHelper.isWL12C = true; 
      // Substring tests again: "spLogs=40" also contains "spLogs=4" and gives level 4, "spLogs=6"
      // gives 10, and any other value leaves logLevel unchanged.
      if(agentArgument.contains("spLogs=4"))
        NDHelper.logLevel = 4;
      else if(agentArgument.contains("spLogs=6"))
        NDHelper.logLevel = 10; 
      // Either key alone, ndlPort= or agentId=, sets the same flag.
      if((agentArgument.contains("ndlPort="))||(agentArgument.contains("agentId=")))
       NDControlConnModel.isndlPortAtStartUp = true;
      else
        NDControlConnModel.isndlPortAtStartUp = false;
      if((agentArgument.contains("instance=")))
        NDControlConnModel.isinstanceAtStartUp = true;
       else
        NDControlConnModel.isinstanceAtStartUp = false;
      if((agentArgument.contains("server=")))
        NDControlConnModel.isServerAtStartUp = true;
      else
        NDControlConnModel.isServerAtStartUp = false;
      if((agentArgument.contains("tier=")))
        NDControlConnModel.isTierAtStartUp = true;
      else
        NDControlConnModel.isTierAtStartUp = false;
      if((agentArgument.contains("ndcHost=")))
        NDControlConnModel.isndcHostAtStartup = true;
      else
        NDControlConnModel.isndcHostAtStartup = false;
      
      System.out.println("BCIMode Info : NDControlConnModel.isndcHostAtStartup " + NDControlConnModel.isndcHostAtStartup + " NDControlConnModel.isinstanceAtStartUp= " +  NDControlConnModel.isinstanceAtStartUp + "  NDControlConnModel.isndlPortAtStartUp = " +  NDControlConnModel.isndlPortAtStartUp );
      
      // Built after all startup flags are set, so its constructor sees their final values.
      new NDMainHelper(agentArgument);

      NDSys.instrumentation = instrumentation;

      URLClassLoader cl = null;
      try 
      {
        File file = new File(NDSys.getNDAgentJar());
        URL jarfile = file.toURI().toURL();
        
        // Object.class.getClassLoader() is null, so the parent is the bootstrap loader and the
        // jar's classes resolve against it rather than the application class path.
        cl = URLClassLoader.newInstance(new URL[] { jarfile }, Object.class.getClassLoader());
        Class<?> cls = cl.loadClass("com.dorrerio.ndagent.NDInstrument");
        // Class.newInstance needs an accessible no-argument constructor; a failed call, a missing
        // class or a failed cast all end in the catch below.
        ClassFileTransformer agentTransformer = (ClassFileTransformer)cls.newInstance();
        NDSys.agentTransformer = agentTransformer;
        // The second argument, true, lets this transformer also take part in later
        // retransformation.
        instrumentation.addTransformer(agentTransformer, true);
      }
      catch (Exception e) 
      {
        // On any failure, no transformer is registered, but startup goes on with the retransform
        // flag and the XML files.
        e.printStackTrace();
      }

      NDHelper.setRetransform(instrumentation.isRetransformClassesSupported());
      String instrFileNames = NDSys.getTargetInstrumentationList();
      if (!instrFileNames.equals(""))
      {
        ClassLoader classLoader = NDMain.class.getClassLoader();
        // The class loader is handed to NDSys before any instrumentation file is read.
        NDSys.setClassLoader(classLoader);

        // The list is split on "&" and only entries ending in ".xml" (case-sensitive) are read;
        // "a.xml&b.txt&C.XML" reads only a.xml.
        String[] instrFileNameArray = instrFileNames.split("&");
        for (int i = 0; i < instrFileNameArray.length; i++)
        {
            if (instrFileNameArray[i].endsWith(".xml"))
            {
              NDSys.readInstrumentationFile(instrFileNameArray[i]);
            }
        }
      }
    }
    else
    {
      System.out.println("ND-ERROR : Unable to start BCIAgent due to any of the following mandatory arguments missing in javaagent option:-" +
        "\n1.ndHome\n2.ndAgentJar");
    }
  }

  
  /**
   * Runs the same steps as premain and shares its start flag, but loads and registers no
   * transformer, and does not test agentArgument for null.
   */
  public static void startAgent(String agentArgument, Instrumentation instrumentation)
  {
    synchronized (lock) {
      if (isBCIStarted)
        return;
      else
        isBCIStarted = true;
    }
    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    List<String> arguments = runtimeMxBean.getInputArguments();
    if( arguments.toString().contains("libjavanativeagent.so") || arguments.toString().contains("javanativeagent.dll"))
    {
      System.out.println("Java Native Agent Enabled");
      NDSys.isNativeAgentEnabledAtStartup = true;
    }
    else
    {
       NDSys.isNativeAgentEnabledAtStartup = false;
    }
    
    System.out.println("ND-INFO  : Staring BCIAgent for Netdiagnostics ...");
    if (agentArgument.contains("ndHome=") && agentArgument.contains("ndAgentJar="))
    {
      if(agentArgument.contains("isWL12=1")){
        NDHelper.isWL12C = true;
        // Only this entry point prints a line for the isWL12 key.
        System.out.println("NDHelper class loaded contains isWL12=1 ");
      }
      
      if(agentArgument.contains("spLogs=4"))
        NDHelper.logLevel = 4;
      else if(agentArgument.contains("spLogs=6"))
        NDHelper.logLevel = 10; 
      if((agentArgument.contains("ndlPort="))||(agentArgument.contains("agentId=")))
      {
        System.out.println("NDHelper class loaded contains ndlport");
        NDControlConnModel.isndlPortAtStartUp = true;
      }
      else
        NDControlConnModel.isndlPortAtStartUp = false;
      if((agentArgument.contains("instance=")))
        NDControlConnModel.isinstanceAtStartUp = true;
      else
        NDControlConnModel.isinstanceAtStartUp = false;
      if((agentArgument.contains("server=")))
        NDControlConnModel.isServerAtStartUp = true;
      else
        NDControlConnModel.isServerAtStartUp = false;
      if((agentArgument.contains("tier=")))
        NDControlConnModel.isTierAtStartUp = true;
      else
        NDControlConnModel.isTierAtStartUp = false;
      if((agentArgument.contains("ndcHost=")))
        NDControlConnModel.isndcHostAtStartup = true;
      else
        NDControlConnModel.isndcHostAtStartup = false;
      
      System.out.println("BCIMode Info : NDControlConnModel.isndcHostAtStartup " + NDControlConnModel.isndcHostAtStartup + " NDControlConnModel.isinstanceAtStartUp= " +  NDControlConnModel.isinstanceAtStartUp + "  NDControlConnModel.isndlPortAtStartUp = " +  NDControlConnModel.isndlPortAtStartUp );
      
      new NDMainHelper(agentArgument);
      
      NDSys.instrumentation = instrumentation;
      
      // Without a transformer here, the retransform flag and XML files are the only
      // instrumentation setup this path performs.
      NDHelper.setRetransform(instrumentation.isRetransformClassesSupported());
      String instrFileNames = NDSys.getTargetInstrumentationList();
      if (!instrFileNames.equals(""))
      {
        ClassLoader classLoader = NDMain.class.getClassLoader();
        NDSys.setClassLoader(classLoader);

        String[] instrFileNameArray = instrFileNames.split("&");
        for (int i = 0; i < instrFileNameArray.length; i++)
        {
            if (instrFileNameArray[i].endsWith(".xml"))
            {
              NDSys.readInstrumentationFile(instrFileNameArray[i]);
            }
        }
      }
    }
    else
    {
      System.out.println("ND-ERROR : Unable to start BCIAgent due to any of the following mandatory arguments missing in javaagent option:-" +
        "\n1.ndHome\n2.ndAgentJar");
    }
  }
  
  
  
  /**
   * Has no start guard of its own; repeated attaches are stopped by the flag that premain checks.
   */
  public static void agentmain(String agentArgument, Instrumentation instrumentation)
  {
    String ND_HOME_PATH = null;
    String KEYWORD_ND_HOME = "ndHome";
    String Argument = "";
    // The argument is rewritten only when it is non-null and has no ndAgentJar key; otherwise it
    // goes to premain as it is.
    if (agentArgument != null && !agentArgument.contains("ndAgentJar=")) {
      String ndHome = "";
      int ndhIdx = agentArgument.indexOf(KEYWORD_ND_HOME);
      if (ndhIdx != -1) {
        // skip past "ndHome="
        String subStrNdH = agentArgument.substring(ndhIdx + 7);
        int mIdx = 0;
        // A comma is looked for first, so a comma anywhere later wins over an earlier semicolon;
        // "ndHome=/opt/nd;tier=T" has no comma and cuts at the semicolon, giving /opt/nd.
        if (subStrNdH.indexOf(",") != -1) {
          mIdx = subStrNdH.indexOf(",");
        } else if (subStrNdH.indexOf(";") != -1) {
          mIdx = subStrNdH.indexOf(";");
        } else {
          mIdx = -1;
        }
        // With no separator, the rest of the argument is the home path; "ndHome=/opt/nd" gives
        // /opt/nd.
        if (mIdx != -1) {
          ndHome = subStrNdH.substring(0, mIdx);
        } else {
          ndHome = subStrNdH;
        }
        ND_HOME_PATH = ndHome;
      }
      // The jar key is joined to the end of the original argument, after a comma unless that argument
      // already ends with a separator. For example, "ndHome=/opt/nd" becomes
      // "ndHome=/opt/nd,ndAgentJar=/opt/nd/lib/ndagent-with-dep.jar,".
      String separator = (agentArgument.endsWith(",") || agentArgument.endsWith(";")) ? "" : ",";
      Argument = agentArgument + separator + "ndAgentJar=" + ND_HOME_PATH + File.separator + "lib" + File.separator + "ndagent-with-dep.jar,";
      premain(Argument, instrumentation);
    }else
    {
    // Passed through unchanged, including null, which premain answers with its missing-arguments
    // message.
    premain(agentArgument, instrumentation);
    }
  }
}
