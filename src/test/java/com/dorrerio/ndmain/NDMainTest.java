/*
 * Runs SampleApp in a child JVM, either with the agent named by -javaagent at startup or attached
 * later with jcmd, and checks the merged output for the agent's flags, errors and per-class
 * retransform lines. A further test calls NDMain.startAgent in this JVM with a proxy
 * Instrumentation that records each call. Each test gets its own temp dir, where instrFile writes
 * the XML file that names the classes.
 */
package com.dorrerio.ndmain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.ndutils.NDControlConnModel;
import com.dorrerio.ndutils.NDSys;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NDMainTest {

  /**
   * Takes java from the running JVM's home, so the child JVM and jcmd come from that same JDK.
   */
  static final String JDK_BIN = System.getProperty("java.home") + "/bin/";
  static final String AGENT_JAR = Path.of("target/ndmain.jar").toAbsolutePath().toString();
  static final String ND_HOME = Path.of("target/ndhome").toAbsolutePath().toString();
  static final String STAND_IN_JAR = ND_HOME + "/lib/ndagent-with-dep.jar";

  @TempDir
  Path dir;

  // Names the sample app's two classes with one that does not exist between them.
  String instrFile() throws Exception
  {
    // A missing class sits between two real ones, so the output shows that a failing class does
    // not stop the classes after it.
    return Files.writeString(dir.resolve("shop.xml"), "<instrumentation><class name=\"com.dorrerio.ndmain.SampleApp\"/>"
        + "<class name=\"com.example.Missing\"/><class name=\"com.dorrerio.ndmain.SampleApp$Cart\"/></instrumentation>").toString();
  }

  static Process startApp(String agentArgument, String mode) throws Exception
  {
    List<String> command = new ArrayList<>(List.of(JDK_BIN + "java", "-cp", "target/test-classes", "com.dorrerio.ndmain.SampleApp", mode));
    // Inserting at index 1 puts the option before -cp, where the JVM reads it as its own option
    // and not as an argument to the app; a null argument starts the app with no agent.
    if (agentArgument != null)
      command.add(1, "-javaagent:" + AGENT_JAR + "=" + agentArgument);
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  static String output(Process process) throws Exception
  {
    // Reads to end of stream before waitFor, so the child cannot block on a full output pipe.
    String out = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    return out;
  }

  @Test
  void premainReportsTheFlagsAndRetransformsTheClassesOfEachXmlFile() throws Exception
  {
    // The three instrFiles entries, joined by "&", are a file that does not exist, a .txt file and
    // the real XML file; agentId sets no startup flag.
    String out = output(startApp("ndHome=" + ND_HOME + ",ndAgentJar=" + STAND_IN_JAR + ",instrFiles=" + dir.resolve("missing.xml")
        + "&" + dir.resolve("skipped.txt") + "&" + instrFile() + ",tier=T1,ndcHost=h,agentId=7", "run"));
    // Expects ndcHost true and instance false, and expects the ndlPort flag true although the
    // argument has no ndlPort key.
    assertTrue(out.contains("BCIMode Info : NDControlConnModel.isndcHostAtStartup true NDControlConnModel.isinstanceAtStartUp= false  NDControlConnModel.isndlPortAtStartUp = true"), out);
    assertTrue(out.contains("ND-ERROR : Unable to read instrumentation file " + dir.resolve("missing.xml")), out);
    assertFalse(out.contains("skipped.txt"), out);
    assertTrue(out.contains("retransforming com/dorrerio/ndmain/SampleApp\n"), out);
    assertTrue(out.contains("ND-ERROR : Unable to instrument class com.example.Missing"), out);
    assertTrue(out.contains("retransforming com/dorrerio/ndmain/SampleApp$Cart\n"), out);
    assertTrue(out.endsWith("SampleApp ran\n"), out);
  }

  @Test
  void premainWithoutNdHomeOrNdAgentJarReportsThemAndTheAppStillRuns() throws Exception
  {
    // Each argument leaves out one of ndHome and ndAgentJar.
    for (String argument : new String[] {"ndHome=" + ND_HOME + ",tier=T1", "ndAgentJar=" + STAND_IN_JAR})
    {
      String out = output(startApp(argument, "run"));
      assertTrue(out.contains("ND-ERROR : Unable to start BCIAgent due to any of the following mandatory arguments missing"), out);
      assertFalse(out.contains("BCIMode Info"), out);
      assertTrue(out.endsWith("SampleApp ran\n"), out);
    }
  }

  @Test
  void agentmainAttachedWithOnlyNdHomeRetransformsClassesAlreadyLoaded() throws Exception
  {
    // With and without a separator at the end of the argument.
    for (String end : new String[] {",", ""})
    {
      Process app = startApp(null, "wait");
      BufferedReader appOut = new BufferedReader(new InputStreamReader(app.getInputStream()));
      // Cart is built before "ready" is printed, so both classes are loaded before the agent
      // attaches.
      assertEquals("ready", appOut.readLine());
      // The argument is quoted so that jcmd passes it on as one option.
      String jcmdOut = output(new ProcessBuilder(JDK_BIN + "jcmd", String.valueOf(app.pid()), "JVMTI.agent_load", AGENT_JAR,
          "\"ndHome=" + ND_HOME + ",instrFiles=" + instrFile() + end + "\"").redirectErrorStream(true).start());
      assertTrue(jcmdOut.contains("return code: 0"), jcmdOut);
      // Closing stdin ends System.in.read, so the app prints its last line and exits.
      app.getOutputStream().close();
      String out = appOut.lines().collect(Collectors.joining("\n"));
      assertTrue(out.contains("BCIMode Info"), out);
      assertTrue(out.contains("retransforming com/dorrerio/ndmain/SampleApp$Cart\n"), out);
      // No trailing newline here, because joining the lines drops the line ends.
      assertTrue(out.endsWith("SampleApp ran"), out);
    }
  }

  @Test
  void startAgentParsesTheArgumentOnceAndRegistersNoTransformer() throws Exception
  {
    List<String> calls = new ArrayList<>();
    Instrumentation recording = (Instrumentation)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Instrumentation.class},
        (proxy, method, args) -> {
          calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
          // Returning true for boolean methods makes isRetransformClassesSupported report true;
          // every other method returns null.
          return method.getReturnType() == boolean.class ? true : null;
        });
    NDMain.startAgent("ndHome=/opt/nd;ndAgentJar=/opt/nd/lib/ndagent-with-dep.jar;instrFiles=" + instrFile() + ";server=S1", recording);
    // The expected jar and call list match only the first call's argument, so the second call must
    // change neither.
    NDMain.startAgent("ndHome=/other,ndAgentJar=/other.jar", recording);
    assertEquals("/opt/nd/lib/ndagent-with-dep.jar", NDSys.getNDAgentJar());
    assertTrue(NDControlConnModel.isServerAtStartUp);
    // Missing fails in Class.forName, so it makes no call, and no addTransformer call is expected.
    assertEquals(List.of("isRetransformClassesSupported", "retransformClasses[[class com.dorrerio.ndmain.SampleApp]]",
        "retransformClasses[[class com.dorrerio.ndmain.SampleApp$Cart]]"), calls);
  }
}
