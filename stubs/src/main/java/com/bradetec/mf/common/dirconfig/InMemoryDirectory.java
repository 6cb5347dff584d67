// Stand-in for the management framework's directory service: the domain's configuration store, kept in memory (outside code we do not have).
package com.bradetec.mf.common.dirconfig;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.IValidationDSContext;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.IValidator;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.query.Query;

/**
 * The configuration store of one domain: elements by full name ("/mq/brokers/Broker1"),
 * directories, and the files of the directory's file system. Every read hands out a copy;
 * updates come back as deltas (see {@link IDirElement#doneUpdate()}), are checked against the
 * stored version, run the registered triggers and are told to the listeners (the containers).
 */
public final class InMemoryDirectory
{
    private static final InMemoryDirectory s_directory = new InMemoryDirectory("Domain1");

    private final String m_domainName;
    private final TreeMap<String, Element> m_elements = new TreeMap<String, Element>();
    private final TreeSet<String> m_directories = new TreeSet<String>();
    private final TreeMap<String, byte[]> m_files = new TreeMap<String, byte[]>();
    private final List<IValidator> m_triggers = new CopyOnWriteArrayList<IValidator>();
    private final List<IDirectoryListener> m_listeners = new CopyOnWriteArrayList<IDirectoryListener>();
    private final TriggerContext m_triggerContext = new TriggerContext();

    private InMemoryDirectory(String domainName)
    {
        m_domainName = domainName;
        m_directories.add("/");
    }

    /** The directory of this process's domain. */
    public static InMemoryDirectory getDirectory()
    {
        return s_directory;
    }

    public String getDomainName()
    {
        return m_domainName;
    }

    public void addListener(IDirectoryListener listener)
    {
        m_listeners.add(listener);
    }

    public void removeListener(IDirectoryListener listener)
    {
        m_listeners.remove(listener);
    }

    /**
     * Registers a trigger class; it is built with an ITriggerDSContext if it has such a
     * constructor, else with none.
     */
    public void addTrigger(String className) throws Exception
    {
        // Triggers resolve "sonicrn://" URLs (new URL(..).getContent()) against this directory.
        com.bradetec.mf.common.url.sonicrn.Handler.install();
        Class<?> c = Class.forName(className);
        IValidator v;
        try
        {
            Constructor<?> ctor = c.getConstructor(ITriggerDSContext.class);
            v = (IValidator)ctor.newInstance(m_triggerContext);
        }
        catch (NoSuchMethodException e)
        {
            v = (IValidator)c.getConstructor().newInstance();
        }
        m_triggers.add(v);
    }

    public ITriggerDSContext getTriggerContext()
    {
        return m_triggerContext;
    }

    // ------------------------------------------------------------------ names

    static String normalize(String name)
    {
        String n = name.trim();
        if (!n.startsWith("/"))
        {
            n = "/" + n;
        }
        while (n.length() > 1 && n.endsWith("/"))
        {
            n = n.substring(0, n.length() - 1);
        }
        return n;
    }

    static String parentOf(String name)
    {
        int i = name.lastIndexOf('/');
        return i <= 0 ? "/" : name.substring(0, i);
    }

    // ------------------------------------------------------------------ reading

    /** A copy of the element; writable if forUpdate. Null if there is none. */
    public synchronized Element getElement(String name, boolean forUpdate)
    {
        Element e = m_elements.get(normalize(name));
        if (e == null)
        {
            return null;
        }
        Element c = e.copy();
        c.setReadOnly(!forUpdate);
        return c;
    }

    public synchronized Element[] getElements(Query query, boolean forUpdate)
    {
        ArrayList<Element> result = new ArrayList<Element>();
        for (Element e : m_elements.values())
        {
            if (query == null || query.matches(e))
            {
                Element c = e.copy();
                c.setReadOnly(!forUpdate);
                result.add(c);
            }
        }
        return result.toArray(new Element[result.size()]);
    }

    /** Copies of the elements directly in the directory. */
    public synchronized Element[] getElements(String directory, boolean forUpdate)
    {
        String dir = normalize(directory);
        ArrayList<Element> result = new ArrayList<Element>();
        for (Map.Entry<String, Element> en : m_elements.entrySet())
        {
            if (parentOf(en.getKey()).equals(dir))
            {
                Element c = en.getValue().copy();
                c.setReadOnly(!forUpdate);
                result.add(c);
            }
        }
        return result.toArray(new Element[result.size()]);
    }

    public synchronized IElementIdentity[] listElements(String directory) throws DirectoryServiceException
    {
        String dir = normalize(directory);
        if (!directoryExists(dir))
        {
            throw new DirectoryDoesNotExistException("Directory " + dir + " does not exist");
        }
        ArrayList<IElementIdentity> result = new ArrayList<IElementIdentity>();
        for (Map.Entry<String, Element> en : m_elements.entrySet())
        {
            if (parentOf(en.getKey()).equals(dir))
            {
                result.add(en.getValue().getIdentity());
            }
        }
        return result.toArray(new IElementIdentity[result.size()]);
    }

