/*
 * Stores and lists JMS administered objects (topics, queues, multi-topics and connection
 * factories) in one of two back ends: a directory of Java-serialized files with the "sjo" suffix,
 * or a JNDI naming context. The constructor that is used decides the back end by setting m_isFile
 * or m_isJNDI, and the other methods branch on those flags. Each store method builds a destination
 * or factory from its arguments and checks the name. It then either serializes the object with
 * writeFile or binds it, using rebind when the unbind and bind pair fails with a naming error.
 * list() reads the current location into the shared names, objects and info arrays and caches each
 * factory's default password, so getNames and getFactoryPassword reflect the most recent list()
 * call.
 */
package com.bradetec.mq.gui.adminobjs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;

import progress.message.broker.Config;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.Constants;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.MultiTopic;
import progress.message.jclient.Queue;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.Topic;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.jclient.xa.XAConnectionFactory;
import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.jclient.xa.XATopicConnectionFactory;
import progress.message.resources.prMessageFormat;

public final class StoreManager
{

   /**
    * Returns the naming context in JNDI mode and the directory File otherwise, so callers must
    * cast according to the back end in use. With the Hashtable constructor this may be the
    * looked-up admin sub-context rather than the InitialContext.
    */
   public Object getM_context()
   {
      if(m_isJNDI)
         return m_context;
      else return m_path;
   }
   /**
    * Name of a sub-context that is looked up right after the InitialContext is built; empty means
    * the root context is used. A system property sets it first, and the passed environment sets it
    * only while it is still empty.
    */
   private String m_adminLookupContext = "";
   /**
    * Maps a factory lookup name to its default password and is filled by list() and
    * setFactoryPassword. Entries are only added or replaced, never removed, so names from earlier
    * listings stay. Hashtable accepts no null keys or values.
    */
   private Hashtable factoryPasswords = new Hashtable(100);
   // valid class names used to determine whether a MO class should be included
   private static final String VALID_MO_CLASSNAMES =
      Topic.class.getName() + ',' +
      Queue.class.getName() + ',' +
      MultiTopic.class.getName() + ',' +
      "progress.message.jimpl.MultiTopic" + ',' +
      TopicConnectionFactory.class.getName() + ',' +
      QueueConnectionFactory.class.getName() + ',' +      
      XATopicConnectionFactory.class.getName() + ',' +
      XAQueueConnectionFactory.class.getName() + ',' +      
      ConnectionFactory.class.getName() + ',' + 
      XAConnectionFactory.class.getName() + ',' + 
      Context.class.getName() + ','
   ;

   /**
    * Each constructor sets exactly one of m_isJNDI and m_isFile; when m_isJNDI is set, storage and
    * listing go through m_context.
    */
   private boolean m_isJNDI = false;
   /**
    * Root context or admin sub-context in JNDI mode; it stays null in directory mode.
    */
   private Context m_context;

   //SonicMQ prohibits the use of the following characters.
   private char[] illegalDestChars =
   {
      '\\', '/', ':', '*', '?', '"', '<', '>', '|', '!', '$'
   };
   /**
    * Readable copy of illegalDestChars, used only in the error text; keep the two in step when the
    * set changes.
    */
   private String illegalCharsString = "\\, /, :, *, ?, \", <, >, |, !, $";

   /**
    * Extension without the dot. Files are named name + "." + FILE_SUFFIX, so stripping it removes
    * FILE_SUFFIX.length() + 1 characters.
    */
   private static final String FILE_SUFFIX = "sjo";
   /**
    * Set only by the path constructor; it selects serialized files under m_path.
    */
   private boolean m_isFile = false;
   /**
    * Directory that holds the serialized objects and subdirectories; checked to be a directory
    * when it is set.
    */
   private File m_path;
   /**
    * Static and created lazily by the first directory-mode constructor, then shared by every
    * instance. Filter is a non-static inner class, so the shared filter keeps a reference to the
    * instance that created it.
    */
   private static FilenameFilter m_fileFilter;

   /**
    * Read once at class load from the admin.persistentDelivery system property, defaulting to
    * false; Boolean parsing treats only "true" (any case) as true. The store methods use it only
    * when env has no persistent delivery entry.
    */
   private static final boolean PERSISTENT_DELIVERY = new Boolean(System.getProperty("admin.persistentDelivery", "false")).booleanValue();

   /**
    * Results of the last list() call: info, names and objects are parallel arrays with the same
    * index, reset at the start of each call.
    */
   Object[] info = new Object[0];
   String[] names = new String[0];
   Object[] objects = new Object[0];

   /**
    * Directory back end. Throws with a localized message when path is not an existing directory,
    * and creates the shared file filter only if none exists yet.
    */
   public StoreManager(String path)
   throws Exception
   {
      m_isFile = true;
      m_path = new File(path);

      if (!m_path.isDirectory())
      {
         throw new Exception(prAccessor.getString("STR054"));
      }

      if(m_fileFilter == null)
         m_fileFilter = new Filter();
   }


   /**
    * JNDI back end. The passed environment is merged over a copy of the system properties and an
    * InitialContext is built from the result; it is then narrowed to the admin lookup context when
    * one is named.
    */
   public StoreManager(Hashtable environment) throws Exception
   {
      // ** If system environment specifies the context, it overrides what is passed in the env. **

      // get the admin lookup context property name and retrieve its associated value from our system properties
      String lookupPropName = prAccessor.getString("admin lookup context");
      // Starting from a clone of the system properties lets JNDI settings given as system
      // properties apply unless the passed table overrides them. Because it is a clone, the puts
      // below do not change the real properties.
      Hashtable env = (Hashtable)System.getProperties().clone();
      // A system value for the lookup property takes precedence over any value in the passed
      // environment.
      String systemLookupValue = (String)env.get(lookupPropName);

      // if the system value exists, set it in our local
      if(systemLookupValue != null)
         m_adminLookupContext = systemLookupValue;

      // check if the env we're passed contains an entry for this property
      Enumeration keys = environment.keys();
      // Every key is cast to String, so a non-String key throws ClassCastException. If the system
      // lookup value was set, the passed lookup key fails the test and is copied into env as an
      // ordinary property. If the system value was absent or empty, the passed value becomes the
      // lookup context.
      while(keys.hasMoreElements())
      {
         Object key = keys.nextElement();
         // if this is our lookup property AND the system lookup property is not set, set our local lookup value
         if((((String)key).compareTo(lookupPropName) == 0) && (m_adminLookupContext.length() == 0))
         {
            // Only the lookup property reaches this branch, and only while no lookup context is
            // set yet.
            m_adminLookupContext = (String)environment.get(key);
         }
         else
            // put the rest of the non-lookup environment props into the environment for InitialContext creation
            env.put(key, environment.get(key));
      }

      // Ordinary entries have been copied over the system values, so passed settings win over
      // same-named system properties.
      m_isJNDI = true;
      m_context = new InitialContext(env);
      // When a lookup context is named, m_context is replaced by that sub-context, and later
      // binds, lists and close() work relative to it.
      if (m_adminLookupContext.length() > 0)
         m_context = (Context)m_context.lookup(m_adminLookupContext);
   }

   /**
    * Wraps an existing context as is: no admin lookup context is applied, and close() closes the
    * context that was passed in.
    */
   public StoreManager(Context context)
   {
      m_isJNDI = true;
      m_context = context;
   }

