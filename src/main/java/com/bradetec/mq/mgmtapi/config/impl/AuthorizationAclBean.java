/*
 * Validates and guards one authorization ACL configuration bean before it is saved or deleted.
 * setAclType accepts only the topic, queue and routing ACL types, and lets GUARANTEED_ACL through
 * only through the package-private overload with allowGuaranteed set to true. saveBean reads the
 * parent policy's new-bean state, so setParent must be called before any save. While the parent is
 * unsaved, only system resource names are written. Otherwise the code checks the resource type
 * against the ACL type, then the resource-name syntax, the principal type, folder-wide uniqueness
 * and finally the immutability flag that setImmutability computes and deleteBean also consults.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAuthorizationAclBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAuthorizationAclBean;
import com.bradetec.mx.config.util.ConfigHelper;

import java.text.MessageFormat;

/**
 * AuthorizationAclBean - Configuration bean for a MQ Policy ACL
 */
public class AuthorizationAclBean extends AbstractAuthorizationAclBean implements IAuthorizationAclBean 
{
	/**
	 * MessageFormat fills {0} with the ACL type, {1} with the resource type and {2} with the one
	 * family name saveBean passes. The doubled quotes print as single quotes.
	 */
	private static final String		MSG_CLASH			= "ACL with ACL Type ''{0}'' cannot have Resource Type ''{1}''. Valid Resource Type values are: {2}";
	private static final String		ACL_TYPE_PUBLISH	= "PUBLISH_ACL";
	private static final String		ACL_TYPE_SUBSCRIBE	= "SUBSCRIBE_ACL";
	private static final String		ACL_TYPE_NODE		= "ROUTING_USER_ACL";
	private static final String		ACL_TYPE_SEND		= "SEND_ACL";
	private static final String		ACL_TYPE_RECEIVE	= "RECEIVE_ACL";
	private static final String		ACL_TYPE_BROWSE		= "BROWSE_ACL";

    public static final String GUARANTEED_ACL = "GUARANTEED_ACL";
	/**
	 * Used only to build the setAclType error text; acceptance itself goes through the isACLType
	 * methods. GUARANTEED_ACL is deliberately absent, so it is never advertised as a valid value.
	 */
	private static final String[]	ACL_TYPE		= { ACL_TYPE_PUBLISH,
														ACL_TYPE_SUBSCRIBE,
														ACL_TYPE_NODE,
														ACL_TYPE_SEND,
														ACL_TYPE_RECEIVE,
														ACL_TYPE_BROWSE,
    };


	/**
	 * Null until setParent runs; saveBean dereferences it unconditionally.
	 */
	private AuthorizationPolicyBean	m_parentBean	= null;
    private boolean isImmutable;
    /**
     * Holds this generic text unless setImmutability finds a system or SonicMQ.mf match and
     * replaces it with the specific message.
     */
    private String immutabilityWarning = "The ACL Cannot be modified or deleted";
    private static final String SYS_DOLLAR_IMMUTE_WARNING = "The ACL is a System ACL(resource name starts with $). It cannot be modified or deleted";
    private static final String SMM_IMMUTE_WARNING = "An ACL with topic SonicMQ.mf as the resource and for either PUBLIC or Administrators cannot be modified or deleted";

	public AuthorizationAclBean(MgmtBeanFactory factory)
	{
		super(factory);
	}

	/**
	 * Assigns this bean to its parent policy bean.
	 * @param parentBean the parent policy bean.
	 */
	void setParent(AuthorizationPolicyBean parentBean)
	{
		m_parentBean = parentBean;
	}

	/**
	 * Attribute mutator
	 * @param aclType The ACL type to set 
	 * @throws MgmtException If above value is not part of enumeration
	 */
	@Override
	public void setAclType(String aclType) throws MgmtException
	{
		setAclType(aclType, false);
	}