    public synchronized IDirIdentity[] listDirectories(String directory) throws DirectoryServiceException
    {
        String dir = normalize(directory);
        if (!directoryExists(dir))
        {
            throw new DirectoryDoesNotExistException("Directory " + dir + " does not exist");
        }
        TreeSet<String> subs = new TreeSet<String>();
        for (String d : allDirectories())
        {
            if (!d.equals("/") && parentOf(d).equals(dir))
            {
                subs.add(d);
            }
        }
        ArrayList<IDirIdentity> result = new ArrayList<IDirIdentity>();
        for (String d : subs)
        {
            result.add(new DirIdentity(d));
        }
        return result.toArray(new IDirIdentity[result.size()]);
    }

    private TreeSet<String> allDirectories()
    {
        TreeSet<String> dirs = new TreeSet<String>(m_directories);
        for (String name : m_elements.keySet())
        {
            for (String p = parentOf(name); !p.equals("/"); p = parentOf(p))
            {
                dirs.add(p);
            }
        }
        return dirs;
    }

    public synchronized boolean directoryExists(String directory)
    {
        return allDirectories().contains(normalize(directory));
    }

    public synchronized boolean elementExists(String name)
    {
        return m_elements.containsKey(normalize(name));
    }

    // ------------------------------------------------------------------ writing

    public synchronized void createDirectory(String directory)
    {
        for (String d = normalize(directory); !d.equals("/"); d = parentOf(d))
        {
            m_directories.add(d);
        }
    }

    public void deleteDirectory(String directory) throws DirectoryServiceException
    {
        String dir = normalize(directory);
        synchronized (this)
        {
            if (!directoryExists(dir))
            {
                throw new DirectoryDoesNotExistException("Directory " + dir + " does not exist");
            }
            if (listElements(dir).length > 0 || listDirectories(dir).length > 0)
            {
                throw new DirectoryServiceException("Directory " + dir + " is not empty");
            }
            m_directories.remove(dir);
        }
    }

    /**
     * Stores a new element (an IDirElement, or the delta of a new element) or applies the delta of
     * an existing one.
     */
    public void setElement(IBasicElement element, boolean fireTriggers) throws DirectoryServiceException
    {
        if (element instanceof Element)
        {
            Element e = (Element)element;
            DeltaElement d = (DeltaElement)e.doneUpdate();
            store(d, fireTriggers);
        }
        else if (element instanceof DeltaElement)
        {
            store((DeltaElement)element, fireTriggers);
        }
        else
        {
            throw new DirectoryServiceException("Not an element of this directory: " + element);
        }
    }

    private void store(DeltaElement delta, boolean fireTriggers) throws DirectoryServiceException
    {
        String name = normalize(delta.getIdentity().getName());
        Element before;
        Element after;
        short changeType;
        synchronized (this)
        {
            before = m_elements.get(name);
            if (before == null)
            {
                Element given = delta.getNewElement();
                IElementIdentity id = delta.getIdentity();
                after = given.copyAs(new ElementIdentity(name, id.getType(), id.getReleaseVersion(), 1));
                changeType = 0;
            }
            else
            {
                if (delta.getIdentity().getVersion() != before.getIdentity().getVersion())
                {
                    throw new VersionOutofSyncException("Element " + name + " was changed since it was read (version "
                        + delta.getIdentity().getVersion() + ", stored " + before.getIdentity().getVersion() + ")");
                }
                IElementIdentity id = before.getIdentity();
                after = before.copyAs(new ElementIdentity(name, id.getType(), id.getReleaseVersion(), id.getVersion() + 1));
                after.getAttributeSet().apply(delta.getDeltaAttributes());
                changeType = 1;
            }
            after.setReadOnly(true);
            validate(changeType, before, after, fireTriggers);
            m_elements.put(name, after);
        }
        DeltaElement storedDelta = changeType == 1
            ? new DeltaElement(after.getIdentity(), (com.bradetec.mf.common.config.impl.DeltaAttributeSet)delta.getDeltaAttributes(), after)
            : null;
        if (fireTriggers)
        {
            fireTriggers(changeType, before, after, storedDelta);
        }
        for (IDirectoryListener l : m_listeners)
        {
            l.elementChanged(changeType, before, after, storedDelta);
        }
    }

    public void deleteElement(String elementName, boolean fireTriggers) throws DirectoryServiceException
    {
        String name = normalize(elementName);
        Element before;
        synchronized (this)
        {
            before = m_elements.get(name);
            if (before == null)
            {
                throw new DirectoryDoesNotExistException("Element " + name + " does not exist");
            }
            validate((short)2, before, null, fireTriggers);
            m_elements.remove(name);
        }
        if (fireTriggers)
        {
            fireTriggers((short)2, before, null, null);
        }
        for (IDirectoryListener l : m_listeners)
        {
            l.elementChanged((short)2, before, null, null);
        }
    }

    // ------------------------------------------------------------------ files

    public synchronized byte[] getFile(String path)
    {
        byte[] b = m_files.get(normalize(path));
        return b == null ? null : b.clone();
    }

