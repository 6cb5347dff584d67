package progress.message.jimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.pso.pass.client.SampleClient;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.Subject;
import testutil.Mains;
import testutil.TestBroker;

/**
 * Security through the broker: users with their passwords, ACLs and QoPs of an authorization
 * policy, and an LDAP directory as the authentication domain (an in-memory directory server).
 */
class SecurityJobsTest
{
    /**
     * The broker's own user (password SonicMQ, its default BROKER_PASSWORD), the groups it needs
     * with the given users in PUBLIC too, and the QoPs of all topics and queues.
     */
    private static String domain(String... users)
    {
        StringBuilder members = new StringBuilder();
        for (String user : users) {
            members.append("GROUP_MEMBERS.").append(user).append(".MEMBER_NAME = ").append(user)
                .append("\nGROUP_MEMBERS.").append(user).append(".MEMBER_TYPE = USER\n");
        }
        return "[/Security/Domain1/_MFUsers/Broker1 MF_AUTHENTICATION_USER 100]\nUSER_NAME = Broker1\nPASSWORD = bytes:Gupp5ptkzw92zwu1LI+X3wizTHI=\n"
        + "[/Security/Domain1/_MFGroups/PUBLIC MF_AUTHENTICATION_GROUP 100]\nGROUP_NAME = PUBLIC\n" + members
        + "[/Security/Domain1/_MFGroups/Administrators MF_AUTHENTICATION_GROUP 100]\nGROUP_NAME = Administrators\n"
        + "[/Security/Domain1/_MFGroups/$ISYS-BROKERS MF_AUTHENTICATION_GROUP 100]\nGROUP_NAME = $ISYS-BROKERS\n"
        + "GROUP_MEMBERS.Broker1.MEMBER_NAME = Broker1\nGROUP_MEMBERS.Broker1.MEMBER_TYPE = USER\n"
        + "[/Security/Policy1/_MQPolicyDescriptor MQ_AUTHORIZATION_POLICY 100]\n"
        + "[/Security/Policy1/_MQQoPs/topics MQ_AUTHORIZATION_QOP 100]\nQOP = NONE\nRESOURCE_TYPE = topic\nRESOURCE_NAME = #\n"
        + "[/Security/Policy1/_MQQoPs/queues MQ_AUTHORIZATION_QOP 100]\nQOP = NONE\nRESOURCE_TYPE = queue\nRESOURCE_NAME = #\n";
    }

    private static String acl(String name, String type, String principal, String principalType, String resourceType,
                              String resource, String permission)
    {
        return "[/Security/Policy1/_MQACLs/" + name + " MQ_AUTHORIZATION_ACL 100]\nACL_TYPE = " + type
            + "\nPRINCIPAL_NAME = " + principal + "\nPRINCIPAL_TYPE = " + principalType + "\nRESOURCE_TYPE = " + resourceType
            + "\nRESOURCE_NAME = " + resource + "\nPERMISSION = " + permission + "\n";
    }

    /**
     * The sample configuration with security on, the domain and policy above (the users in PUBLIC,
     * which may send to and receive from SampleQ1) and the elements given, in a JVM of its own (the
     * broker's configuration stays in statics).
     */
    private static TestBroker start(Path dir, String elements, String... users) throws Exception
    {
        return TestBroker.start(dir, TestBroker.freePort(), true, c -> c.replace(
            "BROKER_SECURITY_PARAMETERS.ENABLE_SECURITY = bool:false\n",
            "BROKER_SECURITY_PARAMETERS.ENABLE_SECURITY = bool:true\n"
            + "CONFIG_ELEMENT_REFERENCES.AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF = ref:/Security/Domain1/_MFDomainDescriptor\n"
            + "CONFIG_ELEMENT_REFERENCES.AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF = ref:/Security/Policy1/_MQPolicyDescriptor\n")
            + "\n" + domain(users) + elements
            + acl("send", "SEND_ACL", "PUBLIC", "GROUP", "queue", "SampleQ1", "GRANT")
            + acl("receive", "RECEIVE_ACL", "PUBLIC", "GROUP", "queue", "SampleQ1", "GRANT"));
    }

    /** Sends to SampleQ1 and receives it back; returns the QoP the broker gave the client for the queue. */
    private static int sendAndReceive(TestBroker broker, String user, String password) throws Exception
    {
        QueueConnection c = new QueueConnectionFactory(broker.url, null, user, password).createQueueConnection();
        try {
            QueueSession s = c.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
            Queue q = s.createQueue("SampleQ1");
            s.createSender(q).send(s.createTextMessage("from " + user));
            c.start();
            assertEquals("from " + user, ((TextMessage) s.createReceiver(q).receive(10000)).getText());
            return SecurityLogic.getPubAttr(((Session) s).getZconnection().getInternalQop(new Subject("$Q.SampleQ1")));
        } finally {
            c.close();
        }
    }