   /**
    * In JNDI mode this creates a naming sub-context. In directory mode it creates a plain
    * subdirectory of m_path, which list() later reports as a File.
    */
   public void createSubContext(String name) throws Exception
   {
      if (m_isJNDI)
      {
         m_context.createSubcontext(name);
      }
      else
         if (m_isFile)
         {
            // mkdir's boolean result is not checked, so an existing directory or a failed create
            // raises nothing here.
            String s = m_path.getAbsolutePath() + "/" + name;
            new File(s).mkdir();
         }
   }

   /**
    * Recursively empties a sub-context and then removes it. In JNDI mode parentContext must be the
    * Context that holds context, and the recursion passes the current level as the parent. In
    * directory mode both arguments are File objects, and context must be an existing directory
    * because File.listFiles returns null otherwise.
    */
   public void deleteSubContext(Object parentContext, Object context) throws Exception
   {
      if (m_isJNDI)
      {
         Context subContext = (Context)context;
         // The children are collected into a list by getChildren before any unbind, so the listing
         // has already been fully read when the bindings change.
         Iterator i = getChildren(subContext).iterator();
         NameClassPair ncp;
         while (i.hasNext())
         {
            ncp = (NameClassPair)i.next();
            // Entries reported with the javax.naming.Context class name are treated as nested
            // sub-contexts and recursed into; all other bindings are unbound.
            if (ncp.getClassName().equalsIgnoreCase(Context.class.getName()))
            {
               deleteSubContext(subContext, subContext.lookup(ncp.getName()));
            }
            else
            {
               subContext.unbind(ncp.getName());
            }
         }
         // destroySubcontext needs the name relative to the parent, so only the last
         // slash-separated segment is kept. For example, "admin/queues/q1" becomes "q1". A name
         // without a slash, or with its only slash at index 0, is used whole.
         String nameInNamespace = subContext.getNameInNamespace();
         int index = nameInNamespace.lastIndexOf("/");

         if (index > 0)
         {
            nameInNamespace = nameInNamespace.substring(index + 1);
         }
         ((Context)parentContext).destroySubcontext(nameInNamespace);
      }
      else if (m_isFile)
      {
         File subContext = (File)context;
         File[] files = subContext.listFiles();
         // Nested directories are emptied and removed by the recursive call before this level goes
         // on to its remaining files.
         for (int i = 0; i < files.length; i++)
         {
            if (files[i].isDirectory())
            {
               deleteSubContext(subContext, files[i]);
               files[i].delete();
            }
            else
            {
               files[i].delete();
            }
         }
         // File.delete removes only empty directories, which is why the children are deleted
         // first; the boolean results are not checked.
         subContext.delete();
      }
   }

   /**
    * Drains the context's listing of the empty name into a list of NameClassPair entries. A null
    * context gives an empty list, which makes deleteSubContext go straight to destroying that
    * level.
    */
   private List getChildren(Context context) throws NamingException
   {
      List children = new ArrayList();
      if (context != null)
      {
         NamingEnumeration e = context.list("");
         while (e.hasMore())
         {
            NameClassPair ncp = (NameClassPair)e.next();
            children.add(ncp);
         }
      }
      return children;
   }

   /**
    * Only the JNDI back end holds a context to release; in directory mode this does nothing.
    */
   public void close()
   throws Exception
   {
      if(m_isJNDI)
      {
         m_context.close();
      }
   }

   /**
    * Rebuilds names, objects and info from the current location and returns info. For a
    * destination, the info entry is a String[3] of lookup name, "Topic" or "Queue", and
    * destination name. Every other entry holds the object itself: a factory, a subdirectory File,
    * a Context, or an error string. Afterwards names holds the lookup names without the suffix,
    * index-aligned with info.
    */
   public Object[] list()
   throws Exception
   {
      // Each call starts from empty arrays. If reading fails later on, the exception propagates
      // and the arrays may hold partial results of this call.
      info = new Object[0];
      names = new String[0];
      objects = new Object[0];

      if(m_isFile)
      {
         try
         {
            // The filter keeps subdirectories and files ending in ".sjo". File.list does not
            // specify an order, so the listing order follows the file system.
            names = m_path.list(m_fileFilter);

            objects = new Object[names.length];

            for(int i=0; i < names.length; i++)
            {
               // Files with the suffix are deserialized. Anything else the filter accepted is a
               // subdirectory, kept as a File so callers can descend into it.
               if(names[i].endsWith("."+FILE_SUFFIX))
               {
                  // A file that fails to deserialize aborts the whole listing, because readFile
                  // rethrows the error.
                  objects[i] = readFile(names[i]);
               }
               else
               {
                  //may be a directory
                  File file = new File(m_path.getAbsolutePath()+"/"+names[i]);
                  objects[i] = file;
               }
            }
         }
         catch(Exception e)
         {
            throw e;
         }
      }

      if(m_isJNDI)
      {
         // Lists the bindings directly in m_context, relative to the admin lookup context when one
         // was applied.
         NamingEnumeration jndiNames = m_context.list("");

         // Keyed by binding name. Hashtable iteration order is unspecified, so the arrays built
         // from it need not follow the order of the JNDI listing.
         Hashtable valid = new Hashtable();

         while( jndiNames.hasMore() )
         {
            NameClassPair nc = (NameClassPair)jndiNames.next();
            // The test is a substring search in the comma-joined VALID_MO_CLASSNAMES: a binding is
            // kept when its class name occurs in that string, and other bindings are skipped.
            if( VALID_MO_CLASSNAMES.indexOf(nc.getClassName()) >= 0 )
            {
               String name = nc.getName();
               // A failed lookup still keeps the entry, so one unreadable binding does not abort
               // the listing.
               try
               {
                  valid.put(name, m_context.lookup(name));
               }
               catch(Exception e)
               {
                  // For a NamingException the stored text is the name followed by the exception's
                  // explanation. Any other exception stores an empty string, which list() passes
                  // through as that entry's info.
                  String errMsg = "";
                  if(e instanceof NamingException)
                     errMsg = name+" [cause is: "+((NamingException)e).getExplanation()+"]";
                  valid.put(name, errMsg);
               }
            }
         }

         // Both arrays are sized from the map, so their length equals the number of accepted
         // bindings.
         objects = new Object[valid.size()];
         names = new String[objects.length];

         int j = 0;
         Enumeration keys = valid.keys();

         while(keys.hasMoreElements())
         {
            String name = (String)keys.nextElement();
            objects[j] = valid.get(name);
            names[j] = name;
            j++;
         }
      }

      // Build up info to return.
      info = new Object[objects.length];

      // Builds one info entry per object, then strips the suffix from the name and caches factory
      // passwords under that stripped name.
      for(int i = 0; i < objects.length; i++)
      {
         if(objects[i] instanceof Topic || objects[i] instanceof Queue || objects[i] instanceof MultiTopic)
         {
            String[] destination = new String[3];

            // In directory mode a destination always comes from a deserialized file, so the name
            // ends with the suffix. For example, "orders.sjo" has length 10, and 10 - 3 - 1 = 6
            // gives "orders".
            if(m_isFile)
            {
               if(names[i].endsWith("."+FILE_SUFFIX))
               {
                  // strip the file suffix
                  destination[0] = names[i].substring(0, names[i].length()-FILE_SUFFIX.length()-1);
               }
            }
            else
            {
               // JNDI names carry no suffix and are used as bound.
               destination[0] = names[i];
            }

            if(objects[i] instanceof Topic)
            {
               destination[1] = "Topic";
               destination[2] = ((Topic)(objects[i])).getTopicName();
            }
            else if( objects[i] instanceof MultiTopic )
            {
               // A MultiTopic is reported with the same "Topic" label as a plain topic; only its
               // getTopicName value tells them apart.
               destination[1] = "Topic";
               destination[2] = ((MultiTopic)(objects[i])).getTopicName();
            }
            else
            {
               destination[1] = "Queue";
               destination[2] = ((Queue)(objects[i])).getQueueName();
            }
            info[i] = destination;
         }
         else
         {
            // Factories and every other object, such as a subdirectory File, a Context or an error
            // string, are passed through unchanged as their info entry.
            if((objects[i] instanceof TopicConnectionFactory) ||
                  (objects[i] instanceof QueueConnectionFactory) ||
                  (objects[i] instanceof ConnectionFactory) || 
                  (objects[i] instanceof XAConnectionFactory) )
            {
               info[i] = objects[i];
            }
            else
            {
               info[i] = objects[i];
            }
         }

         // In directory mode the stored name is replaced by its stripped form, and that is what
         // getNames returns. Subdirectory names have no suffix and stay as listed, leaving name
         // null for them.
         String name = null;
         if(m_isFile)
         {
            if(names[i].endsWith("."+FILE_SUFFIX))
            {
               // strip the file suffix
               name = names[i].substring(0, names[i].length()-FILE_SUFFIX.length()-1);
               names[i] = name;
            }
         }
         else
            name = names[i];

         // The topic and queue branches exclude each other. In the final branch, an object that is
         // both a ConnectionFactory and an XAConnectionFactory has its entry written twice, with
         // the XA value last. Because Hashtable rejects nulls, a null name or password here throws
         // NullPointerException.
         if(objects[i] instanceof TopicConnectionFactory)
         {
            factoryPasswords.put(name, ((TopicConnectionFactory)objects[i]).getDefaultPassword());
         }
         else if(objects[i] instanceof QueueConnectionFactory)
         {
            factoryPasswords.put(name, ((QueueConnectionFactory)objects[i]).getDefaultPassword());
         }
         else
         {
            if(objects[i] instanceof ConnectionFactory) 
            {
               factoryPasswords.put( name, ((ConnectionFactory)objects[i]).getDefaultPassword());
            }
            if(objects[i] instanceof XAConnectionFactory) 
            {
               factoryPasswords.put( name, ((XAConnectionFactory)objects[i]).getDefaultPassword());
            }
         }
      }

      return info;
   }

