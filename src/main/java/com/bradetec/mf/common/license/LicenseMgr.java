package com.bradetec.mf.common.license;

/**
 * STAND-IN: this build has no licence decoder. It stands in for the missing licence manager base
 * class and REFUSES EVERY CONTROL NUMBER: the constructor always throws, so no licence manager can
 * be built from a control number. There is no key and no way around it; a broker started without a
 * licence manager of its own stops at its licence check with its own message.
 *
 * Only the members that the broker's licence manager uses are declared.
 */
public abstract class LicenseMgr
{
    protected static final boolean DEBUG = false;

    /** the control number given */
    protected String m_controlNumber;

    /** product code, product name, licensed count and serial number of the control number */
    protected int m_product;
    protected String m_productName;
    protected int m_count;
    protected int m_serial;

    /** evaluation licence and its period in days */
    protected boolean m_eval;
    protected int m_evalPeriod;

    /**
     * Refuses the control number: this stand-in decodes nothing.
     *
     * @throws Exception always
     */
    protected LicenseMgr(String controlCode) throws Exception
    {
        // Throws before any field is assigned, so every subclass constructor fails with this
        // exception and no instance is ever built.
        throw new Exception("Control number refused: no licence decoder in this build");
    }

    /** Fills the fields from the control number (never reached here: the constructor refuses). */
    protected abstract void init(String controlCode) throws Exception;

    public String getProductName()
    {
        // Returns the field as a subclass's init sets it; nothing in this class assigns it.
        return m_productName;
    }
}
