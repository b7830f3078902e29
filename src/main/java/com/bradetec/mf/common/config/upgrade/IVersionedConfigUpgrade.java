package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 *  Instances of this class implement upgrade callbacks for individual config
 *  types.
 *  
 *  Each callback has a default implementation that simply sets 
 *  the release and product version.  User defined implementations may invoke the 
 *  default implementation before and/or after performing the rest of their
 *  processing. 
 *
 */
public interface IVersionedConfigUpgrade
{
    /**
     * 
     * This method translates mf container configs from their previous release versions
     * to the current nore. This method is called while running the Domain Upgrade tool.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return String representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
    public String upgradeMF_CONTAINER(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;
    
    /**
     * This method translates mf activation daemon configs from their previous release versions
     * to the current nore. This method is called while running the Domain Upgrade tool.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return String representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
   public String upgradeMF_ACTIVATION_DAEMON(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;
      
   /**
     * This method translates mf broker configs from their previous release versions
     * to the current nore. This method is called while running the Domain Upgrade tool.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return String representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
   public String upgradeMQ_BROKER(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;
   
   /**
     * This method translates mf cluster configs from their previous release versions
     * to the current nore. This method is called while running the Domain Upgrade tool.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return String representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
   public String upgradeMQ_CLUSTER(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;

   
   /**
     * This method translates directory service configs from their previous release versions
     * to the current nore. This method is called while running the Domain Upgrade tool.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return this string representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
   public String upgradeMF_DIRECTORY_SERVICE(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;
   
   /**
     * This method translates backup directory service configs from their previous release versions
     * to the current nore. This method is called while running the Domain Upgrade tool.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return this string representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
   public String upgradeMF_BACKUP_DIRECTORY_SERVICE(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;
   
   
    /**
     * This method translates mf agent manager configs from their previous release versions
     * to the current nore. This method is called while running the Domain Upgrade tool.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return String representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
   public String upgradeMF_AGENT_MANAGER(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;
   
    /**
     * This method translates xq container configs from their previous release versions
     * to the current nore. This method is called while running the Domain Upgrade tool.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return String representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */  
   public String upgradeXQ_CONTAINER(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;

      /**
     * This method translates mf logger configs from their previous release versions
     * to the current nore. This method is called while running the Domain Upgrade tool.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return String representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
   public String upgradeMF_LOGGER(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;
   
   /**
     * This method translates mf collection monitor configs from their previous release versions
     * to the current nore. This method is called while running the Domain Upgrade tool.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return String representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
   public String upgradeMF_COLLECTION_MONITOR(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;

   /**
     * This method guarantees that the release and product version of the
     * upgraded element has been set to current release
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return String representing the translated value of the processed element.
     * 
     * @param configElement IDirElement
     * @param upgradeEnv UpgradeEnv The environment context of the running Migration tool along with access
     * to the source control domain.
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
   public String basicConfigUpgrade(IDirElement configElement, UpgradeEnv upgradeEnv) throws Exception;
   
   /**
    * Must return the ReleaseVersion that the upgrade will set the ReleaseVersion to. 
    * The framework uses this method to determine the ReleaseVersion of each config 
    * in order to quickly (ie without deserializing) whether or not a config needs 
    * to be upgraded. If a given ReleaseVersion equals the return value of this method, 
    * this entity simply invokes the basicConfigUpgrade (since if the ReleaseVersion 
    * equals the value, typically just the product version needs to be reset). Otherwise, 
    * the appropriate "release" specific upgrade method is invoked (upgradeMF_CONTAINER
    * upgradeBROKER, etc.)
    *
    * @return ReleaseVersion that upgrades will set the ReleaseVersion to
    */
   public String getUpgradedReleaseVersion();
   
}