   /**
    * Returns the internal array from the last list() call, not a copy. Before the first call it is
    * empty.
    */
   public String[] getNames()
   {
      return names;
   }

   /**
    * Returns null for a name that was never cached by list() or setFactoryPassword.
    */
   public String getFactoryPassword(String factoryName)
   {
      return (String)factoryPasswords.get(factoryName);
   }

   /**
    * The value holds until a later list() finds a factory under the same name and replaces it.
    * Hashtable throws NullPointerException for a null name or password.
    */
   public void setFactoryPassword(String factoryName, String password)
   {
      factoryPasswords.put(factoryName, password);
   }


   /**
    * Validates the name, builds the topic through DestinationFactory, then writes it to a file or
    * binds it under name. In file mode an existing file of that name is overwritten.
    */
   public void storeTopic(String name, String topic)
   throws Exception
   {
      checkStoredObjectName(name);

      Object t = DestinationFactory.createTopic(topic);

      if(m_isFile)
         writeFile(name, t);
      else
      {
         // Unbinding first lets bind replace an existing entry. NamingSecurityException is
         // rethrown so permission errors reach the caller. Any other NamingException from unbind
         // or bind falls back to rebind, which creates or replaces the binding. The security catch
         // must stay first because it is a subclass of NamingException, and Java rejects a
         // subclass catch placed after its superclass.
         try
         {
            // provide for rebinding

            m_context.unbind(name);
            m_context.bind(name, t);
         }
         catch(NamingSecurityException nse)
         {
            throw nse;
         }
         catch(NamingException ne)
         {
            m_context.rebind(name, t);
         }
      }
   }
   
   /**
    * Same flow as storeTopic, but builds the destination directly with the Queue constructor.
    */
   public void storeQueue(String name, String queue)
   throws Exception
   {
      checkStoredObjectName(name);

      Queue q = new Queue(queue);

      if(m_isFile)
         writeFile(name, q);
      else
      {
         try
         {
            // provide for rebinding

            m_context.unbind(name);
            m_context.bind(name, q);
         }
         catch(NamingSecurityException nse)
         {
            throw nse;
         }
         catch(NamingException ne)
         {
            m_context.rebind(name, q);
         }
      }
   }

