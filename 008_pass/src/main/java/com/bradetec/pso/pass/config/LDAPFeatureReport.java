/*
 * Connects to an LDAP server and prints which extensions, controls and SASL mechanisms it reports.
 * main reads the host URL, the verbose flag and an optional proxy user and password from the
 * arguments, builds a Connection from them, and requests the three feature attributes for the
 * empty name. Extension and control values that match a listed identifier are printed with a
 * readable name; any other value is printed only in verbose mode, while SASL mechanisms are always
 * printed. A NamingException ends the report with a stack trace.
 */
package com.bradetec.pso.pass.config;

import com.bradetec.pso.pass.jndi.Connection;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Run java LDAPFeatureReport to get a list of the extensions and controls
 * supported by the directory server, as well as the list of SASL mechanisms.
 * Known extensions and controls are printed by name; all others are only
 * printed in verbose mode.
 */
public final class LDAPFeatureReport {
   private static final String SUPPORTED_EXTENSION_ATTR = "supportedExtension";

   private static final String SUPPORTED_CONTROL_ATTR = "supportedControl";

   private static final String SUPPORTED_SASL_MECHANISMS_ATTR = "supportedSASLMechanisms";

   private LDAPFeatureReport() {
      // c'tor is intentionally private
   }

   public static void main(String[] _args) {
      // defaults
      boolean verbose = false;
      // Used when no --host or -h is given; note that -h means host here, not help.
      String url   = "ldap://localhost:389/";  //$NON-NLS-1$
      String proxyUser = null;
      String proxyPassword = null;

      // parse args
      for (int arg = 0; arg < _args.length; arg++) {
         // A value option given as the last argument leaves its default unchanged: ++arg reaches
         // the array length, nothing is assigned, and the loop ends. Unknown arguments are
         // ignored.
         if (_args[arg].equals("--host") || _args[arg].equals("-h")) { //$NON-NLS-1$//$NON-NLS-2$
            if (++arg < _args.length) {
               url = _args[arg];
            }
         } else if (_args[arg].equals("--verbose") || _args[arg].equals("-v")) { //$NON-NLS-1$//$NON-NLS-2$
            verbose = true;
         } else if (_args[arg].equals("--username") || _args[arg].equals("-u")) { //$NON-NLS-1$//$NON-NLS-2$
            if (++arg < _args.length) {
               proxyUser = _args[arg];
            }
         } else if (_args[arg].equals("--password") || _args[arg].equals("-p")) { //$NON-NLS-1$//$NON-NLS-2$
            if (++arg < _args.length) {
               proxyPassword = _args[arg];
            }
         }
      }

      Connection connection;
      try {
         // Only proxy user, password and URL are given; the five remaining constructor arguments
         // are null.
         connection = new Connection(proxyUser, proxyPassword, url, null, null, null, null, null);
         Attributes attributes = connection.getAttributes("", new String[] {SUPPORTED_EXTENSION_ATTR, SUPPORTED_CONTROL_ATTR, SUPPORTED_SASL_MECHANISMS_ATTR});  //$NON-NLS-1$

         // get returns null when the server did not send this attribute, and then the section
         // prints nothing.
         Attribute attributeToInspect = attributes.get(SUPPORTED_EXTENSION_ATTR);
         if (null != attributeToInspect) {
            NamingEnumeration ne = attributeToInspect.getAll();
            while (ne.hasMore()) {
               Object obj = ne.next();
               // Uses String.equals on the value, so a value that is not a String just falls to
               // the verbose branch; StartTLS is printed even without verbose.
               if ("1.3.6.1.4.1.1466.20037".equals(obj)) { //$NON-NLS-1$
                  System.out.println(SUPPORTED_EXTENSION_ATTR + ": StartTLS"); //$NON-NLS-1$
               } else {
                  if (verbose) {
                     System.out.println(SUPPORTED_EXTENSION_ATTR + ": " + obj);  //$NON-NLS-1$
                  }
               }
            }
         }

         attributeToInspect = attributes.get(SUPPORTED_CONTROL_ATTR);
         if (null != attributeToInspect) {
            NamingEnumeration ne = attributeToInspect.getAll();
            while (ne.hasMore()) {
               Object obj = ne.next();
               // The eight known control identifiers are printed by name whatever the verbose
               // flag, and carry the supportedExtension label; only unmatched controls use the
               // supportedControl label, and only in verbose mode.
               if ("1.2.840.113556.1.4.1339".equals(obj)) { //$NON-NLS-1$
                  System.out.println(SUPPORTED_EXTENSION_ATTR + ": LdapServerDomainScopeControl");  //$NON-NLS-1$
               } else if ("1.2.840.113556.1.4.1340".equals(obj)) { //$NON-NLS-1$
                  System.out.println(SUPPORTED_EXTENSION_ATTR + ": LdapServerSearchOptions"); //$NON-NLS-1$
               } else if ("1.2.840.113556.1.4.528".equals(obj)) { //$NON-NLS-1$
                  System.out.println(SUPPORTED_EXTENSION_ATTR + ": LdapServerNotification (not used)"); //$NON-NLS-1$
               } else if ("1.2.840.113556.1.4.319".equals(obj)) { //$NON-NLS-1$
                  System.out.println(SUPPORTED_EXTENSION_ATTR + ": PagedResultsControl"); //$NON-NLS-1$
               } else if ("2.16.840.1.113730.3.4.2".equals(obj)) { //$NON-NLS-1$
                  System.out.println(SUPPORTED_EXTENSION_ATTR + ": ManageDsaIt (manage referals)"); //$NON-NLS-1$
               } else if ("2.16.840.1.113730.3.4.9".equals(obj)) { //$NON-NLS-1$
                  System.out.println(SUPPORTED_EXTENSION_ATTR + ": VirtualListView (not used)");  //$NON-NLS-1$
               } else if ("1.2.840.113556.1.4.473".equals(obj)) { //$NON-NLS-1$
                  System.out.println(SUPPORTED_EXTENSION_ATTR + ": ServerSideSort (not used)"); //$NON-NLS-1$
               } else if ("2.16.840.1.113730.3.4.3".equals(obj)) { //$NON-NLS-1$
                  System.out.println(SUPPORTED_EXTENSION_ATTR + ": PersistentSearchRequest (not used)"); //$NON-NLS-1$
               } else {
                  if (verbose) {
                     System.out.println(SUPPORTED_CONTROL_ATTR + ": " + obj);  //$NON-NLS-1$
                  }
               }
            }
         }

         // No filtering and no verbose check here: every mechanism the server lists is printed.
         attributeToInspect = attributes.get(SUPPORTED_SASL_MECHANISMS_ATTR);
         if (null != attributeToInspect) {
            NamingEnumeration ne = attributeToInspect.getAll();
            while (ne.hasMore()) {
               Object obj = ne.next();
               System.out.println(SUPPORTED_SASL_MECHANISMS_ATTR + ": " + obj); //$NON-NLS-1$
            }
         }
      } catch (NamingException e) {
         // Connection or lookup failures are only printed; main then returns normally, so the
         // process exit status does not reflect the error.
         e.printStackTrace();
      }
   }
}
