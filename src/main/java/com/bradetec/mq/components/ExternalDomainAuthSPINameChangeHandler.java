/*
 * Keeps a local map of an attribute set's values up to date as delta notifications arrive. When
 * the EXTERNAL or AUTH_SPI entries change, it pushes the result into the shared external-domain
 * authentication config obtained from AgentRegistrar. itemModified applies deletions, then
 * modifications, then additions, and flags the two watched keys, matched case-insensitively. An
 * EXTERNAL value other than "true" clears the external-domain flag, while "true" forces the SPI to
 * reload. The AUTH_SPI Reference is resolved through the component context to another element,
 * whose name, class and classpath are copied into the config before initAuthenticationSPI is
 * called and a definition change handler is rebound to that element.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;

import java.util.ArrayList;
import java.util.HashMap;

import progress.message.broker.AgentRegistrar;

class ExternalDomainAuthSPINameChangeHandler implements IAttributeChangeHandler {

    
    /**
     * Map of attribute names to values, taken from the set given to the constructor and then
     * edited by each delta. It stays null when the constructor gets null, and then itemModified
     * returns at once.
     */
    private HashMap m_attributeSet = null;
    
    ExternalDomainAuthSPINameChangeHandler(IAttributeSet attributeSet) {
        if (attributeSet != null) {
            m_attributeSet = attributeSet.getAttributes();
        }
    }
    
    /**
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted() {
    }

    /**
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified()
     */
    public void itemModified(Object newValue) {
        // A null delta, or a handler built without an attribute set, leaves both the map and the
        // auth config untouched.
        if ((newValue == null) || (m_attributeSet == null)) {
            return;
        }
        
        //compute the delta between newValue and the current attributeset of the broker
        boolean isExternalDomainChanged = false;
        // The two flags are set by any of the three delta passes and decide which reload steps run
        // after the map is updated.
        boolean isAuthSpiChanged = false;
        
        // Only IDeltaAttributeSet notifications are applied; any other object type passed in is
        // ignored.
        if (newValue instanceof IDeltaAttributeSet) {
            IDeltaAttributeSet das = (IDeltaAttributeSet) newValue;
            
            String [] deletedAttrNames = das.getDeletedAttributesNames();
            if ((deletedAttrNames != null) && (deletedAttrNames.length > 0)) {
                for (int i = 0; i < deletedAttrNames.length; i++) {
                    // A deleted name counts as a change only if the map held it, so deleting an
                    // AUTH_SPI that was never present sets no flag.
                    if (m_attributeSet.containsKey(deletedAttrNames[i]) == true) {
                        m_attributeSet.remove(deletedAttrNames[i]);

                        if (deletedAttrNames[i].equalsIgnoreCase("EXTERNAL") == true) {
                            isExternalDomainChanged = true;
                        }
                        
                        if (deletedAttrNames[i].equalsIgnoreCase("AUTH_SPI") == true) {
                            isAuthSpiChanged = true;
                        }
                    }
                }
            }
    
            // Each new value overwrites the map entry. If getNewValue throws, the flag checks
            // after the put are skipped as well, so that name neither changes the map nor triggers
            // a reload.
            String [] modifiedAttrNames = das.getModifiedAttributesNames();
            if ((modifiedAttrNames != null) && (modifiedAttrNames.length > 0)) {
                for (int i = 0; i < modifiedAttrNames.length; i++) {
                    try {   
                        m_attributeSet.put(modifiedAttrNames[i], das.getNewValue(modifiedAttrNames[i]));

                        if (modifiedAttrNames[i].equalsIgnoreCase("EXTERNAL") == true) {
                            isExternalDomainChanged = true;
                        }
                        
                        if (modifiedAttrNames[i].equalsIgnoreCase("AUTH_SPI") == true) {
                            isAuthSpiChanged = true;
                        }
                    }
                    
                    catch (Exception ex) {
                        //skip attributes whose new value can't be read
                    }
                }
            }
            
            // Added attributes go through the same put path after the modified ones, so a name
            // listed in both ends with the value from this pass.
            String [] newAttrNames = das.getNewAttributesNames();
            if ((newAttrNames != null) && (newAttrNames.length > 0)) {
                for (int i = 0; i < newAttrNames.length; i++) {
                    try {   
                        m_attributeSet.put(newAttrNames[i], das.getNewValue(newAttrNames[i]));

                        if (newAttrNames[i].equalsIgnoreCase("EXTERNAL") == true) {
                            isExternalDomainChanged = true;
                        }
                        
                        if (newAttrNames[i].equalsIgnoreCase("AUTH_SPI") == true) {
                            isAuthSpiChanged = true;
                        }
                    }
                    
                    catch (Exception ex) {
                        //skip attributes whose new value can't be read
                    }
                }
            }
            
            // Fetched once for the EXTERNAL branch and null-checked there, since that branch may
            // run without any SPI reload.
            ExternalDomainAuthSPIConfig authConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
            String authSPIRefrenceName = null;
            String authSPIName = null;
            String className = null;
            ArrayList classpath = null;
            
            // Example: EXTERNAL set to "false" clears the external-domain flag and leaves the SPI
            // alone unless AUTH_SPI also changed. "TRUE" (case-insensitive) forces the SPI to
            // reload from the current map even if only EXTERNAL changed. A deleted EXTERNAL reads
            // back null and changes nothing. The value must be a String for the cast.
            if (isExternalDomainChanged == true) {
                Object obj = m_attributeSet.get("EXTERNAL");
                if (obj != null) {
                    String value = (String)obj;
                    if (value.equalsIgnoreCase("true") == false) {
                        if (authConfig != null) {
                            authConfig.setExternalDomainFlag(false);
                        }
                    }
                    else {
                        //force update auth spi
                        isAuthSpiChanged = true;
                    }
                }
            }
            
            if (isAuthSpiChanged == true) {
                // AUTH_SPI holds a Reference that names another configuration element. If the map
                // no longer has it, for example because it was just deleted, the else branch below
                // clears the SPI name.
                Object obj = m_attributeSet.get("AUTH_SPI");
                if (obj != null) {
                    Reference ref = null;
                    
                    IComponentContext context = BrokerComponent.getComponentContext();
                    if (context != null) {
                        ref = (Reference)obj;
                        authSPIRefrenceName = (ref == null) ? null : ref.getElementName();
                        if (authSPIRefrenceName != null) {
                            // The SPI details live on the referenced element, not in this
                            // attribute set, so they are looked up through the component context
                            // by the reference's element name.
                            IElement element = context.getConfiguration(authSPIRefrenceName, true);
                            IAttributeSet attributeSet = null;
                            
                            if (element != null) {
                                attributeSet = element.getAttributes();
                                
                                if (attributeSet != null) {
                                    HashMap map = attributeSet.getAttributes();
                                    if (map != null) {
                                        authSPIName = (String)map.get("AUTH_SPI_NAME");
                                        className = (String)map.get("CLASS_NAME");
                                        // CLASSPATH must be an IAttributeList. A value of any
                                        // other type is only printed, and the config then receives
                                        // a null classpath.
                                        Object o = map.get("CLASSPATH");
                                        if (o != null) {
                                            try {
                                                IAttributeList list = (IAttributeList)o;
                                                if (list != null) {
                                                    classpath = list.getItems();
                                                }
                                            }
                                            
                                            catch (ClassCastException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        
                                        // All four settings are written before
                                        // initAuthenticationSPI runs. A missing AUTH_SPI_NAME or
                                        // CLASS_NAME entry is written as null rather than keeping
                                        // the old value.
                                        ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
                                        externalDomainAuthSPIConfig.setReferenceName(authSPIRefrenceName);
                                        externalDomainAuthSPIConfig.setAuthSPIName(authSPIName);
                                        externalDomainAuthSPIConfig.setClassName(className);
                                        externalDomainAuthSPIConfig.setClasspath(classpath);
                                        
                                        AgentRegistrar.initAuthenticationSPI();
                                    }
                                }
                                
                                //rebind with this attribute set
                                ConfigurationChangeBindHelper bindHelper = BrokerComponent.getBrokerComponent().getChangeBindHelper();
                                // Rebinding runs for every element that was found, even when its
                                // attribute set or map was null and the SPI was not reinitialised.
                                bindHelper.bindAuthSPIDefinationChangeHandler(attributeSet);
                            }
                        }
                    }
                } else {
                    // Only the SPI name is cleared; the reference name, class name and classpath
                    // keep their previous values.
                    ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
                    externalDomainAuthSPIConfig.setAuthSPIName(null);
                }
            }
        }
    }
}
