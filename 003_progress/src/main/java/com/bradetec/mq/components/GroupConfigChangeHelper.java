/*
 * Translates group configuration element changes into security bean calls on the agent registrar.
 * handleConfigurationChange dispatches on the change type: 0 to handleNewGroup, 1 to
 * handleGroupUpdate, 2 to handleGroupRemoval, and any other value is ignored. New groups are
 * created, bound for later removal and seeded with their USER members. Updates read the group name
 * from the stored configuration and apply the added and deleted entries of GROUP_MEMBERS, and
 * removals delete the group by name. Most security bean errors are swallowed, so one failed member
 * change does not stop the rest.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.client.EUnknownPrincipal;
import progress.message.db.EDatabaseException;

/**
 * this class is a helper for the ConfigurationChangeHandler
 * it creates, updates and removes groups and adds or removes
 * their user members.
 */
public class GroupConfigChangeHelper {
	
	/**
	 * configID is used only for updates and bindHelper only for new groups. The element from
	 * elementChange is cast to IElement or IDeltaElement depending on the branch.
	 */
	public static void handleConfigurationChange(IComponentContext context, IElementChange elementChange, String configID, Broker broker, ConfigurationChangeBindHelper bindHelper) {
		if ( elementChange.getChangeType() == 0 ) {
	        handleNewGroup(context,elementChange,bindHelper);
		}
	    else if ( elementChange.getChangeType() ==  1 ) {
	        handleGroupUpdate(context,elementChange,configID);
	    } 
	    else if ( elementChange.getChangeType() ==  2 ) {
	        handleGroupRemoval(context,elementChange); 
	    } 
	}

	/**
	 * @param context
	 * @param elementChange
	 * create the new group, bind it for removal and add its user members
	 */
	public static void handleNewGroup(IComponentContext context,IElementChange elementChange, ConfigurationChangeBindHelper bindHelper)
	{
	    IElement newElement = (IElement)elementChange.getElement();
	    IAttributeSet das = newElement.getAttributes();
	    
	    /***** CREATE THE GROUP Object */
	    java.lang.String groupName = (java.lang.String)das.getAttribute("GROUP_NAME");
	    // The removal handler is bound only after newGroup succeeds; an IOException skips the
	    // bind.
	    if ( groupName != null ) {
	        try {
				AgentRegistrar.getAgentRegistrar ().getSecurityBean().newGroup(groupName);
			    bindHelper.bindRemoveGroupChangeHandler(groupName,das);
			} catch (IOException e) {
				printStackTrace(e);
			}
	    }
	    
	    /***** ADD THE MEMBERS Object */
	    IAttributeSet gmas = (IAttributeSet)das.getAttribute("GROUP_MEMBERS");
	    // GROUP_MEMBERS is a nested set whose values are attribute sets, one per member; the map
	    // keys themselves are not used.
	    if ( gmas != null ) {
	        HashMap map = gmas.getAttributes();
	        Set set = map.entrySet();
	        Iterator it = set.iterator();
	        Map.Entry entry = null;
	        while (it.hasNext()) {
	           entry = (Map.Entry)it.next();
	           // Only members typed USER, in any case, are added here, while updates add every
	           // type except GROUP. A member with no name or type is skipped in both places.
	           if ( entry != null ) {
	               IAttributeSet as = (IAttributeSet)entry.getValue();
	               String memberName = (String) as.getAttribute("MEMBER_NAME");
	               String memberType = (String) as.getAttribute("MEMBER_TYPE");
	               // only user members are added
	               if ( (memberName != null) && (memberType != null) && (memberType.equalsIgnoreCase("USER")) ) {
	                	addToGroup(groupName, memberName);	               }
	           }
	        }
	    }
	}

