package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/**
 * ConnectionMetaData implementation for the connection
 */


class ConnectionMetaData implements javax.jms.ConnectionMetaData
{
    /**
    * Gets the JMS API version.
    * @return The JMS API version of this connection metadata object
    * @exception JMSException   If a JMS exception occurs
    */
    public String getJMSVersion() throws JMSException
    {
        // JMS 1.1: the version string here must match the major and minor numbers returned below.
        return "1.1";
    }

    /**
    * Gets the JMS major version number.
    * @return The JMS major revision number for this version of SonicMQ
    * @exception JMSException   If a JMS exception occurs
    */
    public int getJMSMajorVersion() throws JMSException
    {
        return 1;
    }

    /**
    * Gets the JMS minor version number.
    * @return The JMS minor revision number for this version of SonicMQ
    * @exception JMSException   If a JMS exception occurs
    */
    public int getJMSMinorVersion() throws JMSException
    {
        return 1;
    }

    /**
    * Gets the JMS provider name.
    * @return The JMS provider name for this version of SonicMQ
    * @exception JMSException   If a JMS exception occurs
    */
    public String getJMSProviderName() throws JMSException
    {
        return "SonicMQ/Java";
    }

    /**
    * Gets the current SonicMQ product version.
    * @return The SonicMQ provider version: the release name followed by the build number
    * @exception JMSException   If a JMS exception occurs
    */
    public String getProviderVersion() throws JMSException
    {
        // The build number 548 is appended to the release name, for example "<release> b548".
        return SessionConfig.RELEASE_NAME + " b" + 548;
    }

    /**
    * Gets the SonicMQ provider major version number.
    * @return The major revision number for this version of SonicMQ
    * @exception JMSException   If a JMS exception occurs
    */

    public int getProviderMajorVersion() throws JMSException
    {
        // These provider numbers are fixed values and are not derived from RELEASE_NAME.
        return 8;
    }

    /**
    * Gets the SonicMQ provider minor version number.
    * @return The minor revision number for this version of SonicMQ
    * @exception JMSException   If a JMS exception occurs
    */
    public int getProviderMinorVersion() throws JMSException
    {
        return 5;
    }

    /**
    * This optional request method gets an Enumeration of the
    * supported JMSX property names. SonicMQ will always return
    * these four: JMSXGroupID, JMSXGroupSeq, JMSXUserID, JMSXDeliveryCount.
    * @return An Enumeration of all the JMSX property names supported
    * by SonicMQ
    * @exception JMSException   If a JMS exception occurs
    */
    public Enumeration getJMSXPropertyNames()
        throws JMSException
    {
        // A new Vector is built on every call, so callers can never change the list that later
        // calls return.
        Vector      list = new Vector();

        list.addElement ("JMSXGroupID");
        list.addElement ("JMSXGroupSeq");
        list.addElement ("JMSXUserID");
        list.addElement ("JMSXDeliveryCount");

        return list.elements();
    }
}
