package com.dorrerio.ndutils;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NDSys {

  public static boolean isNativeAgentEnabledAtStartup = false;
  public static Instrumentation instrumentation = null;
  public static ClassFileTransformer agentTransformer = null;
  // NDMainHelper sets these from the ndAgentJar and instrFiles values of the agent argument.
  public static String ndAgentJar = "";
  public static String targetInstrumentationList = "";
  public static ClassLoader classLoader = null;

  public static String getNDAgentJar()
  {
    return ndAgentJar;
  }

  public static String getTargetInstrumentationList()
  {
    return targetInstrumentationList;
  }

  public static void setClassLoader(ClassLoader loader)
  {
    classLoader = loader;
  }

  /**
   * Reads an instrumentation file of the form
   * <instrumentation><class name="com.example.Shop"/></instrumentation> and, when retransform is
   * on, retransforms each named class so that the registered transformer sees it. A file or class
   * that fails is reported and the rest go on.
   */
  public static void readInstrumentationFile(String fileName)
  {
    NodeList classList;
    try
    {
      classList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getElementsByTagName("class");
    }
    catch (Exception e)
    {
      System.out.println("ND-ERROR : Unable to read instrumentation file " + fileName + " : " + e);
      return;
    }
    for (int i = 0; i < classList.getLength(); i++)
    {
      String className = ((Element)classList.item(i)).getAttribute("name");
      try
      {
        Class<?> cls = Class.forName(className, false, classLoader);
        if (NDHelper.isRetransform)
          instrumentation.retransformClasses(cls);
      }
      catch (Exception e)
      {
        System.out.println("ND-ERROR : Unable to instrument class " + className + " named in " + fileName + " : " + e);
      }
    }
  }
}