    @Test
    void usersSendWithTheirPasswordWhereTheAclsAllowUnderTheQopOfTheQueue(@TempDir Path dir) throws Exception
    {
        try (TestBroker broker = start(dir,
                "[/Security/Domain1/_MFDomainDescriptor MF_AUTHENTICATION_DOMAIN 100]\n"
                + "[/Security/Domain1/_MFUsers/alice MF_AUTHENTICATION_USER 100]\nUSER_NAME = alice\nPASSWORD = bytes:V1BuYu7hE+IDMzpJaUCk00ryNGY=\n"
                + "[/Security/Domain1/_MFUsers/bob MF_AUTHENTICATION_USER 100]\nUSER_NAME = bob\nPASSWORD = bytes:nUD1Zl1b2+ltyzok9OT+mNaGpgI=\n"
                + "[/Security/Policy1/_MQQoPs/sample MQ_AUTHORIZATION_QOP 100]\nQOP = INTEGRITY\nRESOURCE_TYPE = queue\nRESOURCE_NAME = SampleQ1\n"
                + acl("bob", "SEND_ACL", "bob", "USER", "queue", "SampleQ1", "DENY"), "alice", "bob")) {
            assertEquals(SecurityLogic.QOP_INTEGRITY, sendAndReceive(broker, "alice", "alice1"));
            assertThrows(JMSSecurityException.class,
                () -> new QueueConnectionFactory(broker.url, null, "alice", "wrong").createQueueConnection());
            JMSSecurityException denied = assertThrows(JMSSecurityException.class, () -> sendAndReceive(broker, "bob", "bob1"));
            assertEquals("Not authorized to send to queue: SampleQ1", denied.getMessage());
        }
    }

    @Test
    void directoryUsersLogInThroughTheLdapSpi(@TempDir Path dir) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=People,dc=example,dc=com", "objectClass: organizationalUnit", "ou: People");
        directory.add("dn: ou=Groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: Groups");
        directory.add("dn: uid=carol,ou=People,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: carol", "cn: Carol", "sn: C",
                      "userPassword: carol1");
        directory.startListening();
        String ldap = "ldap://127.0.0.1:" + directory.getListenPort() + "/";
        try (TestBroker broker = start(dir,
                "[/Security/Domain1/_MFDomainDescriptor MF_AUTHENTICATION_DOMAIN 100]\nEXTERNAL = bool:true\n"
                + "AUTH_SPI = ref:/Security/SPIs/LDAP\n"
                + "AUTH_SPI_CONNECTION_PARAMETERS.PROVIDER_TYPE = X500\n"
                + "AUTH_SPI_CONNECTION_PARAMETERS.USER_PROVIDER_URL = " + ldap + "ou=People,dc=example,dc=com\n"
                + "AUTH_SPI_CONNECTION_PARAMETERS.GROUP_PROVIDER_URL = " + ldap + "ou=Groups,dc=example,dc=com\n"
                + "AUTH_SPI_CONNECTION_PARAMETERS.SECURITY_PRINCIPAL = cn=admin\n"
                + "AUTH_SPI_CONNECTION_PARAMETERS.SECURITY_CREDENTIALS = secret\n"
                + "[/Security/SPIs/LDAP MF_AUTHENTICATION_SPI 100]\nAUTH_SPI_NAME = LDAP\n"
                + "CLASS_NAME = com.bradetec.pso.pass.broker.authspi.JNDIAuthentication\n"
                + acl("publish", "PUBLISH_ACL", "PUBLIC", "GROUP", "topic", "Topic", "GRANT")
                + acl("subscribe", "SUBSCRIBE_ACL", "PUBLIC", "GROUP", "topic", "Topic", "GRANT"))) {
            sendAndReceive(broker, "carol", "carol1");
            assertThrows(JMSSecurityException.class,
                () -> new QueueConnectionFactory(broker.url, null, "carol", "wrong").createQueueConnection());
            Mains.Result sample = Mains.run(dir.toFile(), List.of(), SampleClient.class, "-b", broker.url, "-u", "carol", "-p", "carol1");
            assertTrue(sample.output.endsWith("Everything okay.\n") && !sample.output.contains("Exception"), sample.output);
        } finally {
            directory.shutDown(true);
        }
    }
}
