package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.Config;

/**
 * Applies changes of one inbound HTTP direct URL entry of an acceptor. A new URL re-keys the
 * entry in place, the undelivered destination is set on the entry; any other change (destination,
 * delivery defaults, authentication) replaces the entry by one built from the old entry's values
 * and the changed ones. Deleting the URL element removes the entry from the acceptor.
 */
public class DirectURLConfigChangeHandler implements IAttributeChangeHandler
{
    /**
     * The current entry; replaced when a change needs a new one.
     */
    protected HTTPDirectInboundEntry m_entry = null;
    /**
     * The protocol entry name the URL entry is registered under with the acceptor.
     */
    protected String m_name = null;
    protected HTTPAcceptor m_acceptor = null;

    /**
     * The context is taken once, when the handler is built.
     */
    protected IComponentContext m_context = BrokerComponent.getComponentContext();

    public DirectURLConfigChangeHandler(HTTPDirectInboundEntry entry, String name, HTTPAcceptor acceptor)
    {
        m_entry = entry;
        m_name = name;
        m_acceptor = acceptor;
    }

    @Override
    public void itemDeleted()
    {
        m_acceptor.removeURLEntry(m_entry, m_name);
        m_context.logMessage("HttpDirect url entry \"" + m_entry.getURL() + "\" is removed", Config.INFO);
    }

    @Override
    public void itemModified(Object newValue)
    {
        // A modification without a delta changes nothing.
        if (newValue == null)
        {
            return;
        }
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

        // attribute name -> new value; a deleted attribute maps to null
        HashMap changes = new HashMap();
        // Attribute names are matched case-sensitively in this class.
        collectChanges(delta, changes);

        // Changes that can be applied to the entry as it is are taken out of the map; what is
        // left needs a new entry.
        for (Iterator it = changes.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            // URL and undelivered destination changes are consumed here even when their value is
            // null, so they never cause a replacement.
            if (applyInPlace((String)e.getKey(), e.getValue()))
            {
                it.remove();
            }
        }
        if (!changes.isEmpty())
        {
            replaceEntry(changes);
        }
    }

    /**
     * Applies a change that needs no new entry; returns false for any other attribute.
     */
    protected boolean applyInPlace(String attribute, Object value)
    {
        if (attribute.equals("URL"))
        {
            String newURL = (String)value;
            // A deleted or unchanged URL leaves the registration as it is.
            if (newURL != null && !newURL.equals(m_entry.getURL()))
            {
                String oldURL = m_entry.getURL();
                m_acceptor.updateURLEntry(m_entry, m_name, newURL);
                m_context.logMessage("HttpDirect url entry \"" + oldURL + "\" is changed to \"" + newURL + "\"", Config.INFO);
            }
            return true;
        }
        if (attribute.equals("UNDELIVERED_DESTINATION_TYPE"))
        {
            // A deleted type falls back to QUEUE and keeps the current name. Likewise, a deleted
            // name below falls back to SonicMQ.deadMessage and keeps the current type.
            m_entry.configureUndelivered(value == null ? "QUEUE" : (String)value,
                                         m_entry.getUndeliveredDestinationName());
            return true;
        }
        if (attribute.equals("UNDELIVERED_DESTINATION_NAME"))
        {
            m_entry.configureUndelivered(m_entry.getUndeliveredDestinationType(),
                                         value == null ? "SonicMQ.deadMessage" : (String)value);
            return true;
        }
        return false;
    }

    /**
     * Copies to the new entry what it does not take in its constructor; the base entry has only
     * its WSDL retrieval flag.
     */
    protected void copyTo(HTTPDirectInboundEntry entry)
    {
        entry.setIsWSDLRetrieval(m_entry.isWSDLRetrieval());
    }

