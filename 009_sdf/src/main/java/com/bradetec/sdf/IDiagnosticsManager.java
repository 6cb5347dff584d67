/*
 * register returns the context for a provider. executeOperation takes an operation name with
 * parameters and writes its output to a results buffer, and one overload also takes tags and
 * instance names. The manager also holds a container name and a shutdown callback.
 */
package com.bradetec.sdf;

import java.util.HashMap;

     /***
     * Singleton instance, access via DiagnosticsMangerAccess
     */
public interface IDiagnosticsManager
   extends IDiagnosticsConstants
   {
   public IDiagnosticsContext register(IDiagnosticsProvider objToRegister);
   public void executeOperation(String containerStr, String opname, String[] tags, String doclass, String doname, StringBuffer results, HashMap params);
   public void executeOperation(String containerStr, String opname, StringBuffer results, HashMap params);
   public HashMap getRegistrationList();
   public String executeDiagnosticsInstructions(String strInstruction);
   public void setShutdownInterface(IShutdown i);
   public void setContainerName(String name);
   public java.lang.String getContainerName();
   }