   /**
    * Builds a topic connection factory, or the XA variant when isXA, from env entries keyed by
    * ConnectionFactoryDescr labels. It stores the factory under the LOOKUP_NAME_LABEL value and
    * returns it. Absent optional entries leave the factory's own defaults. Flow to disk and async
    * delivery mode are the exception: they are always set.
    */
   public TopicConnectionFactory storeTopicConnectionFactory(Hashtable env, boolean isXA) throws Exception
   {
      String urls = null;

      String name = (String)env.get(AdministeredObjectDescr.LOOKUP_NAME_LABEL);
      // The name is checked before the factory is built, so an illegal name in directory mode
      // throws before any other work is done.
      checkStoredObjectName(name);

      // connect id
      String connectID = (String)env.get(ConnectionFactoryDescr.CONNECT_ID_LABEL);
      // An empty connect ID, or one equal to the text prAccessor gives for the key "null", is
      // passed on as a real null.
      if( (connectID != null) && ((connectID.length() == 0) || (connectID.equals(prAccessor.getString("null")))) )
         connectID = null;

      // BROKER_URL_LABEL may take a list of broker url's, which is set as connection urls
      //Set the url
      String url = (String)env.get(ConnectionFactoryDescr.BROKER_URL_LABEL);
      // A comma marks a list. For "hostA,hostB", url becomes null for the constructor and the
      // whole string is later given to setConnectionURLs. A single URL goes straight to the
      // constructor.
      if (url != null && url.indexOf(",") != -1)
      {  
         // if url list passed, create factory with null broker url and set list of urls after (in method call below)
         urls = url;
         url = null;
      }

      // Both branches are cast to Object so the conditional has one type; the setters below then
      // reach the factory through a TopicConnectionFactory cast.
      Object o = isXA
         ? (Object) new XATopicConnectionFactory(url, connectID, (String)env.get(ConnectionFactoryDescr.USERNAME_LABEL), (String)env.get(ConnectionFactoryDescr.PASSWORD_LABEL) )
         : new TopicConnectionFactory(url, connectID, (String)env.get(ConnectionFactoryDescr.USERNAME_LABEL), (String)env.get(ConnectionFactoryDescr.PASSWORD_LABEL));

      // set the clientID
      String clientID;
      // The client ID is set only when it is non-null, non-empty and not equal to the "null" text.
      if( ((clientID = (String)env.get(ConnectionFactoryDescr.CLIENT_ID_LABEL)) != null) && (clientID.length() != 0) && (!clientID.equals(prAccessor.getString("null"))) )
         ((TopicConnectionFactory)o).setClientID(clientID);

      // SEQUENTIAL
      Boolean sequential;
      // Flag entries must be Boolean objects; a String value under these keys throws
      // ClassCastException.
      if( (sequential = (Boolean)env.get(ConnectionFactoryDescr.SEQUENTIAL)) != null)
         ((TopicConnectionFactory)o).setSequential(sequential);

      // load balancing
      Boolean loadBalancing;
      if( (loadBalancing = (Boolean)env.get(ConnectionFactoryDescr.LOAD_BALANCING)) != null)
         ((TopicConnectionFactory)o).setLoadBalancing(loadBalancing);

      // list of url's (from BROKER_URL_LABEL)
      if(urls != null)
      {
         ((TopicConnectionFactory)o).setConnectionURLs(urls);
      }

      // broker selectors
      Boolean brokerSelectors;
      if( (brokerSelectors = (Boolean)env.get(ConnectionFactoryDescr.BROKER_SELECTORS)) != null)
         ((TopicConnectionFactory)o).setSelectorAtBroker(brokerSelectors);

      // flow to disk
      Integer flowToDisk = new Integer(getFlowToDiskValue((String)env.get(ConnectionFactoryDescr.FLOW_TO_DISK)));

      ((TopicConnectionFactory)o).setFlowToDisk(flowToDisk);

      // monitor interval
      int interval;
      Object intervalObject = null;
      // Accepts either a String, which is parsed by getMonitorIntervalValue, or an Integer. Any
      // other type throws ClassCastException. Unparsable text arrives as -100.
      if( (intervalObject = env.get(ConnectionFactoryDescr.MONITOR_INTERVAL)) != null)
      {
         if( intervalObject instanceof String )
         {
            interval = getMonitorIntervalValue((String)intervalObject);
         }
         else
         {
            interval = ((Integer)intervalObject).intValue();
         }

         ((TopicConnectionFactory)o).setMonitorInterval(interval);
      }

      // minimize subscriber traffic
      Boolean minimizeSubscriberTraffic;
      if( (minimizeSubscriberTraffic = (Boolean)env.get(ConnectionFactoryDescr.MINIMIZE_SUBSCRIBER_TRAFFIC)) != null)
         ((TopicConnectionFactory)o).setMinimizeSubscriberTrafficBoolean(minimizeSubscriberTraffic);      

      // default txn batch size
      Object batchSizeObject = null;
      // A String is parsed with new Integer, so bad text throws NumberFormatException before
      // anything is stored. Any other non-Integer type fails the cast.
      if( (batchSizeObject = env.get(ConnectionFactoryDescr.DEFAULT_TXN_BATCH_SIZE)) != null)
      {
         Integer size;
         
         if(batchSizeObject instanceof String)
            size = new Integer((String)batchSizeObject);
         else
            size = (Integer)batchSizeObject;         

         ((TopicConnectionFactory)o).setDefaultTxnBatchSizeInteger(size);
      }

      // persistent delivery
      Boolean persistent;      
      
      // An explicit env entry wins. Otherwise the admin.persistentDelivery system property can
      // switch it on. With neither, the factory default stays.
      if( (persistent = (Boolean)env.get(ConnectionFactoryDescr.PERSISTENT_DELIVERY)) != null)
         ((TopicConnectionFactory)o).setPersistentDeliveryBoolean(persistent); 

      else if (PERSISTENT_DELIVERY)
         ((TopicConnectionFactory)o).setPersistentDelivery(true);

      // enable local store
      Boolean enableLocalStore;
      if( (enableLocalStore = (Boolean)env.get(ConnectionFactoryDescr.ENABLE_LOCAL_STORE)) != null)
         ((TopicConnectionFactory)o).setEnableLocalStoreBoolean(enableLocalStore);      

      // durable message order
      Boolean durableMessageOrder;
      if( (durableMessageOrder = (Boolean)env.get(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER)) != null)
         ((TopicConnectionFactory)o).setDurableMessageOrder(durableMessageOrder);

      // local store directory
      String localStoreDir;
      // String settings from here on are skipped when null or empty. Otherwise numeric ones are
      // parsed as Long or Integer, and malformed text throws NumberFormatException, leaving
      // nothing stored.
      if( ((localStoreDir = (String)env.get(ConnectionFactoryDescr.LOCAL_STORE_DIR)) != null) && (localStoreDir.length() > 0) )
         ((TopicConnectionFactory)o).setLocalStoreDirectory(localStoreDir);      

      // local store size
      String localStoreSize;
      if( ((localStoreSize = (String)env.get(ConnectionFactoryDescr.LOCAL_STORE_SIZE)) != null) && localStoreSize.length() > 0)
         ((TopicConnectionFactory)o).setLocalStoreSizeLong(new Long(localStoreSize));      

      // ping interval
      String pingInterval;
      if( ((pingInterval = (String)env.get(ConnectionFactoryDescr.PING_INTERVAL)) != null) && pingInterval.length() > 0)
         ((TopicConnectionFactory)o).setPingIntervalLong(new Long(pingInterval));      

      // reconnect interval
      String reconnectInterval;
      if( ((reconnectInterval = (String)env.get(ConnectionFactoryDescr.RECONNECT_INTERVAL)) != null) && reconnectInterval.length() > 0)
         ((TopicConnectionFactory)o).setReconnectIntervalInteger(new Integer(reconnectInterval));      

      // reconnect timeout
      String reconnectTimeout;
      if( ((reconnectTimeout = (String)env.get(ConnectionFactoryDescr.RECONNECT_TIMEOUT)) != null) && reconnectTimeout.length() > 0)
         ((TopicConnectionFactory)o).setReconnectTimeoutInteger(new Integer(reconnectTimeout));

      // SPI name
      String spiName;
      if( ((spiName = (String)env.get(ConnectionFactoryDescr.SPI_NAME)) != null) && (spiName.length() > 0) )
         ((TopicConnectionFactory)o).setLoginSPI(spiName);

      // message compression factory
      String compressionFactory;
      if( ((compressionFactory = (String)env.get(ConnectionFactoryDescr.MESSAGE_COMPRESSION_FACTORY)) != null) && (compressionFactory.length() > 0) )
         ((TopicConnectionFactory)o).setCompressionFactory(compressionFactory);

      // message compression enabled
      Boolean enableCompression;
      if( (enableCompression = (Boolean)env.get(ConnectionFactoryDescr.ENABLE_MESSAGE_COMPRESSION)) != null)
         ((TopicConnectionFactory)o).setEnableCompressionBoolean(enableCompression);

      // async delivery mode
      Integer asyncDeliveryMode = new Integer(getAsyncDeliveryModeValue((String)env.get(ConnectionFactoryDescr.ASYNCHRONOUS_DELIVERY_MODE)));
      ((TopicConnectionFactory)o).setAsynchronousDeliveryMode(asyncDeliveryMode);

      // delivery doubt window
      String deliveryDoubtWindow;
      if( ((deliveryDoubtWindow = (String)env.get(ConnectionFactoryDescr.DELIVERY_DOUBT_WINDOW)) != null) && 
            (deliveryDoubtWindow.length() > 0) )
         ((TopicConnectionFactory)o).setDeliveryDoubtWindow(new Integer(deliveryDoubtWindow));

      // delivery close timeout
      String deliveryCloseTimeout;
      if( ((deliveryCloseTimeout = (String)env.get(ConnectionFactoryDescr.DELIVERY_CLOSE_TIMEOUT)) != null) && 
            (deliveryCloseTimeout.length() > 0) )
         ((TopicConnectionFactory)o).setDeliveryCloseTimeout(new Long(deliveryCloseTimeout));

      // fault tolerant
      Boolean faultTolerant;
      if( (faultTolerant = (Boolean)env.get(ConnectionFactoryDescr.FAULT_TOLERANT)) != null)
         ((TopicConnectionFactory)o).setFaultTolerant(faultTolerant);      

      // fault tolerant reconnect timeout
      String ftReconnectTimeout;
      if( ((ftReconnectTimeout = (String)env.get(ConnectionFactoryDescr.FAULT_TOLERANT_RECONNECT_TIMEOUT)) != null) && 
            (ftReconnectTimeout.length() > 0) )
         ((TopicConnectionFactory)o).setFaultTolerantReconnectTimeout(new Integer(ftReconnectTimeout));

      // initial connect timeout
      String ftInitialTimeout;
      if( ((ftInitialTimeout = (String)env.get(ConnectionFactoryDescr.INITIAL_CONNECT_TIMEOUT)) != null) && 
            (ftInitialTimeout.length() > 0) )
         ((TopicConnectionFactory)o).setInitialConnectTimeout(new Integer(ftInitialTimeout));

      // client transaction buffer size
      String clientBufferSize;
      if( ((clientBufferSize = (String)env.get(ConnectionFactoryDescr.CLIENT_TRANSACTION_BUFFER_SIZE)) != null) && 
            (clientBufferSize.length() > 0) )
         ((TopicConnectionFactory)o).setClientTransactionBufferSize(new Long(clientBufferSize));

      // socket connect timeout
      String socketConnectTimeout;
      if( ((socketConnectTimeout = (String)env.get(ConnectionFactoryDescr.SOCKET_CONNECT_TIMEOUT)) != null) && (socketConnectTimeout.length() > 0) )
         ((TopicConnectionFactory)o).setSocketConnectTimeout(new Integer(socketConnectTimeout));

      // Same write-or-bind step as storeTopic, with the same rebind fallback and security rethrow.
      if(m_isFile)
         writeFile(name, o);
      else
      {
         try
         {
            // provide for rebinding

            m_context.unbind(name);
            m_context.bind(name, o);
         }
         catch(NamingSecurityException nse)
         {
            throw nse;
         }
         catch(NamingException ne)
         {
            m_context.rebind(name, o);
         }
      }

      return (TopicConnectionFactory)o;
   }

