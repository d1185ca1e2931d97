// Stand-in for the product's bytecode engine, which is not part of this project: it names each
// class being retransformed and leaves its bytes unchanged.
package com.dorrerio.ndagent;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

public class NDInstrument implements ClassFileTransformer {

  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer)
  {
    if (classBeingRedefined != null)
      System.out.println("NDInstrument stand-in : retransforming " + className);
    return null;
  }
}