    /**
     * Builds a new entry from the current one with the changes applied and puts it in place of
     * the current one.
     */
    private void replaceEntry(HashMap changes)
    {
        HTTPDirectInboundEntry old = m_entry;

        // These start from the old entry's flags; only a change of AUTHENTICATION alters them.
        Boolean basicAuthentication = Boolean.valueOf(old.getBasicAuthentication());
        Boolean certificateAuthentication = Boolean.valueOf(old.getCertificateAuthentication());
        Boolean userPreconfigured = Boolean.valueOf(old.getUserPreconfigured());
        if (changes.containsKey("AUTHENTICATION"))
        {
            HashMap auth = new HashMap();
            Object value = changes.get("AUTHENTICATION");
            // A nested delta changes only the flags it lists, a full attribute set overrides the
            // flags it contains, and any other value resets all three flags.
            if (value instanceof IDeltaAttributeSet)
            {
                collectChanges((IDeltaAttributeSet)value, auth);
            }
            else if (value instanceof IAttributeSet)
            {
                auth.putAll(((IAttributeSet)value).getAttributes());
            }
            else
            {
                // the authentication settings were removed: no authentication, user as configured
                auth.put("HTTP_BASIC", Boolean.FALSE);
                auth.put("SSL_CERTIFICATE", Boolean.FALSE);
                auth.put("CONFIG_USER", Boolean.TRUE);
            }
            if (auth.containsKey("HTTP_BASIC"))
                basicAuthentication = (Boolean)auth.get("HTTP_BASIC");
            if (auth.containsKey("SSL_CERTIFICATE"))
                certificateAuthentication = (Boolean)auth.get("SSL_CERTIFICATE");
            if (auth.containsKey("CONFIG_USER"))
                userPreconfigured = auth.get("CONFIG_USER") == null ? Boolean.TRUE : (Boolean)auth.get("CONFIG_USER");
        }

        // The in-place changes ran before this, so the old entry already carries the new URL. The
        // request mode, duplicate detection and header authentication are always carried over from
        // the old entry.
        HTTPDirectInboundEntry entry = new HTTPDirectInboundEntry(
            old.getURL(),
            (String)valueOf(changes, "DELIVERY_MODE", old.getDeliveryMode()),
            (String)valueOf(changes, "DESTINATION_TYPE", old.getDestinationType()),
            (String)valueOf(changes, "DESTINATION_NAME", old.getDestinationName()),
            (Integer)valueOf(changes, "PRIORITY", Integer.valueOf(old.getPriority())),
            (Long)valueOf(changes, "TIME_TO_LIVE", Long.valueOf(old.getTTL())),
            (String)valueOf(changes, "USER", old.getUsername()),
            (String)valueOf(changes, "PASSWORD", old.getPassword()),
            old.getRequestMode(),
            (Long)valueOf(changes, "TIMEOUT", Long.valueOf(old.getTimeout())),
            (Boolean)valueOf(changes, "PRESERVE_UNDELIVERED", Boolean.valueOf(old.getPreserveUndelivered())),
            (Boolean)valueOf(changes, "NOTIFY_UNDELIVERED", Boolean.valueOf(old.getNotifyUndelivered())),
            Boolean.valueOf(old.getDuplicateDetect()),
            Boolean.valueOf(old.getHeaderAuthentication()),
            basicAuthentication,
            certificateAuthentication,
            userPreconfigured);

        // The undelivered destination is kept, with the defaults used at load time when the
        // preserve flag has just been turned on.
        if (entry.getPreserveUndelivered())
        {
            // Read from the old entry, so an undelivered destination set in place by the same
            // delta carries over.
            String type = old.getUndeliveredDestinationType();
            String name = old.getUndeliveredDestinationName();
            entry.configureUndelivered(type == null ? "QUEUE" : type,
                                       name == null ? "SonicMQ.deadMessage" : name);
        }
        copyTo(entry);

        // The old entry is removed before the new one is added, both under m_name. m_entry moves
        // to the new entry only after both steps, so a later itemDeleted removes the new entry.
        m_acceptor.removeURLEntry(old, m_name);
        m_acceptor.addURLEntry(entry, m_name);
        m_entry = entry;

        m_context.logMessage("HttpDirect url entry \"" + entry.getURL() + "\" is updated", Config.INFO);
    }

    private static Object valueOf(HashMap changes, String attribute, Object current)
    {
        // containsKey tells a deleted attribute, which maps to null, apart from an unchanged one,
        // which keeps the current value.
        return changes.containsKey(attribute) ? changes.get(attribute) : current;
    }

    /**
     * Puts the new and modified attributes of the delta with their new values, and the deleted
     * ones with null, into the map.
     */
    static void collectChanges(IDeltaAttributeSet delta, HashMap changes)
    {
        // Also used on the nested AUTHENTICATION delta. Deletions are put last, so a name listed
        // both as modified and as deleted ends as null. Attributes reported as not modified are
        // left out of the map.
        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        for (int i = 0; i < newAttributes.length; i++)
        {
            try
            {
                changes.put(newAttributes[i], delta.getNewValue(newAttributes[i]));
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }
        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            try
            {
                changes.put(modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
            }
            catch (NotModifiedAttException e)
            {
                // ignored
            }
        }
        for (int i = 0; i < deletedAttributes.length; i++)
        {
            changes.put(deletedAttributes[i], null);
        }
    }
}