   /**
    * Same flow as storeTopicConnectionFactory for the unified ConnectionFactory or its XA variant.
    * It also applies prefetch count, prefetch threshold and max delivery count.
    */
   public ConnectionFactory storeUnifiedConnectionFactory(Hashtable env, boolean isXA) throws Exception
   {
      String urls = null;

      String name = (String)env.get(AdministeredObjectDescr.LOOKUP_NAME_LABEL);
      checkStoredObjectName(name);

      // connect id
      String connectID = (String)env.get(ConnectionFactoryDescr.CONNECT_ID_LABEL);
      if( (connectID != null) && ((connectID.length() == 0) || (connectID.equals(prAccessor.getString("null")))) )
         connectID = null;

      // BROKER_URL_LABEL may take a list of broker url's, which is set as connection urls
      //Set the url
      String url = (String)env.get(ConnectionFactoryDescr.BROKER_URL_LABEL);
      // Same comma test as the topic factory: a list goes to setConnectionURLs later, and the
      // constructor receives a null URL.
      if (url != null && url.indexOf(",") != -1)
      {  
         // if url list passed, create factory with null broker url and set list of urls after (in method call below)
         urls = url;
         url = null;
      }

      // The XA object is handled through ConnectionFactory casts for every setter and for the
      // returned value.
      Object o = isXA
         ? (Object) new XAConnectionFactory(url, connectID, (String)env.get(ConnectionFactoryDescr.USERNAME_LABEL), (String)env.get(ConnectionFactoryDescr.PASSWORD_LABEL) )
         : new ConnectionFactory(url, connectID, (String)env.get(ConnectionFactoryDescr.USERNAME_LABEL), (String)env.get(ConnectionFactoryDescr.PASSWORD_LABEL));

      // set the clientID
      String clientID;
      if( ((clientID = (String)env.get(ConnectionFactoryDescr.CLIENT_ID_LABEL)) != null) && (clientID.length() != 0) && (!clientID.equals(prAccessor.getString("null"))) )
         ((ConnectionFactory)o).setClientID(clientID);

      // SEQUENTIAL
      Boolean sequential;
      if( (sequential = (Boolean)env.get(ConnectionFactoryDescr.SEQUENTIAL)) != null)
         ((ConnectionFactory)o).setSequential(sequential);

      // load balancing
      Boolean loadBalancing;
      if( (loadBalancing = (Boolean)env.get(ConnectionFactoryDescr.LOAD_BALANCING)) != null)
         ((ConnectionFactory)o).setLoadBalancing(loadBalancing);

      // list of url's (from BROKER_URL_LABEL)
      if(urls != null)
      {
         ((ConnectionFactory)o).setConnectionURLs(urls);
      }

      // broker selectors
      Boolean brokerSelectors;
      if( (brokerSelectors = (Boolean)env.get(ConnectionFactoryDescr.BROKER_SELECTORS)) != null)
         ((ConnectionFactory)o).setSelectorAtBroker(brokerSelectors);

      // flow to disk
      Integer flowToDisk = new Integer(getFlowToDiskValue((String)env.get(ConnectionFactoryDescr.FLOW_TO_DISK)));

      ((ConnectionFactory)o).setFlowToDisk(flowToDisk);

      // socket connect timeout
      String socketConnectTimeout;
      if( ((socketConnectTimeout = (String)env.get(ConnectionFactoryDescr.SOCKET_CONNECT_TIMEOUT)) != null) && (socketConnectTimeout.length() > 0) )
         ((ConnectionFactory)o).setSocketConnectTimeout(new Integer(socketConnectTimeout));

      // monitor interval
      int interval;
      Object intervalObject = null;
      // Accepts a String or an Integer; an unparsable String becomes -100.
      if( (intervalObject = env.get(ConnectionFactoryDescr.MONITOR_INTERVAL)) != null)
      {
         if( intervalObject instanceof String )
         {
            interval = getMonitorIntervalValue((String)intervalObject);
         }
         else
         {
            interval = ((Integer)intervalObject).intValue();
         }

         ((ConnectionFactory)o).setMonitorInterval(interval);
      }

      // minimize subscriber traffic
      Boolean minimizeSubscriberTraffic;
      if( (minimizeSubscriberTraffic = (Boolean)env.get(ConnectionFactoryDescr.MINIMIZE_SUBSCRIBER_TRAFFIC)) != null)
         ((ConnectionFactory)o).setMinimizeSubscriberTrafficBoolean(minimizeSubscriberTraffic);

      // default txn batch size
      Object batchSizeObject = null;
      if( (batchSizeObject = env.get(ConnectionFactoryDescr.DEFAULT_TXN_BATCH_SIZE)) != null)
      {
         Integer size;
         
         if(batchSizeObject instanceof String)
            size = new Integer((String)batchSizeObject);
         else
            size = (Integer)batchSizeObject;         

         ((ConnectionFactory)o).setDefaultTxnBatchSizeInteger(size);
      }

      // persistent delivery
      Boolean persistent;
      // An env entry wins over the system-property default; with neither, nothing is set.
      if( (persistent = (Boolean)env.get(ConnectionFactoryDescr.PERSISTENT_DELIVERY)) != null)
         ((ConnectionFactory)o).setPersistentDeliveryBoolean(persistent); 

      else if (PERSISTENT_DELIVERY)
         ((ConnectionFactory)o).setPersistentDelivery(true);

      // enable local store
      Boolean enableLocalStore;
      if( (enableLocalStore = (Boolean)env.get(ConnectionFactoryDescr.ENABLE_LOCAL_STORE)) != null)
         ((ConnectionFactory)o).setEnableLocalStoreBoolean(enableLocalStore);      

      // durable message order
      Boolean durableMessageOrder;
      if( (durableMessageOrder = (Boolean)env.get(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER)) != null)
         ((ConnectionFactory)o).setDurableMessageOrder(durableMessageOrder);

      // local store directory
      String localStoreDir;
      if( ((localStoreDir = (String)env.get(ConnectionFactoryDescr.LOCAL_STORE_DIR)) != null) && (localStoreDir.length() > 0) )
         ((ConnectionFactory)o).setLocalStoreDirectory(localStoreDir);      

      // local store size
      String localStoreSize;
      if( ((localStoreSize = (String)env.get(ConnectionFactoryDescr.LOCAL_STORE_SIZE)) != null) && localStoreSize.length() > 0)
         ((ConnectionFactory)o).setLocalStoreSizeLong(new Long(localStoreSize));      

      // ping interval
      String pingInterval;
      if( ((pingInterval = (String)env.get(ConnectionFactoryDescr.PING_INTERVAL)) != null) && pingInterval.length() > 0)
         ((ConnectionFactory)o).setPingIntervalLong(new Long(pingInterval));      

      // reconnect interval
      String reconnectInterval;
      if( ((reconnectInterval = (String)env.get(ConnectionFactoryDescr.RECONNECT_INTERVAL)) != null) && reconnectInterval.length() > 0)
         ((ConnectionFactory)o).setReconnectIntervalInteger(new Integer(reconnectInterval));      

      // reconnect timeout
      String reconnectTimeout;
      if( ((reconnectTimeout = (String)env.get(ConnectionFactoryDescr.RECONNECT_TIMEOUT)) != null) && reconnectTimeout.length() > 0)
         ((ConnectionFactory)o).setReconnectTimeoutInteger(new Integer(reconnectTimeout));

      // SPI name
      String spiName;
      if( ((spiName = (String)env.get(ConnectionFactoryDescr.SPI_NAME)) != null) && (spiName.length() > 0) )
         ((ConnectionFactory)o).setLoginSPI(spiName);

      // prefetch count
      String prefetchCount;
      // Prefetch and max delivery settings are applied only when present and non-empty; malformed
      // numbers throw NumberFormatException.
      if( ((prefetchCount = (String)env.get(ConnectionFactoryDescr.PREFETCH_COUNT)) != null) && prefetchCount.length() > 0)
         ((ConnectionFactory)o).setPrefetchCountInteger(new Integer(prefetchCount));      

      // prefetch threshold
      String prefetchThreshold;
      if( ((prefetchThreshold = (String)env.get(ConnectionFactoryDescr.PREFETCH_THRESHOLD)) != null) && prefetchThreshold.length() > 0)
         ((ConnectionFactory)o).setPrefetchThresholdInteger(new Integer(prefetchThreshold));      

      // max delivery count
      String maxDeliveryCount;
      if( ((maxDeliveryCount = (String)env.get(ConnectionFactoryDescr.MAX_DELIVERY_COUNT)) != null) && maxDeliveryCount.length() > 0)
         ((ConnectionFactory)o).setMaxDeliveryCount(new Integer(maxDeliveryCount));
      
      // message compression factory
      String compressionFactory;
      if( ((compressionFactory = (String)env.get(ConnectionFactoryDescr.MESSAGE_COMPRESSION_FACTORY)) != null) && (compressionFactory.length() > 0) )
         ((ConnectionFactory)o).setCompressionFactory(compressionFactory);

      // message compression enabled
      Boolean enableCompression;
      if( (enableCompression = (Boolean)env.get(ConnectionFactoryDescr.ENABLE_MESSAGE_COMPRESSION)) != null)
         ((ConnectionFactory)o).setEnableCompressionBoolean(enableCompression);      

      // async delivery mode
      Integer asyncDeliveryMode = new Integer(getAsyncDeliveryModeValue((String)env.get(ConnectionFactoryDescr.ASYNCHRONOUS_DELIVERY_MODE)));
      ((ConnectionFactory)o).setAsynchronousDeliveryMode(asyncDeliveryMode);

      // delivery doubt window
      String deliveryDoubtWindow;
      if( ((deliveryDoubtWindow = (String)env.get(ConnectionFactoryDescr.DELIVERY_DOUBT_WINDOW)) != null) && 
            (deliveryDoubtWindow.length() > 0) )
         ((ConnectionFactory)o).setDeliveryDoubtWindow(new Integer(deliveryDoubtWindow));

      // delivery close timeout
      String deliveryCloseTimeout;
      if( ((deliveryCloseTimeout = (String)env.get(ConnectionFactoryDescr.DELIVERY_CLOSE_TIMEOUT)) != null) && 
            (deliveryCloseTimeout.length() > 0) )
         ((ConnectionFactory)o).setDeliveryCloseTimeout(new Long(deliveryCloseTimeout));

      // fault tolerant
      Boolean faultTolerant;
      if( (faultTolerant = (Boolean)env.get(ConnectionFactoryDescr.FAULT_TOLERANT)) != null)
         ((ConnectionFactory)o).setFaultTolerant(faultTolerant);      

      // fault tolerant reconnect timeout
      String ftReconnectTimeout;
      if( ((ftReconnectTimeout = (String)env.get(ConnectionFactoryDescr.FAULT_TOLERANT_RECONNECT_TIMEOUT)) != null) && 
            (ftReconnectTimeout.length() > 0) )
         ((ConnectionFactory)o).setFaultTolerantReconnectTimeout(new Integer(ftReconnectTimeout));

      // initial connect timeout
      String ftInitialTimeout;
      if( ((ftInitialTimeout = (String)env.get(ConnectionFactoryDescr.INITIAL_CONNECT_TIMEOUT)) != null) && 
            (ftInitialTimeout.length() > 0) )
         ((ConnectionFactory)o).setInitialConnectTimeout(new Integer(ftInitialTimeout));

      // client transaction buffer size
      String clientBufferSize;
      if( ((clientBufferSize = (String)env.get(ConnectionFactoryDescr.CLIENT_TRANSACTION_BUFFER_SIZE)) != null) && 
            (clientBufferSize.length() > 0) )
         ((ConnectionFactory)o).setClientTransactionBufferSize( new Long(clientBufferSize) );

      // Serializes to a file or binds with the rebind fallback, as the other store methods do.
      if(m_isFile)
         writeFile(name, o);
      else
      {
         try
         {
            // provide for rebinding

            m_context.unbind(name);
            m_context.bind(name, o);
         }
         catch(NamingSecurityException nse)
         {
            throw nse;
         }
         catch(NamingException ne)
         {
            m_context.rebind(name, o);
         }
      }

      return (ConnectionFactory)o;
   }   
   
