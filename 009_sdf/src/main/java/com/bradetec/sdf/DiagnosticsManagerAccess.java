/*
 * Holds the single diagnostics manager for the process. getManager returns null until
 * createManager has run. createContext builds a context for a provider without any manager.
 */
package com.bradetec.sdf;

public class DiagnosticsManagerAccess
{
	private static String m_lock = "DiagnosticsManagerAccessLock";
	private static IDiagnosticsManager m_manager;

   public static IDiagnosticsManager getManager()
         {
         return m_manager;
         }

      public static IDiagnosticsManager createManager()
      {
         // Checking and creating under one lock means concurrent callers get the same instance.
         synchronized (m_lock)
         {
         if (m_manager != null) {
                  return m_manager; }
         m_manager = new com.bradetec.sdf.impl.DiagnosticsManager();
            return m_manager;
         }
      }

   public static IDiagnosticsContext createContext(IDiagnosticsProvider provider)
   {
   return com.bradetec.sdf.impl.DiagnosticsManager.createContext(provider);
   }


}
