/*
 * Packs a list of method calls into an operation mgram of type 22 and, on the receiving broker,
 * rebuilds that list and invokes each call by reflection. Each call holds a target component id, a
 * method name, parameter types and argument values. The sender uses the no-argument constructor,
 * then addMethod, then createFTReflectionMgram. The receiver uses the mgram constructor and then
 * execute. The payload is a version byte and a method count, then for each method its component
 * id, name and parameter count, then for each parameter a primitive flag, a type name and the
 * serialized value. Targets are resolved at execution time from the registrar's broker database,
 * or from a test object when the id is TEST.
 */
package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.prAccessor;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.dd.NoDupDetectDb;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

public class
FTReflectionOperation
{
   // Class encapsulates the functionality of sending methods between brokers.
   // This mechanism may be used whenever a small operation/command is needed
   // between the primary/backup.
   // There is no way validate whether a given method can actually be involked
   // It is developer responsibility to validate the parameters (i.e. e.g. a
   // class and method names may altered during code maintenance).
   // This tools should /NOT/ be used as general reflection mechanism.

   public static final int              TEST                    = 0;
   /**
    * Component ids are written with each call and matched in getObjectInstance to choose the
    * object the method runs on.
    */
   public static final int              REGDBQ                  = 1;
   public static final int              QREGDBQ                 = 2;
   public static final int              ROUTINGDBQ              = 3;
   public static final int              PTPDBQ                  = 4;
   public static final int              PUBSUBDBQ               = 5;
   // broker's database
   public static final int              BROKERDATABASE          = 6;
   public static final int              DUPDETECTDBQ            = 7;

   /**
    * Written as the first payload byte; the reading constructor consumes it without checking its
    * value.
    */
   public static final byte             VERSION                 = 0;
   
   /**
    * Holds ReflectionMethod entries in the order they were added or read, and both serialization
    * and execution walk them in that order.
    */
   private ArrayList                    m_methodList            = new ArrayList();
   
   
   FTReflectionOperation()
   {
   }

   /**
    * The stream must follow the exact layout produced by createFTReflectionMgram, since fields are
    * read positionally with no tags.
    */
   FTReflectionOperation(IMgram reflectionMgram) 
      throws IOException, ClassNotFoundException
   {
      int subType = reflectionMgram.getOperationHandle().getOperationType();
      
      // 22 is the reflection operation type
      if (subType != 22)      
      {
         throw new EAssertFailure("Attempt to create reflection op from non-reflection mgram");
      }
       
      ObjectInput input = reflectionMgram.getPayloadInputStreamHandle();
      // version byte
      input.readByte();

      int    methodSize = input.readInt();

      for(int count=0; count < methodSize; count++)
      {
         ReflectionMethod    m = new ReflectionMethod(input);
         
         m_methodList.add(m);
      }
   }

   public void 
   addMethod(int component, String method, Class[] paramTypes, Object[] parameters)
   {
      // paramTypes and parameters must match index by index: writeMethod reads m_paramTypes[i] for
      // every i below parameters.length, so a shorter types array throws
      // ArrayIndexOutOfBoundsException at serialization, and null parameters is written as zero
      // parameters.
      ReflectionMethod m = new ReflectionMethod(component, method, paramTypes, parameters);
      
      m_methodList.add(m);
   }
   
   public IMgram
   createFTReflectionMgram() 
      throws IOException, ClassNotFoundException
   {
      IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(22);
      ObjectOutput output = result.getPayloadOutputStreamHandle();

      output.writeByte(VERSION);

      m_methodList.size();
      
      // The count is written before the entries so the reader knows how many ReflectionMethod
      // records to read; an empty list gives count 0 and the receiver executes nothing.
      output.writeInt(m_methodList.size());

      Iterator methodIter = m_methodList.iterator();
      
      while (methodIter.hasNext() == true)
      {
         ReflectionMethod m = (ReflectionMethod) methodIter.next();

         m.writeMethod(output);
      }

      return result;
   }
   
   public void
   execute() throws NoSuchMethodException, IllegalAccessException
   {
      execute(null);
   }

   /**
    * The test object, if not null, is set on every method, but only a TEST component returns it.
    * An InvocationTargetException from one call is dropped so later calls still run, while
    * NoSuchMethodException or IllegalAccessException ends the loop and propagates, skipping the
    * remaining calls.
    */
   public void
   execute(Object testObject) throws NoSuchMethodException, IllegalAccessException
   {
      Iterator   methodIter = m_methodList.iterator();
      
      while (methodIter.hasNext() == true)
      {
         ReflectionMethod m = (ReflectionMethod) methodIter.next();
         
         if (testObject != null)
            m.setTestObject(testObject);
         
         try
         {
            m.execute();
         }
         catch(InvocationTargetException e)
         {
            // this must be ignored at this moment
         }
      }
   }
   
   class ReflectionMethod
   {

      private int          m_component;        // id of the component where method must be executed
      private String       m_method;           // method name to be executed
      private Object[]     m_parameters;       // parameters of the method
      private Class[]      m_paramTypes;       // parameter types of the method: used 
                                               //    to identify method between overrides

      private Object       m_testObject;       // special object for testing

      ReflectionMethod(int component, String method, Class[] paramTypes, Object[] parameters)
      {
         m_component = component;
         m_method = method;
         m_paramTypes = paramTypes;
         m_parameters = parameters;
      }
      
      /**
       * Arrays are sized from the read count, so a count of 0 yields empty arrays, and execute
       * then looks up a method with no parameters.
       */
      ReflectionMethod(ObjectInput in) throws IOException, ClassNotFoundException
      {
         m_component = in.readInt();      
         m_method = in.readUTF();
   
         int   paramSize = in.readInt();
         
         m_paramTypes = new Class[paramSize];
         m_parameters = new Object[paramSize];
         
         for(int count=0; count < paramSize; count++)
         {
            readParamType(in, count);      
   
            // Each value is read right after its type, in the order writeMethod writes them.
            m_parameters[count] = in.readObject();
         }
      }

      void
      setTestObject(Object test)
      {
         m_testObject = test;
      }
      
      void
      writeMethod(ObjectOutput output) throws IOException
      {
         output.writeInt(m_component);

         output.writeUTF(m_method);
         
         // With null parameters only a count of 0 is written, which the reader turns into empty
         // type and value arrays.
         if (m_parameters != null)
         {
            int paramSize = m_parameters.length;
            
            output.writeInt(paramSize);
                  
            for(int count=0; count < paramSize; count++)
            {
               Object param = m_parameters[count];
               Class  paramType = m_paramTypes[count];
                  
               // paramaterType can be primitive, which is useful only as 
               // primitive wrapper object
               writeParamType(paramType, output);         
                  
               output.writeObject(param);
            }
         }
         else
            output.writeInt(0);
      }
   
      /**
       * Primitive types cannot be loaded by Class.forName, so their names are matched against the
       * eight primitive names instead; a primitive name matching none of them leaves the slot
       * null. Other names go through Class.forName, which throws ClassNotFoundException if the
       * class is not on the receiver's classpath.
       */
      private void
      readParamType(ObjectInput in, int count) 
         throws IOException, ClassNotFoundException
      {
         boolean isPrimitive = in.readBoolean();
         String  className = in.readUTF();
         
         if (isPrimitive)
         {
            if (className.equals(int.class.getName()))
               m_paramTypes[count] = int.class;
            else if (className.equals(short.class.getName()))
               m_paramTypes[count] = short.class;
            else if (className.equals(boolean.class.getName()))
               m_paramTypes[count] = boolean.class;
            else if (className.equals(long.class.getName()))
               m_paramTypes[count] = long.class;
            else if (className.equals(byte.class.getName()))
               m_paramTypes[count] = byte.class;
            else if (className.equals(char.class.getName()))
               m_paramTypes[count] = char.class;
            else if (className.equals(float.class.getName()))
               m_paramTypes[count] = float.class;
            else if (className.equals(double.class.getName()))
               m_paramTypes[count] = double.class;
         }
         else
            m_paramTypes[count] = Class.forName(className);
      }
      
      /**
       * Method writeParamType.Write param type. Name of type should be provided
       * in according with qualified name rules. 
       * @param paramType
       * @param output
       * @throws IOException
       * 
       */
      private void
      writeParamType(Class paramType, ObjectOutput output)  
         throws IOException
      {
         // check if its primitive
         output.writeBoolean(paramType.isPrimitive());
         // qualify name.
         output.writeUTF(paramType.getName());
         
      }
      
      /**
       * getMethod finds only public methods, inherited ones included, on the instance's runtime
       * class with exactly these parameter types. For an int parameter the value travels as an
       * Integer, and invoke unwraps it back to int. A null instance is reported as
       * NoSuchMethodException.
       */
      void
      execute() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
      {
         Object instance = getObjectInstance();

         if (instance != null)
         {
            Method m = instance.getClass().getMethod(m_method, m_paramTypes);
   
            m.invoke(instance, m_parameters);
         }
         else
            throw new NoSuchMethodException("Component does not exist");

      }
   
      /**
       * TEST returns the test object without touching the database; every other id needs a
       * non-null broker database, or a NullPointerException is thrown. Ids with no case below fall
       * through to return null.
       */
      private Object
      getObjectInstance()
      {
         if (m_component == TEST)
            return m_testObject;
         
         // get database from the broker if possible. DO NOT INSTANTIATE OBJECTS
         BrokerDatabase database = AgentRegistrar.getAgentRegistrar().getBrokerDatabase();
         
         if (database == null)
            throw new NullPointerException("'database' is null at " + FTReflectionOperation.class.getName() + ".getObjectInstance()");
         
         switch(m_component)
         {
            case REGDBQ : 
               return database.getIRegDBQ();
            case ROUTINGDBQ : 
               return database.getIRoutingDBQ();
            case PTPDBQ :
               return database.getIPtpDBQ();
            case PUBSUBDBQ :
               return database.getIPubSubDBQ();
            case BROKERDATABASE :
               return database;
            case DUPDETECTDBQ:
               try
               {
                  // If the connection fails with EDatabaseException the broker is aborted, and
                  // with EGeneralException the stack trace is printed; in both cases control
                  // reaches the final return null.
                  return NoDupDetectDb.getConnection().getDupDetectDBQ();
               }
               catch (EDatabaseException de)
               {
                  try
                  {
                     BrokerComponent.getBrokerComponent().abort(
                     prAccessor.getString(prAccessor.getString("DUP_DETECT_ERROR"))
                        , de, 0);
                  }
                  catch(EBrokerAborted eba)
                  {
                     // ignore this exception
                  }
               }
               catch (EGeneralException ex)
               {
                  ex.printStackTrace();
               }
         }
         
         return null;
      }
   }
}
