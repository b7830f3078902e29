package com.bradetec.mf.jmx.client;

import java.util.regex.Pattern;

import javax.management.Notification;
import javax.management.NotificationFilter;

/**
 * A notification filter that lets through the notifications whose type matches a regular
 * expression, e.g. "system\\.state\\..*". Two filters with the same expression are equal, so the
 * container can tell whether a renewed subscription changed its filter.
 */
public class ExpressionBasedNotificationFilter implements NotificationFilter
{
    private static final long serialVersionUID = -6370916219426325316L;

    private final String m_expression;
    /**
     * Transient, so it is rebuilt from m_expression after deserialisation. Equality uses only the
     * expression text.
     */
    private transient Pattern m_pattern;

    public ExpressionBasedNotificationFilter(String expression)
    {
        // Compiling first makes a bad expression throw PatternSyntaxException here, not when
        // notifications arrive.
        m_pattern = Pattern.compile(expression);
        m_expression = expression;
    }

    public String getExpression()
    {
        return m_expression;
    }

    public boolean isNotificationEnabled(Notification notification)
    {
        // There is no lock, so two threads may both compile the pattern. Each then uses an equal
        // pattern.
        if (m_pattern == null)
        {
            m_pattern = Pattern.compile(m_expression);
        }
        // The whole type must match, not just a part of it.
        return m_pattern.matcher(notification.getType()).matches();
    }

    public boolean equals(Object obj)
    {
        return obj instanceof ExpressionBasedNotificationFilter
            && m_expression.equals(((ExpressionBasedNotificationFilter) obj).m_expression);
    }

    public int hashCode()
    {
        return m_expression.hashCode();
    }
}