   /**
    * Same flow for the queue factory or its XA variant. It applies prefetch and max delivery
    * settings but has no durable message order step.
    */
   public QueueConnectionFactory storeQueueConnectionFactory(Hashtable env, boolean isXA) throws Exception
   {
      String urls = null;

      String name = (String)env.get(AdministeredObjectDescr.LOOKUP_NAME_LABEL);
      checkStoredObjectName(name);

      // connect id
      String connectID = (String)env.get(ConnectionFactoryDescr.CONNECT_ID_LABEL);
      if( (connectID != null) && ((connectID.length() == 0) || (connectID.equals(prAccessor.getString("null")))) )
         connectID = null;

      // BROKER_URL_LABEL may take a list of broker url's, which is set as connection urls
      //Set the url
      String url = (String)env.get(ConnectionFactoryDescr.BROKER_URL_LABEL);
      // A comma-separated value becomes the URL list, and the constructor gets a null single URL.
      if (url != null && url.indexOf(",") != -1)
      {  
         // if url list passed, create factory with null broker url and set list of urls after (in method call below)
         urls = url;
         url = null;
      }

      Object o = isXA
         ? (Object) new XAQueueConnectionFactory(url, connectID, (String)env.get(ConnectionFactoryDescr.USERNAME_LABEL), (String)env.get(ConnectionFactoryDescr.PASSWORD_LABEL) )
         : new QueueConnectionFactory(url, connectID, (String)env.get(ConnectionFactoryDescr.USERNAME_LABEL), (String)env.get(ConnectionFactoryDescr.PASSWORD_LABEL));

      // set the clientID
      String clientID;
      if( ((clientID = (String)env.get(ConnectionFactoryDescr.CLIENT_ID_LABEL)) != null) && (clientID.length() != 0) && (!clientID.equals(prAccessor.getString("null"))) )
         ((QueueConnectionFactory)o).setClientID(clientID);

      // SEQUENTIAL
      Boolean sequential;
      if( (sequential = (Boolean)env.get(ConnectionFactoryDescr.SEQUENTIAL)) != null)
         ((QueueConnectionFactory)o).setSequential(sequential);         

      // load balancing
      Boolean loadBalancing;
      if( (loadBalancing = (Boolean)env.get(ConnectionFactoryDescr.LOAD_BALANCING)) != null)
         ((QueueConnectionFactory)o).setLoadBalancing(loadBalancing);      

      // monitor interval
      int interval;
      Object intervalObject = null;
      // A String interval goes through getMonitorIntervalValue; an Integer is used directly.
      if( (intervalObject = env.get(ConnectionFactoryDescr.MONITOR_INTERVAL)) != null)
      {
         if( intervalObject instanceof String )
         {
            interval = getMonitorIntervalValue((String)intervalObject);
         }
         else
         {
            interval = ((Integer)intervalObject).intValue();
         }

         ((QueueConnectionFactory)o).setMonitorInterval(interval);
      }
      
      // minimize subscriber traffic
      Boolean minimizeSubscriberTraffic;
      if( (minimizeSubscriberTraffic = (Boolean)env.get(ConnectionFactoryDescr.MINIMIZE_SUBSCRIBER_TRAFFIC)) != null)
         ((QueueConnectionFactory)o).setMinimizeSubscriberTrafficBoolean(minimizeSubscriberTraffic);      
      
      // default txn batch size
      Object batchSizeObject = null;
      if( (batchSizeObject = env.get(ConnectionFactoryDescr.DEFAULT_TXN_BATCH_SIZE)) != null)
      {
         Integer size;
         
         if(batchSizeObject instanceof String)
            size = new Integer((String)batchSizeObject);
         else
            size = (Integer)batchSizeObject;         

         ((QueueConnectionFactory)o).setDefaultTxnBatchSizeInteger(size);
      }      
         

      // list of url's (from BROKER_URL_LABEL)
      if(urls != null)
      {
         ((QueueConnectionFactory)o).setConnectionURLs(urls);
      }

      // persistent delivery
      Boolean persistent;      
      
      // Explicit entry first, then the system-property default.
      if( (persistent = (Boolean)env.get(ConnectionFactoryDescr.PERSISTENT_DELIVERY)) != null)
         ((QueueConnectionFactory)o).setPersistentDeliveryBoolean(persistent); 

      else if (PERSISTENT_DELIVERY)
         ((QueueConnectionFactory)o).setPersistentDelivery(true);

      // enable local store
      Boolean enableLocalStore;
      if( (enableLocalStore = (Boolean)env.get(ConnectionFactoryDescr.ENABLE_LOCAL_STORE)) != null)
         ((QueueConnectionFactory)o).setEnableLocalStoreBoolean(enableLocalStore);      

      // local store directory
      String localStoreDir;
      if( ((localStoreDir = (String)env.get(ConnectionFactoryDescr.LOCAL_STORE_DIR)) != null) && (localStoreDir.length() > 0) )
         ((QueueConnectionFactory)o).setLocalStoreDirectory(localStoreDir);      

      // local store size
      String localStoreSize;
      if( ((localStoreSize = (String)env.get(ConnectionFactoryDescr.LOCAL_STORE_SIZE)) != null) && localStoreSize.length() > 0)
         ((QueueConnectionFactory)o).setLocalStoreSizeLong(new Long(localStoreSize));      

      // ping interval
      String pingInterval;
      if( ((pingInterval = (String)env.get(ConnectionFactoryDescr.PING_INTERVAL)) != null) && pingInterval.length() > 0)
         ((QueueConnectionFactory)o).setPingIntervalLong(new Long(pingInterval));      

      // reconnect interval
      String reconnectInterval;
      if( ((reconnectInterval = (String)env.get(ConnectionFactoryDescr.RECONNECT_INTERVAL)) != null) && reconnectInterval.length() > 0)
         ((QueueConnectionFactory)o).setReconnectIntervalInteger(new Integer(reconnectInterval));      

      // reconnect timeout
      String reconnectTimeout;
      if( ((reconnectTimeout = (String)env.get(ConnectionFactoryDescr.RECONNECT_TIMEOUT)) != null) && reconnectTimeout.length() > 0)
         ((QueueConnectionFactory)o).setReconnectTimeoutInteger(new Integer(reconnectTimeout));

      // SPI name
      String spiName;
      if( ((spiName = (String)env.get(ConnectionFactoryDescr.SPI_NAME)) != null) && (spiName.length() > 0) )
         ((QueueConnectionFactory)o).setLoginSPI(spiName);

      // prefetch count
      String prefetchCount;
      if( ((prefetchCount = (String)env.get(ConnectionFactoryDescr.PREFETCH_COUNT)) != null) && prefetchCount.length() > 0)
         ((QueueConnectionFactory)o).setPrefetchCountInteger(new Integer(prefetchCount));      

      // prefetch threshold
      String prefetchThreshold;
      if( ((prefetchThreshold = (String)env.get(ConnectionFactoryDescr.PREFETCH_THRESHOLD)) != null) && prefetchThreshold.length() > 0)
         ((QueueConnectionFactory)o).setPrefetchThresholdInteger(new Integer(prefetchThreshold));      

      // max delivery count
      String maxDeliveryCount;
      if( ((maxDeliveryCount = (String)env.get(ConnectionFactoryDescr.MAX_DELIVERY_COUNT)) != null) && maxDeliveryCount.length() > 0)
         ((QueueConnectionFactory)o).setMaxDeliveryCount(new Integer(maxDeliveryCount));

      // async delivery mode
      Integer asyncDeliveryMode = new Integer(getAsyncDeliveryModeValue((String)env.get(ConnectionFactoryDescr.ASYNCHRONOUS_DELIVERY_MODE)));
      ((QueueConnectionFactory)o).setAsynchronousDeliveryMode(asyncDeliveryMode);

      // delivery doubt window
      String deliveryDoubtWindow;
      if( ((deliveryDoubtWindow = (String)env.get(ConnectionFactoryDescr.DELIVERY_DOUBT_WINDOW)) != null) && 
            (deliveryDoubtWindow.length() > 0) )
         ((QueueConnectionFactory)o).setDeliveryDoubtWindow(new Integer(deliveryDoubtWindow));

      // delivery close timeout
      String deliveryCloseTimeout;
      if( ((deliveryCloseTimeout = (String)env.get(ConnectionFactoryDescr.DELIVERY_CLOSE_TIMEOUT)) != null) && 
            (deliveryCloseTimeout.length() > 0) )
         ((QueueConnectionFactory)o).setDeliveryCloseTimeout(new Long(deliveryCloseTimeout));
      
      // message compression factory
      String compressionFactory;
      if( ((compressionFactory = (String)env.get(ConnectionFactoryDescr.MESSAGE_COMPRESSION_FACTORY)) != null) && (compressionFactory.length() > 0) )
         ((QueueConnectionFactory)o).setCompressionFactory(compressionFactory);

      // message compression enabled
      Boolean enableCompression;
      if( (enableCompression = (Boolean)env.get(ConnectionFactoryDescr.ENABLE_MESSAGE_COMPRESSION)) != null)
         ((QueueConnectionFactory)o).setEnableCompressionBoolean(enableCompression);           
      
      // fault tolerant
      Boolean faultTolerant;
      if( (faultTolerant = (Boolean)env.get(ConnectionFactoryDescr.FAULT_TOLERANT)) != null)
         ((QueueConnectionFactory)o).setFaultTolerant(faultTolerant);      

      // fault tolerant reconnect timeout
      String ftReconnectTimeout;
      if( ((ftReconnectTimeout = (String)env.get(ConnectionFactoryDescr.FAULT_TOLERANT_RECONNECT_TIMEOUT)) != null) && 
            (ftReconnectTimeout.length() > 0) )
         ((QueueConnectionFactory)o).setFaultTolerantReconnectTimeout(new Integer(ftReconnectTimeout));

      // initial connect timeout
      String ftInitialTimeout;
      if( ((ftInitialTimeout = (String)env.get(ConnectionFactoryDescr.INITIAL_CONNECT_TIMEOUT)) != null) && 
            (ftInitialTimeout.length() > 0) )
         ((QueueConnectionFactory)o).setInitialConnectTimeout(new Integer(ftInitialTimeout));

      // client transaction buffer size
      String clientBufferSize;
      if( ((clientBufferSize = (String)env.get(ConnectionFactoryDescr.CLIENT_TRANSACTION_BUFFER_SIZE)) != null) && 
            (clientBufferSize.length() > 0) )
         ((QueueConnectionFactory)o).setClientTransactionBufferSize(new Long(clientBufferSize));

      // socket connect timeout
      String socketConnectTimeout;
      if( ((socketConnectTimeout = (String)env.get(ConnectionFactoryDescr.SOCKET_CONNECT_TIMEOUT)) != null) && (socketConnectTimeout.length() > 0) )
         ((QueueConnectionFactory)o).setSocketConnectTimeout(new Integer(socketConnectTimeout));

      // Stores the finished factory under name, overwriting a file or replacing a binding.
      if(m_isFile)
         writeFile(name, o);
      else
      {
         try
         {
            // provide for rebinding

            m_context.unbind(name);
            m_context.bind(name, o);
         }
         catch(NamingSecurityException nse)
         {
            throw nse;
         }
         catch(NamingException ne)
         {
            m_context.rebind(name, o);
         }
      }

      return (QueueConnectionFactory)o;
   }     

