/*
 * Validates and persists one authorization ACL that belongs to a policy. The type setters reject
 * unknown ACL types. saveBean then checks the ACL type against the resource type and checks
 * resource-name syntax, requires user principals for node ACLs, rejects duplicates in the same
 * folder, and finally refuses beans flagged immutable. The flag comes from setImmutability, which
 * looks at resource name, resource type and principal, and it also blocks deleteBean. setParent
 * must be called before saveBean, because saveBean asks the parent policy whether it is still new.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAuthorizationAclBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAuthorizationAclBean;
import com.bradetec.mx.config.util.ConfigHelper;

import java.text.MessageFormat;

public class AuthorizationAclBean extends AbstractAuthorizationAclBean implements IAuthorizationAclBean {
    /**
     * MessageFormat pattern: the doubled quotes print as single quotes, and {0} to {2} take the
     * ACL type, the resource type and the one resource type that the pair was checked against.
     */
    private final static String MSG_CLASH = "ACL with ACL Type ''{0}'' cannot have Resource Type ''{1}''. Valid Resource Type values are: {2}";
    
    private static final String ACL_TYPE_PUBLISH = "PUBLISH_ACL";
    private static final String ACL_TYPE_SUBSCRIBE = "SUBSCRIBE_ACL";
    private static final String ACL_TYPE_NODE = "ROUTING_USER_ACL";
    private static final String ACL_TYPE_SEND = "SEND_ACL";
    private static final String ACL_TYPE_RECEIVE = "RECEIVE_ACL";
    public static final String GUARANTEED_ACL = "GUARANTEED_ACL";

    /**
     * Types listed in the setter's error text; GUARANTEED_ACL is not here, so the message never
     * offers it.
     */
    private static final String[] ACL_TYPE = {
        ACL_TYPE_PUBLISH,
        ACL_TYPE_SUBSCRIBE,
        ACL_TYPE_NODE,
        ACL_TYPE_SEND,
        ACL_TYPE_RECEIVE
    };
     
    /**
     * Owning policy; it stays null until setParent, and saveBean dereferences it on its first
     * check.
     */
    private AuthorizationPolicyBean m_parentBean = null;
    /**
     * Only the two setImmutability overloads set this flag, and both saveBean and deleteBean test
     * it.
     */
    private boolean isImmutable; // is immutable entire ACL bean.
    /**
     * Default text; isSystemDollar or isSonicMqMfImmutable replace it with a specific warning when
     * their check matches.
     */
    private String immutabilityWarning = "The ACL Cannot be modified or deleted";
    private final static String SYS_DOLLAR_IMMUTE_WARNING = "The ACL is a System ACL(resource name starts with $). It cannot be modified or deleted";
    private final static String SMM_IMMUTE_WARNING = "An ACL with topic SonicMQ.mf as the resource and for either PUBLIC or Administrators cannot be modified or deleted";
    public AuthorizationAclBean( MgmtBeanFactory beanFactory ) {
        super( beanFactory );
    }
    
    void setParent(AuthorizationPolicyBean bean) {
        m_parentBean = bean;
    }
    

    /**
     * The public path never admits GUARANTEED_ACL; only package code can pass allowGuarantee.
     */
    public void setAclType(String aclType) throws MgmtException {
        setAclType(aclType, false);
    }

    /**
     * Accepted types are PUBLISH/SUBSCRIBE (topic), SEND/RECEIVE (queue) and ROUTING_USER_ACL,
     * plus GUARANTEED_ACL only when allowGuarantee is true. A null type throws
     * NullPointerException from the equals call in isACLTypeTopic.
     */
    void setAclType(String aclType, boolean allowGuarantee) throws MgmtException {
        if (!isACLTypeTopic(aclType) 
            && !isACLTypeQueue(aclType) 
            && !isACLTypeRoute(aclType)
            && ! (allowGuarantee && aclType.equals(GUARANTEED_ACL))
          ) {
            // Builds, for example, "ACL Type 'X' is not valid. Valid values are: PUBLISH_ACL,
            // SUBSCRIBE_ACL, ROUTING_USER_ACL, SEND_ACL, RECEIVE_ACL", with no comma after the
            // last entry.
            StringBuffer buffer = new StringBuffer();
            buffer.append("ACL Type '").append(aclType).append("' is not valid");
            buffer.append(". Valid values are: ");
            for(int i = 0; i < ACL_TYPE.length; i++) {
                buffer.append(ACL_TYPE[i]);
                if (i < ACL_TYPE.length - 1) {
                    buffer.append(", ");
                }
            }
            throw new MgmtException(buffer.toString());
        }
        super.setAclType(aclType);
    }
    
    
    
    protected void saveBean() throws Exception {
        final String aclType = getAclType();
        final String permission = getPermission();
        final String principalName = getPrincipalName();
        final String princiapalType = getPrincipalType();
        final String resourceName = getResourceName();
        final String resourceType = getResourceType();
        String configBeanName = getConfigBeanName();
        // Drops the last path segment, so the duplicate check below is scoped to the folder that
        // holds this bean.
        String folderName = configBeanName.substring(0, configBeanName.lastIndexOf('/'));

        // While the parent is new, system-named ACLs skip every later check, including the
        // duplicate and immutability checks.
        if (m_parentBean.isNewBean()){
            // only system ACLs may be saved before the parent policy
            if ( !isSystem(resourceName) ) {
                throw new MgmtException("AuthorizationPolicy bean should be saved first.");
            }
            super.saveBean();
            return;
        }

        // Each of the four known resource types pairs only with its own ACL types; any other
        // resource type string passes these checks.
        if (resourceType.equals("topic") 
            && !isACLTypeTopic(aclType)) {
            throw new MgmtException(MessageFormat.format(MSG_CLASH, new String[] {aclType, resourceType, "topic"} ));
        }
        if (resourceType.equals("queue") 
            && !isACLTypeQueue(aclType)) {
            throw new MgmtException(MessageFormat.format(MSG_CLASH, new String[] {aclType, resourceType, "queue"} ));
        }
        if (resourceType.equals("node") 
            && !isACLTypeRoute(aclType)) {
            throw new MgmtException(MessageFormat.format(MSG_CLASH, new String[] {aclType, resourceType, "node"} ));
        }
        // URL resources accept SEND_ACL only, because isACLTypeUrl matches that single type.
        if (resourceType.equals("URL") 
            && !isACLTypeUrl(aclType)) {
            throw new MgmtException(MessageFormat.format(MSG_CLASH, new String[] {aclType, resourceType, "URL"} ));
        }

        // check for special character in resource name
        if (     ((resourceType.equals("queue") && aclType.equals(ACL_TYPE_SEND)) ||
                 (resourceType.equals("topic") && aclType.equals(ACL_TYPE_PUBLISH)) ||
                 resourceType.equals("URL")) ) {
            if (resourceName.indexOf('$') != -1 || resourceName.indexOf('\\') != -1) {
                throw new MgmtException("Resource Name cannot contain \\ or $ characters");
            }
            //validate the :: in resource name
            int qualifierStart = resourceName.indexOf("::");
            // "::" may be neither prefix nor suffix: "::a" fails at index 0, "a::" fails because 1
            // == 3-2, and "a::b" passes.
            if (qualifierStart == 0 || (qualifierStart > 0 && qualifierStart == resourceName.length() - 2)) {
                throw new MgmtException("Invalid position for :: sequence in resource name, it can't be used as prefix or suffix");                        
            }
            if (qualifierStart != -1) {
                //only LNN portion can have wildcards             
                int firstWildCard = resourceName.indexOf("*");
                if (firstWildCard != -1 && firstWildCard < qualifierStart) {
                    throw new MgmtException("Wildcards(*) are not supported in the RNN portion of the resource name");
                }
                //validate node-name #: in the RNN portion it is only accepted as the whole RNN ("#::...")
                int nodeIndicatorIndex = resourceName.indexOf("#");
                if (nodeIndicatorIndex != -1
                    && nodeIndicatorIndex < qualifierStart
                    && (nodeIndicatorIndex != 0 || nodeIndicatorIndex != qualifierStart - 1)) {
                    throw new MgmtException("Invalid format. '#' in RNN portion of resource name should be used as substitute for node name.");
                }                        
            }
        } else if (resourceName.indexOf('$') != -1 || resourceName.indexOf('\\') != -1 || resourceName.indexOf("::") != -1) {
            throw new MgmtException("Resource Name cannot contain ::, \\ or $ characters");
        }
        // Only the exact name "#.#" is rejected here for topics.
        if (resourceType.equals("topic")
            && (resourceName.equals("#.#"))) {
            throw new MgmtException("Resource Name contains a # character in an invalid position. When the Resource Type is set to 'topic' the # character can only be used by itself or only as prefix or as a suffix, but not both");
        }
        else if (resourceType.equals("queue") 
                 && resourceName.indexOf("::") == -1) {
            int wildCardIndex = resourceName.indexOf('#');
            int lastCharIndex = resourceName.trim().length() - 1;
            if (wildCardIndex != -1
                && wildCardIndex != lastCharIndex) {
                throw new MgmtException("Resource Name contains a # character in an invalid position. When the Resource Type is set to 'queue' the # character can only be used by itself or as a suffix.");              
            }
        }

        // routing ACLs require user principals
        if (resourceType.equals("node") 
            && !princiapalType.equals("user")) {
            throw new MgmtException("Routing ACLs must be defined with user principals, not groups.");
        }

        // A duplicate is another bean in the same folder whose six attribute values all equal this
        // bean's values; the bean's own name is passed along with the folder.
        if (!ConfigHelper.isAttrsValuesUniqueWithinFolder(getMgmtBeanFactory().getConfigServer(), folderName, configBeanName,
                  new String[] {
                  "ACL_TYPE",
                  "PERMISSION",
                  "PRINCIPAL_NAME",
                  "PRINCIPAL_TYPE",
                  "RESOURCE_NAME",
                  "RESOURCE_TYPE",},
                  new String[] {
                  aclType,
                  permission,
                  principalName,
                  princiapalType,
                  resourceName,
                  resourceType,}
                  )) {
            throw new MgmtException("ACL already exists. Cannot save a duplicate ACL");
        }
        // Immutability is tested last, so an immutable ACL with bad values reports the validation
        // error first.
        if( isImmutable){
            throw new MgmtException (immutabilityWarning);
        }
        super.saveBean();
    }


    /**
     * System names are those starting with "$" or "SonicMQ.mf" (so "SonicMQ.mf.READER.#" counts),
     * or exactly "#".
     */
    private boolean isSystem(String resourceName) {
        return resourceName.startsWith("$")
        || resourceName.startsWith("SonicMQ.mf")
        || resourceName.equals("#");
    }
    
    public static boolean isACLTypeTopic(String aclType) {
        return aclType.equals(ACL_TYPE_SUBSCRIBE)
            || aclType.equals(ACL_TYPE_PUBLISH);
    }

    public static boolean isACLTypeQueue(String aclType) {
        return aclType.equals(ACL_TYPE_SEND)
        || aclType.equals(ACL_TYPE_RECEIVE);
    }

    public static boolean isACLTypeRoute(String aclType) {
        return aclType.equals(ACL_TYPE_NODE);
    }

    public static boolean isACLTypeUrl(String aclType) {
        return aclType.equals(ACL_TYPE_SEND);
    }

    
    /**
     * The || short-circuits, so when the "$" check matches the SonicMQ.mf check never runs and the
     * dollar warning stays in place.
     */
    void setImmutability() {
        isImmutable = isSystemDollar() || isSonicMqMfImmutable();
    }

    /**
     * An explicit value leaves immutabilityWarning as it was, so a true flag reports whatever text
     * was last set.
     */
    void setImmutability(boolean value) {
        isImmutable = value;
    }
    
    /**
     * If the getter throws, the name stays null and the ACL counts as not system; a match also
     * switches the warning text.
     */
    private boolean isSystemDollar() {
        String resourceName = null;
        boolean returnValue = false ;
        
        try {
            resourceName= getResourceName();
        }
        catch (Exception ex) {
            // ignored - resourceName stays null and false is returned
        }
        returnValue = (resourceName != null) && resourceName.startsWith("$");
        if (returnValue) {
            immutabilityWarning = SYS_DOLLAR_IMMUTE_WARNING ;
        }
        return returnValue;    
    }


    /**
     * All three must match: name exactly "SonicMQ.mf", type "topic", principal PUBLIC or
     * Administrators. Literal-first equals makes nulls from a failing getter yield false. For
     * example, Administrators on topic SonicMQ.mf is immutable, but "SonicMQ.mf.READER.#" is not.
     */
    private boolean isSonicMqMfImmutable() {
        String resourceName = null;
        String resourceType = null;
        String principalName = null;
        
        try {
            resourceName= getResourceName();
            resourceType = getResourceType();
            principalName = getPrincipalName();
        }
        catch (Exception e) {
        }

        boolean returnValue =
        "SonicMQ.mf".equals(resourceName) &&
        "topic".equals(resourceType) && 
        isPublicOrAdmins(principalName);

        if (returnValue) {
            immutabilityWarning = SMM_IMMUTE_WARNING ;
        }
        return returnValue;
    }

    private static boolean isPublicOrAdmins(String name) {
        return "PUBLIC".equals(name) ||
               "Administrators".equals(name);
    }
        
    /**
     * The flag is set only by setImmutability, so a bean that never went through it can be deleted
     * here.
     */
    protected void deleteBean() throws Exception {
        if (isImmutable) {
            throw  new MgmtException (immutabilityWarning);            
        }
        else {
            super.deleteBean();
        }
      
    }

    
}