	/**
	 * With allowGuaranteed false, "GUARANTEED_ACL" is rejected and the message lists the six
	 * regular types; with true it is stored. A null aclType fails inside isACLTypeTopic before any
	 * message is built.
	 */
	void setAclType(String aclType, boolean allowGuaranteed) throws MgmtException
	{
        //don't allow guaranteed ACLs unless it's an mandotory ACL during creation
        if (!isACLTypeTopic(aclType) && !isACLTypeQueue(aclType) && !isACLTypeRoute(aclType)
                && !(allowGuaranteed && aclType.equals(GUARANTEED_ACL)))
		{
			StringBuffer	sb	= new StringBuffer();

			sb.append("ACL Type '").append(aclType).append("' is not valid");
			sb.append(". Valid values are: ");

			// Appends ", " after every entry except the last, giving a comma-separated list with
			// no trailing separator.
			for (int i = 0; i < ACL_TYPE.length; i++)
			{
				sb.append(ACL_TYPE[i]);

				if (i < ACL_TYPE.length - 1)
				{
					sb.append(", ");
				}
			}

			throw new MgmtException(sb.toString());
		}

		super.setAclType(aclType);
	}

    


    @Override
    protected void saveBean() throws Exception
	{
		String aclType = getAclType();
		String permission = getPermission();
		String principal = getPrincipalName();
		String principalType = getPrincipalType();
		String resource = getResourceName();
		String resType = getResourceType();

		String beanName = getConfigBeanName();

		// The config bean name must contain a '/'. For "P/_MQACLs/x" this yields "P/_MQACLs", the
		// folder that scopes the duplicate check below.
		String aclsDir = beanName.substring(0, beanName.lastIndexOf('/'));

		//if parent bean is a new bean return directly from here before doing any checks else checks will fail
		//since the new parent bean (aclsDir) being used by this child bean(acl) is not yet saved.
		if (m_parentBean.isNewBean() )
		{		
			//Allow system ACL creation with new parent
			if (isSystem(resource) )
				super.saveBean();
			else
				throw new MgmtException("AuthorizationPolicy bean should be saved first.");
			
			// Returning here skips every syntax, uniqueness and immutability check for system ACLs
			// saved under a new parent.
			return;
		}

		if (resType.equals("topic") && !isACLTypeTopic(aclType))
		{
			throw new MgmtException(MessageFormat.format(MSG_CLASH, new Object[] { aclType, resType, "topic" }));
		}

		if (resType.equals("queue") && !isACLTypeQueue(aclType))
		{
			throw new MgmtException(MessageFormat.format(MSG_CLASH, new Object[] { aclType, resType, "queue" }));
		}

		if (resType.equals("node") && !isACLTypeRoute(aclType))
		{
			throw new MgmtException(MessageFormat.format(MSG_CLASH, new Object[] { aclType, resType, "node" }));
		}

		// isACLTypeUrl accepts only SEND_ACL, so a URL resource can carry no other ACL type.
		if (resType.equals("URL") && !isACLTypeUrl(aclType))
		{
			throw new MgmtException(MessageFormat.format(MSG_CLASH, new Object[] { aclType, resType, "URL" }));
		}

        // rnn_index is the position of the first "::", which separates an ancestor routing-node
        // prefix from the rest of the name.
        int rnn_index = resource.indexOf("::"); // check for ancestor RNN                                     
        // length() > 9 guarantees at least ten characters, so both substring calls below stay in
        // bounds.
        if (rnn_index > 0 && resource.length() > 9)
        {
            if (resource.substring(0, 9).equalsIgnoreCase("http://[") ||
                resource.substring(0, 10).equalsIgnoreCase("https://["))
                rnn_index = -1; // disable ancestor RNN check for URL resource
        }

        // Only queue SEND, topic PUBLISH and URL resources may contain "::"; every other
        // combination is rejected at the else branch if the name holds "::", '\\' or '$'.
        if (       (resType.equals("queue") && aclType.equals(AuthorizationAclBean.ACL_TYPE_SEND)) || 
                   (resType.equals("topic") && aclType.equals(AuthorizationAclBean.ACL_TYPE_PUBLISH)) ||
                   resType.equals("URL")
           )
        {
            if (resource.indexOf('$') != -1 || resource.indexOf('\\') != -1)
            {
                throw new MgmtException("Resource Name cannot contain \\ or $ characters");   
            }

            // "::a" has rnn_index 0 and is rejected. "a::" has index 1, equal to 3 - 2, so it is
            // rejected too. "a::b" passes.
            if (rnn_index == 0 ||                                               // ::xyz_rest_of_RNN_after_ancestor
                 (rnn_index > 0 && rnn_index == resource.length() - 2))         // xyz_rest_of_RNN_after_ancestor::
            {
                throw new MgmtException("Invalid position for :: sequence in resource name, it can't be used as prefix or suffix");                            
            }

            if (rnn_index != -1)
            {
                    // check for no wildcard(*) character in the RNN part 
                int wildcard_index = resource.indexOf("*");
                // A '*' before the "::" is refused, as in "n*::t", where 1 < 3. A '*' after the
                // separator is allowed.
                if (wildcard_index != -1 && wildcard_index < rnn_index)
                {
                    throw new MgmtException("Wildcards(*) are not supported in the RNN portion of the resource name");                            
                }

                // make sure wildcard_with_rnn are allowed 
                wildcard_index = resource.indexOf("#");
                if (wildcard_index != -1 && wildcard_index < rnn_index)
                {
                    // The only '#' accepted before "::" is a lone leading one: "#::t" has '#' at 0
                    // and "::" at 1, so it passes, while "n#::t" throws.
                    if (wildcard_index == 0 && wildcard_index == rnn_index - 1)
                    {
                        // '#' is used alone ::#
                    }
                    else    
                    {
                        throw new MgmtException("Invalid format. '#' in RNN portion of resource name should be used as substitute for node name.");                            
                    }    
                }
                
            }
        }        
        else if (resource.indexOf('$') != -1 || 
                resource.indexOf('\\') != -1 || 
                resource.indexOf("::") != -1)
        {
            throw new MgmtException("Resource Name cannot contain ::, \\ or $ characters");
        }

        // Only the exact name "#.#" is refused here; other topic '#' placements are not checked in
        // this method.
        if (resType.equals("topic") && resource.equals("#.#"))
        {
            throw new MgmtException("Resource Name contains a # character in an invalid position. When the Resource Type is set to 'topic' the # character can only be used by itself or only as prefix or as a suffix, but not both");   
        }

        // For queues without an ancestor part, '#' may appear only as the last character of the
        // trimmed name. "a.#" passes (index 2, lastChar 2), while "#.a" throws.
        if (resType.equals("queue") && rnn_index == -1)
        {
            // similar non-RNN checks for queues
            int index = resource.indexOf('#');
            int lastChar = resource.trim().length() - 1;
                
            if (index !=  -1 && index != lastChar)
            {
                 throw new MgmtException("Resource Name contains a # character in an invalid position. When the Resource Type is set to 'queue' the # character can only be used by itself or as a suffix.");   
            }

        }
		
        // A node resource type requires the principal type "user"; a group principal is refused.
        if (resType.equals("node") && !principalType.equals("user"))
		{
			throw new MgmtException("Routing ACLs must be defined with user principals, not groups.");
		}

		// ConfigHelper receives the ACL folder, this bean's name and the six attribute names with
		// their values. A false result means a matching ACL exists and the save is refused.
		if (!ConfigHelper.isAttrsValuesUniqueWithinFolder(
				getMgmtBeanFactory().getConfigServer(), 
				aclsDir, 
				beanName, 
				new String[]	{
									"ACL_TYPE",
									"PERMISSION",
									"PRINCIPAL_NAME",
									"PRINCIPAL_TYPE",
									"RESOURCE_NAME",
									"RESOURCE_TYPE"
								},
				new String[]	{
									aclType,
									permission,
									principal,
									principalType,
									resource,
									resType
								}
				))
		{
			throw new MgmtException("ACL already exists. Cannot save a duplicate ACL");
		}
        
        //Check for immutability
        if (isImmutable) {
            // Immutability is checked after all validation, so an immutable ACL with an invalid
            // change reports the validation error first.
            throw new MgmtException(immutabilityWarning);
        }

        super.saveBean();
	}
    
