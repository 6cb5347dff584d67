package com.bradetec.mq.components;

import com.bradetec.mf.common.MFException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import progress.message.broker.Config;

/**
 * Carries out the QA-only invokeDebug operation of the broker component. The list holds debug
 * commands, each a String "NAME=VALUE" naming one of the broker's debug parameters (DEBUG,
 * DS_DEBUG, DEBUG_FT_CONNECTIONS, DEBUG_THREAD_NAME, DEBUG_NAME, DEBUG_DIAGNOSTICS,
 * DEBUG_CALLBACK, DEBUG_FILTERS, FLOW_DEBUG); the parameters are applied together, as when the
 * broker loads them from its configuration. A parameter left out of the list returns to its
 * default.
 */
final class DebugInvokeHelper
{
    private DebugInvokeHelper()
    {
    }

    static void invokeDebug(ArrayList invokeSpec) throws MFException
    {
        if (invokeSpec == null)
            throw new IllegalArgumentException("null argument not supported");

        Properties props = new Properties();
        for (Iterator it = invokeSpec.iterator(); it.hasNext();)
        {
            Object command = it.next();
            // Every command is checked before any parameter is applied, so a single bad entry
            // changes nothing. For example, "=1" and null are rejected, while "DEBUG=" sets an
            // empty value.
            String s = (command == null) ? null : command.toString().trim();
            int eq = (s == null) ? -1 : s.indexOf('=');
            if (eq <= 0)
                throw new MFException("Invalid debug command \"" + command + "\": expected NAME=VALUE");
            // If a name repeats, its last value wins.
            props.setProperty(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
        }

        Config.loadDebugParameters(props);

        BrokerComponent.getComponentContext().logMessage("Debug parameters set: " + props, Config.INFO);
    }
}
