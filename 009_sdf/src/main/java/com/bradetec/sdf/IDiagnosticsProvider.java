package com.bradetec.sdf;

import java.util.HashMap;

     /**
      * The contract a subsystem fulfils to take part in diagnostics. Operators may call these at
      * any time, so implementations must accept changes to the trace level while running.
      */
     public interface IDiagnosticsProvider
        {
        // trace level management (controlled by updateTraceLevel and showTraceLevel
        // these are for general trace level values.
        // these VALUES CAN BE CHANGED AT ANY TIME by an operator

        // general - change the trace level of the subsystem
      public void updateTraceLevel(String optParam, HashMap params, StringBuffer results);

        // general - display the current trace level for the subsystem
      public void showTraceLevel(String optParam, HashMap params, StringBuffer results);

        // general - dump state or other relavant data of the subsystem
      public void appendStateDump(String optParam, HashMap params, StringBuffer results);

        // general - execute a test
      public void test(HashMap params, StringBuffer results);

        // return the short unqualified subsystem name
      public String getSubsystemName();

        // return the subsystem id
      public String getSubsystemID();


        // general - describe the component
      public String describe();

        // general - tags identifying the component
      public String[] getTags();

        // return the operations for the component
      public String[] getOperations();

        // return the instances of the control points of the component
      String[] getDOInstances();

        // return the param names and description for an operatons
      HashMap describeParameters(String operation);


        // general - excecute an operation
      public void executeOperation(String dobj, String operation, HashMap params, StringBuffer results);

        }
