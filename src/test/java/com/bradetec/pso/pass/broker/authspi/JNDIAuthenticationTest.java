package com.bradetec.pso.pass.broker.authspi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradetec.pso.pass.jndi.JNDICommon;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.broker.UnauthenticatedException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JNDIAuthenticationTest
{
    /**
     * The directory lives for the whole class, and tests add entries to it. New entry names must
     * not clash across tests.
     */
    private static InMemoryDirectoryServer s_server;
    private static JNDIAuthentication s_auth;

    @BeforeAll
    static void startDirectory() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setSchema(null); // the POSIX object classes (RFC 2307) are not in the default schema
        // Listens on loopback with port 0, so the provider URLs below are built from getListenPort
        // only after startListening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        s_server = new InMemoryDirectoryServer(config);
        s_server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        s_server.add("dn: ou=People,dc=example,dc=com", "objectClass: organizationalUnit", "ou: People");
        s_server.add("dn: ou=Groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: Groups");
        // one user with a salted SHA hash, one whose password is checked by binding as the user
        s_server.add("dn: uid=alice,ou=People,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A",
                     "userPassword: " + ssha("wonderland", new byte[] {1, 2, 3, 4}));
        // Membership is recorded as the member's full DN in uniqueMember. This gives the first
        // user the Operators group.
        s_server.add("dn: cn=Operators,ou=Groups,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: Operators",
                     "uniqueMember: uid=alice,ou=People,dc=example,dc=com");
        s_server.startListening();

        String base = "ldap://127.0.0.1:" + s_server.getListenPort() + "/";
        // X500 layout: users and groups sit in separate OUs and are searched with the admin
        // credentials. init() must follow setConfigInfo.
        HashMap config2 = new HashMap();
        config2.put(JNDICommon.PROVIDER_TYPE, "X500");
        config2.put(JNDICommon.USER_PROVIDER_URL, base + "ou=People,dc=example,dc=com");
        config2.put(JNDICommon.GROUP_PROVIDER_URL, base + "ou=Groups,dc=example,dc=com");
        config2.put(JNDICommon.SECURITY_PRINCIPAL, "cn=admin");
        config2.put(JNDICommon.SECURITY_CREDENTIALS, "secret");
        s_auth = new JNDIAuthentication();
        s_auth.setConfigInfo(config2);
        s_auth.init();
    }

    @AfterAll
    static void stopDirectory()
    {
        s_server.shutDown(true);
    }

    /**
     * Builds a {SSHA} value: SHA-1 over the password bytes and then the salt, followed by Base64
     * of the digest with the salt appended. A 20-byte digest plus a 4-byte salt gives 24 bytes,
     * which is 32 Base64 characters.
     */
    private static String ssha(String password, byte[] salt) throws Exception
    {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(password.getBytes("UTF-8"));
        sha.update(salt);
        byte[] digest = sha.digest();
        byte[] all = Arrays.copyOf(digest, digest.length + salt.length);
        System.arraycopy(salt, 0, all, digest.length, salt.length);
        return "{SSHA}" + Base64.getEncoder().encodeToString(all);
    }

    @Test
    void aDirectoryUserLogsInWithTheirPasswordAndGetsTheirGroups() throws Exception
    {
        IPasswordUser user = s_auth.authenticate("alice", "wonderland".getBytes(), null);
        assertEquals("alice", user.getName());
        String[] groups = user.getGroups();
        Arrays.sort(groups);
        // Besides its directory group, every user also gets All Users. Sorting fixes the order for
        // the comparison.
        assertArrayEquals(new String[] {"All Users", "Operators"}, groups);
    }

    @Test
    void aHashTaggedInLowerCaseInTheDirectoryStillMatches() throws Exception
    {
        // Only the tag's case differs from the other entries, so the scheme name must match
        // whatever its case.
        s_server.add("dn: uid=carol,ou=People,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: carol", "cn: Carol", "sn: C",
                     "userPassword: " + ssha("lowercase", new byte[] {5, 6, 7, 8}).replace("{SSHA}", "{ssha}"));
        assertEquals("carol", s_auth.authenticate("carol", "lowercase".getBytes(), null).getName());
    }

    @Test
    void aUserWhoseDnHoldsAnEscapedCommaGetsTheirGroups() throws Exception
    {
        // The DN escapes the comma in the cn, and the group stores the same escaped DN. Login is
        // by uid, not by the cn.
        s_server.add("dn: cn=Smith\\, Eve,ou=People,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: eve", "cn: Smith, Eve", "sn: E",
                     "userPassword: " + ssha("night", new byte[] {3}));
        s_server.add("dn: cn=Ops,ou=Groups,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: Ops",
                     "uniqueMember: cn=Smith\\, Eve,ou=People,dc=example,dc=com");
        // Not sorted: the directory group comes first, then All Users.
        assertArrayEquals(new String[] {"Ops", "All Users"}, s_auth.authenticate("eve", "night".getBytes(), null).getGroups());
    }

    @Test
    void aPosixUserGetsTheGroupsWhoseMemberUidIsTheirLoginName() throws Exception
    {
        // POSIX layout: users and groups share one OU, and groups list members by login name in
        // memberUid, not by DN. The provider type is set per instance, so a separate authenticator
        // is built.
        s_server.add("dn: ou=Posix,dc=example,dc=com", "objectClass: organizationalUnit", "ou: Posix");
        s_server.add("dn: uid=dave,ou=Posix,dc=example,dc=com", "objectClass: posixAccount", "objectClass: account", "uid: dave", "cn: Dave",
                     "uidNumber: 1001", "gidNumber: 100", "homeDirectory: /home/dave", "userPassword: " + ssha("posix", new byte[] {9}));
        s_server.add("dn: cn=devs,ou=Posix,dc=example,dc=com", "objectClass: posixGroup", "cn: devs", "gidNumber: 200", "memberUid: dave");
        String url = "ldap://127.0.0.1:" + s_server.getListenPort() + "/ou=Posix,dc=example,dc=com";
        HashMap config = new HashMap();
        config.put(JNDICommon.PROVIDER_TYPE, "POSIX");
        config.put(JNDICommon.USER_PROVIDER_URL, url);
        config.put(JNDICommon.GROUP_PROVIDER_URL, url);
        config.put(JNDICommon.SECURITY_PRINCIPAL, "cn=admin");
        config.put(JNDICommon.SECURITY_CREDENTIALS, "secret");
        JNDIAuthentication auth = new JNDIAuthentication();
        auth.setConfigInfo(config);
        auth.init();
        assertArrayEquals(new String[] {"devs", "All Users"}, auth.authenticate("dave", "posix".getBytes(), null).getGroups());
    }

    @Test
    void aWrongPasswordOrUnknownUserIsRefused()
    {
        // A wrong password and an unknown user must both raise UnauthenticatedException.
        assertThrows(UnauthenticatedException.class, () -> s_auth.authenticate("alice", "queen".getBytes(), null));
        assertThrows(UnauthenticatedException.class, () -> s_auth.authenticate("bob", "x".getBytes(), null));
    }
}