    /** The full paths of the files directly in the directory, in order. */
    public synchronized String[] listFiles(String directory)
    {
        String dir = normalize(directory);
        ArrayList<String> result = new ArrayList<String>();
        for (String p : m_files.keySet())
        {
            if (parentOf(p).equals(dir))
            {
                result.add(p);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public synchronized boolean fileExists(String path)
    {
        return m_files.containsKey(normalize(path));
    }

    public void putFile(String path, byte[] content)
    {
        String p = normalize(path);
        synchronized (this)
        {
            m_files.put(p, content.clone());
            createDirectory(parentOf(p));
        }
        for (IDirectoryListener l : m_listeners)
        {
            l.fileChanged(p);
        }
    }

    public void deleteFile(String path)
    {
        String p = normalize(path);
        synchronized (this)
        {
            m_files.remove(p);
        }
        for (IDirectoryListener l : m_listeners)
        {
            l.fileChanged(p);
        }
    }

    // ------------------------------------------------------------------ triggers

    private static boolean validates(IValidator v, String type)
    {
        String[] types = v.getElementTypesValidated();
        return types != null && Arrays.asList(types).contains(type);
    }

    private void validate(short changeType, Element before, Element after, boolean fireTriggers) throws DirectoryServiceException
    {
        if (!fireTriggers)
        {
            return;
        }
        String type = (after != null ? after : before).getIdentity().getType();
        IValidationElementChange[] changes = { new ValidationChange(changeType, before, after) };
        for (IValidator v : m_triggers)
        {
            if (validates(v, type))
            {
                try
                {
                    v.validate(m_triggerContext, changes);
                }
                catch (DirectoryServiceException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new DirectoryServiceException(e.getMessage(), e);
                }
            }
        }
    }

    private void fireTriggers(short changeType, Element before, Element after, DeltaElement delta) throws DirectoryServiceException
    {
        String type = (after != null ? after : before).getIdentity().getType();
        for (IValidator v : m_triggers)
        {
            if (!validates(v, type))
            {
                continue;
            }
            if (changeType == 0)
            {
                v.onCreate(m_triggerContext, new IDirElement[] { after.copy() });
            }
            else if (changeType == 1)
            {
                v.onUpdate(m_triggerContext, new IDirElement[] { before.copy() }, new IDeltaElement[] { delta });
            }
            else
            {
                v.onDelete(m_triggerContext, new IDirElement[] { before.copy() });
            }
        }
    }

    private static final class ValidationChange implements IValidationElementChange
    {
        private final short m_type;
        private final Element m_before;
        private final Element m_after;

        ValidationChange(short type, Element before, Element after)
        {
            m_type = type;
            m_before = before;
            m_after = after;
        }

        public short getChangeType()
        {
            return m_type;
        }

        public IBasicElement getBeforeImage()
        {
            return m_before == null ? null : m_before.copy();
        }

        public IBasicElement getAfterImage()
        {
            return m_after == null ? null : m_after.copy();
        }

        public boolean skipValidation()
        {
            return false;
        }
    }

    /** The directory as triggers (and validators) see it. */
    private final class TriggerContext implements ITriggerDSContext, IValidationDSContext
    {
        public IDirElement getElement(String name)
        {
            return InMemoryDirectory.this.getElement(name, true);
        }

        public IDirElement[] getElements(Query query, boolean forUpdate)
        {
            return InMemoryDirectory.this.getElements(query, forUpdate);
        }

        public IElementIdentity[] listElements(String directory) throws DirectoryServiceException
        {
            return InMemoryDirectory.this.listElements(directory);
        }

        public IDirIdentity[] listDirectories(String directory) throws DirectoryServiceException
        {
            return InMemoryDirectory.this.listDirectories(directory);
        }

        public boolean directoryExists(String directory)
        {
            return InMemoryDirectory.this.directoryExists(directory);
        }

        public void setElement(IDeltaElement delta) throws DirectoryServiceException
        {
            InMemoryDirectory.this.setElement(delta, true);
        }

        public void setElement(IDeltaElement delta, boolean fireTriggers) throws DirectoryServiceException
        {
            InMemoryDirectory.this.setElement(delta, fireTriggers);
        }

        public void deleteElement(String name) throws DirectoryServiceException
        {
            InMemoryDirectory.this.deleteElement(name, true);
        }

        public void deleteDirectory(String directory) throws DirectoryServiceException
        {
            InMemoryDirectory.this.deleteDirectory(directory);
        }

        public void logMessage(String message, Throwable exception, int severityLevel)
        {
            System.out.println("[directory] " + message);
            if (exception != null)
            {
                exception.printStackTrace(System.out);
            }
        }
    }

    /** Identity of a directory. */
    private static final class DirIdentity implements IDirIdentity
    {
        private final String m_name;

        DirIdentity(String name)
        {
            m_name = name;
        }

        public String getName()
        {
            return m_name;
        }

        public String[] getNameComponents()
        {
            return m_name.substring(1).split("/");
        }

        public String toString()
        {
            return m_name;
        }
    }
}