	/**
	 * @param context
	 * @param elementChange
	 */
	public static void handleGroupUpdate(IComponentContext context, IElementChange elementChange, String configID)
	{
	    // Here the element is a delta, not the full group; a null delta means there is nothing to
	    // do.
	    IDeltaElement delta =  (IDeltaElement)elementChange.getElement();
	    if ( delta == null ) {
	        return;
	    }
	    IDeltaAttributeSet dltas =  (IDeltaAttributeSet)delta.getDeltaAttributes();
	    String modifiedNames[] = dltas.getModifiedAttributesNames();
	   
	    // group name is needed for both adds, deletes, modifications,
	    // we get it just once before looping over attrs.
	    String groupName = null;        
	    // GROUP_NAME is read from the stored configuration, with false as the second argument,
	    // instead of from the delta. If no name is found, no member change is applied.
	    IElement groupElement = context.getConfiguration(configID, false);
	    if ( groupElement != null ) {
	       IAttributeSet das = groupElement.getAttributes();
	       if (das != null) {
	           groupName = (String) das.getAttribute("GROUP_NAME");
	       }
	    }
	    if (groupName != null) {
	        int modLen = modifiedNames.length;
	        for (int i = 0; i< modLen ; i++ ) {
	        

		        /***** UPDATE THE MEMBERS Object we don't do anything with names in the outer attr set*/
		        if ( modifiedNames[i].equalsIgnoreCase("GROUP_MEMBERS")) {
		            try {
		                // The value of GROUP_MEMBERS is itself a delta set: its new names are
		                // members to add and its deleted names are members to remove. Modified
		                // member entries are not handled.
		                IDeltaAttributeSet gmas = (IDeltaAttributeSet)dltas.getNewValue(modifiedNames[i]);  
		                String[] addedNames = gmas.getNewAttributesNames();
		                int addLen = addedNames.length;
		                IAttributeSet nmas = null;
		                for(int j = 0; j < addLen; j++) {
		                    try {
		                        // A NotModifiedAttException on one member skips only that member;
		                        // the loop goes on.
		                        nmas = (IAttributeSet)gmas.getNewValue(addedNames[j]);
		                        if ( nmas != null ) {
		        	               String memberName = (String) nmas.getAttribute("MEMBER_NAME");
		        	               String memberType = (String) nmas.getAttribute("MEMBER_TYPE");
		        	               // group members are skipped
		        	               if ( (memberName != null) && (memberType != null) && (!memberType.equalsIgnoreCase("GROUP")) ) {
		        	                addToGroup(groupName, memberName);
		        	               }
		                        }
		                    }
		                    catch ( NotModifiedAttException e ) {
		                    }
		                }
		                // The deleted attribute names are passed directly as member names to
		                // removeGroupMember.
		                String[] removedNames = gmas.getDeletedAttributesNames();
		                int removeLen = removedNames.length; 
		                for (int j = 0; j < removeLen; j++) {
		                    String memberName = removedNames[j];
		                    if (memberName != null) { 
		                        try {
									AgentRegistrar.getAgentRegistrar ().getSecurityBean().removeGroupMember(groupName,memberName);
			                    // we do not really care about this. 
								} catch (EUnknownPrincipal e) {
								} catch (EDatabaseException e) {
								} catch (IOException e) {
								}
		                    }
		                }
		            }    
		            catch ( NotModifiedAttException e ) {
		            }
		        }
	        }
	    }
	}

	/**
	 * Adds one member. An unknown principal or database error is ignored, and an IOException goes
	 * to printStackTrace, which does nothing, so a failure never stops the caller's loop.
	 */
	private static void addToGroup(String groupName, String memberName) {
		try {
		    AgentRegistrar.getAgentRegistrar ().getSecurityBean().addGroupMember(groupName, memberName);
		} catch (EUnknownPrincipal e) {
			// we do not care if we cannot find principal member
		} catch (EDatabaseException e) {
			// ignored
		} catch (IOException e) {
			printStackTrace(e);
		}
	}
	
	/**
	 * GROUP_NAME is taken from the removed element's full attributes; without a name nothing is
	 * deleted, and members are not removed one by one.
	 */
	public static void handleGroupRemoval(IComponentContext context, IElementChange elementChange) {
	    IElement removedElement = (IElement)elementChange.getElement();
	    if ( removedElement == null ) {
	        return;
	    }
	    IAttributeSet das = removedElement.getAttributes();
	    if ( das != null ) {
	        java.lang.String groupName = (java.lang.String)das.getAttribute("GROUP_NAME");
	        if ( groupName != null ) {
	            try {
	            	AgentRegistrar.getAgentRegistrar ().getSecurityBean().delGroup(groupName);
				} catch (IOException e) {
				    printStackTrace(e);
				}
	        }
	    }
	}

    // errors are silently ignored
    private static void printStackTrace(IOException ioe) {
    }

}
