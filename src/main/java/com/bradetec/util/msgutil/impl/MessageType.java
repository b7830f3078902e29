package com.bradetec.util.msgutil.impl;

/**
 * The kinds of message the XML form can hold: the value of the message element's "type"
 * attribute, which is the JMS message class's simple name ("XMLMessage", "TextMessage",
 * "MultipartMessage", "Message") or the constant's name.
 */
public enum MessageType
{
    XML_MESSAGE("XMLMessage"),
    TEXT_MESSAGE("TextMessage"),
    MULTI_PART_MESSAGE("MultipartMessage"),
    MESSAGE("Message");

    private final String m_name;

    private MessageType(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * The type of the given name (case ignored), or null when there is none.
     */
    public static MessageType lookup(String name)
    {
        if (name == null)
            return null;
        MessageType[] types = values();
        for (int i = 0; i < types.length; i++)
        {
            // Either form matches, ignoring case: "textmessage" and "text_message" both give
            // TEXT_MESSAGE.
            if (types[i].m_name.equalsIgnoreCase(name) || types[i].name().equalsIgnoreCase(name))
                return types[i];
        }
        return null;
    }

    /**
     * Prints the XML form's name, not the constant's name.
     */
    public String toString()
    {
        return m_name;
    }
}