    /**
     * True for names starting with "$" or "SonicMQ.mf", or exactly "#". Only the unsaved-parent
     * path in saveBean uses it.
     */
    private boolean isSystem(String name) {
        return name.startsWith("$") || name.startsWith("SonicMQ.mf") || name.equals("#");
    }
    
    /**
     * These static helpers call equals on their argument, so a null ACL type throws rather than
     * returning false.
     */
    public static boolean isACLTypeTopic(String aclType) {
        return aclType.equals(AuthorizationAclBean.ACL_TYPE_SUBSCRIBE) || aclType.equals(AuthorizationAclBean.ACL_TYPE_PUBLISH);
    }

    public static boolean isACLTypeQueue(String aclType) {
        return aclType.equals(AuthorizationAclBean.ACL_TYPE_SEND) || aclType.equals(AuthorizationAclBean.ACL_TYPE_RECEIVE) || aclType.equals(AuthorizationAclBean.ACL_TYPE_BROWSE);
    }

    public static boolean isACLTypeRoute(String aclType) {
        return aclType.equals(AuthorizationAclBean.ACL_TYPE_NODE);
    }
    
    /**
     * SEND_ACL counts as both a queue type and a URL type.
     */
    public static boolean isACLTypeUrl(String aclType) {
        return aclType.equals(AuthorizationAclBean.ACL_TYPE_SEND);
    }

