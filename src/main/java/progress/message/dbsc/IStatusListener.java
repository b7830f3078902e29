package progress.message.dbsc;

/**
 * Hears what a schema definition does while it creates or upgrades its objects.
 */
public interface IStatusListener
{
    /** Schema object types passed to creatingSchemaObj. */
    public static final int DB_OBJECT = 1;
    /**
     * The values are fixed in the creatingSchemaObj contract, so changing them changes what
     * listeners receive.
     */
    public static final int TABLE = 2;
    public static final int INDEX = 3;

    /**
     * Receives free text; SchemaDefBase sends one notice for each upgrade.
     */
    public void upgradingSchema(String message);

    /**
     * @param type 1 = database object, 2 = table, 3 = index
     * @param created false when the object was not needed or not made
     */
    public void creatingSchemaObj(int type, String objName, boolean created);
}
