/*
 * Keeps the attribute map of an authentication SPI settings set and, when a delta arrives, applies
 * the delta's deleted, modified and new attributes to that map. It then hands the whole map to the
 * external-domain authentication SPI configuration held by AgentRegistrar and reinitialises the
 * SPI.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;

import java.util.HashMap;

import progress.message.broker.AgentRegistrar;

class AuthSPIAttributeSettingsChangeHandler implements IAttributeChangeHandler
{
    AuthSPIAttributeSettingsChangeHandler(IAttributeSet attributeSet)
    {
        // With a null set the map stays null, and itemModified then returns without doing
        // anything.
        if (attributeSet != null)
        {
            m_attributeSet = attributeSet.getAttributes();
        }
    }

    /**
     * Deletion of the whole item is ignored; the SPI keeps its current settings.
     */
    public void itemDeleted()
    {
    }

    public void itemModified(Object newValue)
    {
        // Values that are not an IDeltaAttributeSet fall through the check below and are ignored
        // as well.
        if (newValue == null || m_attributeSet == null) return;

        if (newValue instanceof IDeltaAttributeSet)
        {
            IDeltaAttributeSet das = (IDeltaAttributeSet)newValue;
            String[] deletedAttrNames = das.getDeletedAttributesNames();
            if (deletedAttrNames != null && deletedAttrNames.length > 0)
            {
                // Deletions are applied before modifications and additions, so a name that is both
                // deleted and new ends up present with its new value.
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
                    // If reading one new value fails, that attribute keeps its previous entry and
                    // the loop continues with the next name.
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

            // Runs for every delta, including one that lists no names, so each delta causes one
            // SPI reinitialisation.
            ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
            externalDomainAuthSPIConfig.setAttributeSettings(m_attributeSet);

            AgentRegistrar.initAuthenticationSPI();
        }
    }

    private HashMap m_attributeSet = null;
}
