/*
 * Keeps the attribute map of an authentication SPI definition and applies each incoming delta to
 * it. The SPI held by AgentRegistrar is reconfigured and reinitialised only if, before the delta,
 * this definition's AUTH_SPI_NAME matched the SPI name currently in use. In that case the
 * post-delta name, class name and classpath are copied into the external-domain authentication SPI
 * configuration.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;

import java.util.ArrayList;
import java.util.HashMap;

import progress.message.broker.AgentRegistrar;

class AuthSPIDefinationChangeHandler implements IAttributeChangeHandler
{
    /**
     * A null set leaves the map null, and every later change is then ignored.
     */
    AuthSPIDefinationChangeHandler(IAttributeSet attributeSet)
    {
        if (attributeSet != null)
        {
            m_attributeSet = attributeSet.getAttributes();
        }
    }

    /**
     * Removing the definition does not touch the active SPI configuration.
     */
    public void itemDeleted()
    {
    }

    public void itemModified(Object newValue)
    {
        if (newValue == null || m_attributeSet == null) return;

        // Both names are read before the delta is applied, so renaming the active definition still
        // counts as a change to the SPI in use.
        String authSPINameInChangeHandler = null;
        String authSPINameInAgentRegistrar =  null;

        if (m_attributeSet != null)
        {
            authSPINameInChangeHandler = (String) m_attributeSet.get("AUTH_SPI_NAME");
            authSPINameInAgentRegistrar = AgentRegistrar.getExternalDomainAuthSPIConfig().getAuthSPIName();
        }
        boolean isReInitNeeded = false;
        // Example: if the map has "A" and the registrar has "A", the SPI is reinitialised. If the
        // map has "B" and the registrar has "A", or either name is null, the delta only updates
        // the map.
        if (authSPINameInChangeHandler != null && authSPINameInAgentRegistrar != null)
        {
            if (authSPINameInChangeHandler.equals(authSPINameInAgentRegistrar))
            {
                isReInitNeeded = true;
            }
        }

        if (newValue instanceof IDeltaAttributeSet)
        {
            IDeltaAttributeSet das = (IDeltaAttributeSet)newValue;
            String[] deletedAttrNames = das.getDeletedAttributesNames();
            if (deletedAttrNames != null && deletedAttrNames.length > 0)
            {
                // Deletions first, then modifications, then additions; a value that fails to read
                // leaves that attribute unchanged.
                for (int i = 0; i < deletedAttrNames.length; i++)
                {
                    if (m_attributeSet.containsKey(deletedAttrNames[i]))
                    {
                        m_attributeSet.remove(deletedAttrNames[i]);
                    }
                }
            }

            String[] modifiedAttrNames = das.getModifiedAttributesNames();
            if (modifiedAttrNames != null && modifiedAttrNames.length > 0)
            {
                for (int i = 0; i < modifiedAttrNames.length; i++)
                {
                    try {
                        m_attributeSet.put(modifiedAttrNames[i],das.getNewValue(modifiedAttrNames[i]));
                    } catch (Exception ex) {}
                }
            }

            String[] newAttrNames = das.getNewAttributesNames();
            if (newAttrNames != null && newAttrNames.length > 0)
            {
                for (int i = 0; i < newAttrNames.length; i++)
                {
                    try {
                        m_attributeSet.put(newAttrNames[i],das.getNewValue(newAttrNames[i]));
                    } catch (Exception ex) {}
                }
            }
            // Read after the delta has been applied. For example, renaming the active definition
            // from "A" to "C" sets the configured SPI name to "C".
            String authSPIName = (String) m_attributeSet.get("AUTH_SPI_NAME");
            String className = (String) m_attributeSet.get("CLASS_NAME");
            ArrayList classpath = null;
            // CLASSPATH is expected to be an IAttributeList. Any other type prints a stack trace
            // and leaves classpath null, and that null is what gets stored in the configuration.
            Object o = m_attributeSet.get("CLASSPATH");
            if (o != null)
            {
                try {
                    IAttributeList list = (IAttributeList) o;
                    if (list != null)
                    {
                        classpath = list.getItems();
                    }
                }
                catch(ClassCastException e)
                {
                    e.printStackTrace();
                }
            }

            // The name, class name and classpath are set before initAuthenticationSPI, so the
            // reinitialisation sees all three new values.
            if (isReInitNeeded)
            {
                ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
                externalDomainAuthSPIConfig.setAuthSPIName(authSPIName);
                externalDomainAuthSPIConfig.setClassName(className);
                externalDomainAuthSPIConfig.setClasspath(classpath);

                AgentRegistrar.initAuthenticationSPI();
            }
        }
    }

    private HashMap m_attributeSet = null;
}
