package com.bradetec.mf.common.config.upgrade;

/**
 * Upgrade callbacks for the domain manager as a whole, not for single config types.
 */
public interface IVersionedDomainManagerUpgrade
{
    /**
     * Ends in a slash so names can be appended straight after it.
     */
    public static final String HIERARCHICAL_TYPES_PATH = "/mx/hierarchicalTypes/";
    
    /**
     * Certain domain manager upgrade logic must happen prior to the upgrade tool connecting
     * to the domain manager.
     * 
     * @param upgradeEnv
     * @throws Exception
     */
    public void preConnectUpgrade( UpgradeEnv upgradeEnv ) throws Exception;
    
    /**
     * This method updates the domain manager.
     * 
     * The methods should operate directly in the source control domain selected by the administrator 
     * when running the Migration Tool. Hence, the implementation should assume that there is an    
     * implicit enlistment. The Migration Tool also undertakes the responsibility to commit or 
     * abort the corresponding changes.
     * 
     * Unexpected exceptions should return the string that indicates the translated value of the processed element.
     * 
     * @param upgradeEnv Environment details
     * @return Resulting String
     * @throws Exception Unexpected Exception
     */
    public String upgrade( UpgradeEnv upgradeEnv ) throws Exception;
    
   /**
    * Must return the ReleaseVersion that the upgrade() method will set the ReleaseVersion to. 
    * The framework uses this method to determine the ReleaseVersion of each entity 
    * in order to quickly (ie without deserializing) whether or not an entity needs 
    * to be upgraded. If a given ReleaseVersion equals the return value of this method, 
    * this entity simply invokes the basicConfigUpgrade (since if the ReleaseVersion 
    * equals the value, typically just the product version needs to be reset). Otherwise, 
    * the appropriate "release" specific upgrade method is invoked (upgradeDomainManager, etc.)
    *
    * @return ReleaseVersion that upgrades will set the ReleaseVersion to
    */
   public String getUpgradedReleaseVersion();
   
}
