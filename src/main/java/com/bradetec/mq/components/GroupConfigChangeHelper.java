/*
 * Applies group configuration changes to the security bean reached through AgentRegistrar.
 * handleConfigurationChange dispatches on the change type: 0 creates a group and its USER members,
 * 1 applies member additions and removals from a GROUP_MEMBERS delta, 2 deletes the group, and
 * other values are ignored. Updates read the group name from the stored configuration under
 * configID, because the change itself is a delta. Most security-bean failures are dropped per
 * member so the remaining members are still processed, and a few are logged at level 2.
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

public class GroupConfigChangeHelper {

    /**
     * handle a change to a group configuration
     * 
     * @param context
     * @param elementChange
     * @param configID - name of configuration that changed
     * @param broker
     * @param bindHelper
     */
    public static void handleConfigurationChange(IComponentContext context, IElementChange elementChange,  
            String configID, 
            Broker broker, 
            ConfigurationChangeBindHelper bindHelper) {

        // What kind of modification ?
        if (elementChange.getChangeType() == 0) {
            // Add A New Group 
            handleNewGroup(context, elementChange, bindHelper);

        } // End Of New Group
        else if (elementChange.getChangeType() == 1){

            // check to see if a group was modified
            handleGroupUpdate(context, elementChange, configID);

        } // End Update 
        else if (elementChange.getChangeType() == 2){

            // check to see if a group was removed 
            handleGroupRemoval(context, elementChange);

        } // End Remove 
        else if (elementChange.getChangeType() == 3){
            // do nothing
        }
    }

    /**
     * 
     * @param context
     * @param elementChange
     * @param bindHelper
     * 
     */
    public static void handleNewGroup(IComponentContext context, IElementChange elementChange, ConfigurationChangeBindHelper bindHelper) {

        // For a type-0 change the element is a full IElement with all of its attributes, not a
        // delta.
        IElement newElement = (IElement) elementChange.getElement();
        IAttributeSet das = newElement.getAttributes();

        String groupName = (String)das.getAttribute("GROUP_NAME");
        // Without GROUP_NAME, or when newGroup fails, no remove handler is bound, but the member
        // loop below still runs.
        if (groupName != null){
            try{
                AgentRegistrar.getAgentRegistrar().getSecurityBean().newGroup(groupName);
                // Binding happens only after newGroup succeeds, and uses the group's full
                // attribute set.
                bindHelper.bindRemoveGroupChangeHandler(groupName, das);
            } catch (IOException ioe) {
            }
        }

        // GROUP_MEMBERS is a nested attribute set whose values are per-member attribute sets
        // holding MEMBER_NAME and MEMBER_TYPE; the map keys themselves are not used.
        IAttributeSet gmas = (IAttributeSet)das.getAttribute("GROUP_MEMBERS");
        if (gmas != null){
            HashMap map = gmas.getAttributes();

            Set       set   = map.entrySet();
            Iterator  it    = set.iterator();
            Map.Entry entry = null;
            while(it.hasNext()){
                entry = (Map.Entry) it.next();
                if (entry != null){

                    IAttributeSet as = (IAttributeSet)entry.getValue();
                    String memberName = (String)as.getAttribute("MEMBER_NAME");
                    String memberType = (String)as.getAttribute("MEMBER_TYPE");

                    // add the new group member to group 
                    if (memberName != null && memberType != null){
                        // Only members typed USER (any case) are added here, so a member typed
                        // "group" is skipped. Unknown-principal, database and I/O failures drop
                        // just that member.
                        if (memberType.equalsIgnoreCase("USER")){
                            try {
                                AgentRegistrar.getAgentRegistrar().getSecurityBean().addGroupMember(groupName, memberName);
                            } catch (EUnknownPrincipal eup){

                            } catch (EDatabaseException ede){
                                
                            } catch (IOException ioe){
                                
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 
     * @param context
     * @param elementChange
     * @param configID
     * 
     */
    public static void handleGroupUpdate (IComponentContext context, IElementChange elementChange, String configID){
        
        
        // A type-1 change carries an IDeltaElement, whose delta attributes list only what changed.
        IDeltaElement delta = (IDeltaElement)elementChange.getElement();
        if (delta == null){
            return;
        }

        IDeltaAttributeSet dltas = (IDeltaAttributeSet)delta.getDeltaAttributes();
        String[] modifiedNames = dltas.getModifiedAttributesNames();

        String groupName = null;
        // The group name comes from the stored configuration for configID, not from the delta.
        // Without it the update is abandoned before any member is touched.
        IElement groupElement = context.getConfiguration(configID, false);
        if (groupElement != null){
            IAttributeSet das = groupElement.getAttributes();
            if (das != null){
                groupName = (String)das.getAttribute("GROUP_NAME");
            }
        }
        if (groupName == null){
            // since we can't determine the name of the group that is modified,
            // we can't modify it so return
            return;
        }

        int modLen = modifiedNames.length;


        // look for an update to the groupmembers
        for (int i = 0; i < (modLen); i++) {		
            // Only GROUP_MEMBERS is acted on. Its new value is itself a delta of the member set,
            // giving added member sets and deleted member names.
            if (modifiedNames[i].equalsIgnoreCase("GROUP_MEMBERS")){
                try {
                    IDeltaAttributeSet gmas = (IDeltaAttributeSet)dltas.getNewValue(modifiedNames[i]);
                    String[] addedNames = gmas.getNewAttributesNames();
                    int addLen = addedNames.length;
                    IAttributeSet nmas = null;


                    // look for any members to be added
                    for (int j = 0; j < addLen; j++){
                        try {
                            // A NotModifiedAttException skips only this added member; the rest are
                            // still tried.
                            nmas = (IAttributeSet)gmas.getNewValue(addedNames[j]);
                            if (nmas != null){
                                String memberName = (String)nmas.getAttribute("MEMBER_NAME");
                                String memberType = (String)nmas.getAttribute("MEMBER_TYPE");

                                // add the new group member
                                if (memberName != null && (!memberType.equalsIgnoreCase("GROUP"))){
                                    try {
                                        AgentRegistrar.getAgentRegistrar().getSecurityBean().addGroupMember(groupName, memberName);
                                    } catch (EUnknownPrincipal eup){

                                    } catch (EDatabaseException ede){

                                    } catch (IOException ioe){

                                    }
                                }
                            }
                        } catch (NotModifiedAttException nmae){

                        }
                    }


                    // look for any members to be removed
                    String[] removedNames = gmas.getDeletedAttributesNames();
                    int removeLen = removedNames.length;
                    for (int j = 0; j < removeLen; j++){

                        // each removed attribute name is taken
                        // as the name of a removed member
                        String memberName = removedNames[j];

                        // if a valid memberName was found then remove it
                        if (memberName != null){
                            // remove the member from the group
                            try {
                                // An unknown principal is ignored silently, while database and I/O
                                // failures are logged and the loop moves on to the next name.
                                AgentRegistrar.getAgentRegistrar().getSecurityBean().removeGroupMember(groupName, memberName);
                            } catch (EUnknownPrincipal eup){

                            } catch (EDatabaseException ede){
                                context.logMessage("Unable to remove member " + memberName + " from group " + groupName, ede, 2);
                            } catch (IOException ioe){
                                context.logMessage("Unable to remove member " + memberName + " from group " + groupName, ioe, 2);
                            }
                        }
                    }


                } catch (NotModifiedAttException nmae){

                }
            }
        }

    }

    /**
     * 
     * @param context
     * @param elementChange
     * 
     */
    public static void handleGroupRemoval (IComponentContext context, IElementChange elementChange){
        // For a type-2 change the element is the full removed element, so its GROUP_NAME can still
        // be read.
        IElement removedElement = (IElement) elementChange.getElement();
        if (removedElement == null){
            return;
        }

        IAttributeSet das = removedElement.getAttributes();
        if (das != null){
            String groupName = (String)das.getAttribute("GROUP_NAME");
            if (groupName != null){
                try {
                    // An I/O failure is logged rather than rethrown, and nothing is done when the
                    // removed element has no GROUP_NAME.
                    AgentRegistrar.getAgentRegistrar().getSecurityBean().delGroup(groupName);
                } catch (IOException ioe) {
                    context.logMessage("Unable to delete group " + groupName, ioe, 2);
                }
            }
        }
    }
}