   /**
    * Checks only in directory mode, where the name becomes part of a file name; JNDI names pass
    * unchecked. For example, "a/b" is rejected because it contains '/'. The check stops at the
    * first illegal character found.
    */
   private void checkStoredObjectName(String name) throws Exception
   {
      if(m_isFile)
      {
         for(int index=0; index < illegalDestChars.length; index++)
         {
            if(name.indexOf(illegalDestChars[index]) != -1)
            {
               // The message is formatted with the offending name and the readable list of illegal
               // characters.
               String[] illegalArgs = {name, illegalCharsString};
               throw new Exception(prMessageFormat.format(prAccessor.getString("Illegal destination character"), illegalArgs));
            }
         }
      }
   }

   /**
    * Takes the lookup name without the suffix. In directory mode the result of File.delete is not
    * checked, so a missing file raises nothing. In JNDI mode the name is unbound from m_context.
    */
   public void deleteName(String name) throws Exception
   {
      if (m_isFile)
      {
         new File(m_path, name+"."+FILE_SUFFIX).delete();
      }

      if (m_isJNDI)
      {
         m_context.unbind(name);
      }      
   }

   /**
    * Serializes one object to name + ".sjo" under m_path, replacing any existing file. The object
    * must be Serializable, or writeObject throws NotSerializableException.
    */
   private void writeFile(String name, Object jmsMO ) throws Exception
   {
      FileOutputStream fos =
         new FileOutputStream( new File(m_path, name+"."+FILE_SUFFIX) );
      ObjectOutputStream oos = new ObjectOutputStream( fos );
      oos.writeObject( jmsMO );
      fos.close();
   }