    /**
     * Sets whether an ACL is immutable or not for use by the UI,
     * based on its resource name, resource type and principal.
     */
    void setImmutability() {
        // The || short-circuits, so a "$" name keeps the system warning and the SonicMQ.mf test
        // never runs. If neither matches, the flag becomes false and the warning text is left
        // unchanged.
        isImmutable = isSystemDollar() || isSonicMqMfImmutable();
    }

    void setImmutability(boolean b) {
        // Sets the flag without touching immutabilityWarning, so a save or delete then reports
        // whatever message is already stored.
        isImmutable = b;
    }

    private boolean isSystemDollar() {
        String resName = null;
        // Any getter exception is swallowed; resName stays null and the method returns false.
        try {
            resName = getResourceName();
        } catch (Exception e) { }

        boolean b = resName != null && resName.startsWith("$");
        if (b) {
            immutabilityWarning = SYS_DOLLAR_IMMUTE_WARNING;
        }
        return b;
    }

    private boolean isSonicMqMfImmutable() {
        String resName = null, resType = null, principal = null;
        try {
            resName = getResourceName();
            resType = getResourceType();
            principal = getPrincipalName();
        } catch (Exception e) { }

        // Matching is exact. "SonicMQ.mf" on a topic for "Administrators" is immutable, but
        // "SonicMQ.mf.READER.#" is not.
        boolean b = "SonicMQ.mf".equals(resName) && "topic".equals(resType) && isPublicOrAdmins(principal);
        if (b) {
            immutabilityWarning = SMM_IMMUTE_WARNING;
        }
        return b;
    }

    private static boolean isPublicOrAdmins(String principal) {
        return "PUBLIC".equals(principal) || "Administrators".equals(principal);
    }

    @Override
    protected void deleteBean() throws Exception {
        // isImmutable is assigned only by the setImmutability methods, so a bean never passed
        // through them is deleted without this check refusing it.
        if (isImmutable)
            throw new MgmtException(immutabilityWarning);
        super.deleteBean();
    }
}