   /**
    * Unlike writeFile, filename already includes the suffix, as returned by the directory listing.
    * Any read or deserialization error is rethrown to list().
    */
   private Object readFile(String filename) throws Exception
   {
      Object readObj = null;

      try
      {
         FileInputStream fis = new FileInputStream( new File(m_path, filename) );
         ObjectInputStream ois = new ObjectInputStream( fis );
         readObj = ois.readObject();
         fis.close();
      }
      catch(Exception e)
      {
         throw e;
      }

      return readObj;
   }
   
   /**
    * Accepts subdirectories and files ending in ".sjo". If the directory test throws, the stack
    * trace is printed and the name falls back to the suffix test alone.
    */
   private final class Filter implements FilenameFilter
   {
      public Filter(){}

      public boolean accept(File dir, String name)
      {
         boolean isValid = false;

         try
         {
            File file = new File(dir.getAbsolutePath()+"/"+name);
            isValid = file.isDirectory();
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }

         if(!isValid)
            isValid = name.endsWith("."+FILE_SUFFIX);

         return isValid;
      }  
   }
   
   /**
    * Exact, case-sensitive match. "ENABLED" and "DISABLED" select their modes, while null or any
    * other text, such as "enabled", gives the default mode.
    */
   protected int getAsyncDeliveryModeValue(String value)
   {
      if( value == null)
         return(Constants.ASYNC_DELIVERY_MODE_DEFAULT);
        
      if( value.equals("ENABLED") )
         return(Constants.ASYNC_DELIVERY_MODE_ENABLED);

      if(value.equals("DISABLED") )
         return (Constants.ASYNC_DELIVERY_MODE_DISABLED);

      return(Constants.ASYNC_DELIVERY_MODE_DEFAULT);
   }   

   /**
    * Exact, case-sensitive match on "ON" and "OFF". Null or any other text selects the broker's
    * setting.
    */
   protected int getFlowToDiskValue(String value)
   {
      if( value == null)
         return(Config.FLOW_TO_DISK_USE_BROKER_SETTING);
        
      if( value.equals("ON") )
         return(Config.FLOW_TO_DISK_ON);

      if(value.equals("OFF") )
         return (Config.FLOW_TO_DISK_OFF);

      return(Config.FLOW_TO_DISK_USE_BROKER_SETTING);
   }
   
   /**
    * Trims the input, then returns the broker-setting constant for null, blank or
    * "USE_BROKER_SETTING". Otherwise it parses an int: " 30 " gives 30 and "-5" gives -5, while
    * "abc" fails to parse and gives -100.
    */
   protected int getMonitorIntervalValue(String value)
   {
      if( value != null)
         value = value.trim();
      
      int retVal = Constants.MONITOR_INTERVAL_USE_BROKER_SETTING;
      
      // no value or setting of "USE_BROKER_SETTING" returns value to tell ConnectionFactory
      if( (value == null) || (value.length() == 0) || value.equals("USE_BROKER_SETTING") )
         return(retVal);
      
      // parse the int and return
      try
      {
         retVal = Integer.parseInt(value);
      }
      catch(NumberFormatException nfe)
      {
         // marks an unparsable interval
         retVal = -100;
      }
      
      return(retVal);
   }   
      
}
