package progress.message.jimpl;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.InvalidDestinationException;

import org.junit.jupiter.api.Test;

class DestUtilTest
{
    @Test
    void queueAndTopicNamesFollowTheRules() throws Exception
    {
        // a destination named with a routing node keeps node and name apart
        Queue q = new Queue("nodeA::orders");
        assertEquals("nodeA", DestUtil.getRoutingName(q));
        assertEquals("orders", DestUtil.getDestinationName(q));
        // A wildcard in a queue name is refused, and so is a routing node with a dot in it.
        assertThrows(InvalidDestinationException.class, () -> new Queue("ord*ers"));
        assertThrows(InvalidDestinationException.class, () -> new Queue("a.b::orders"));
        // A [[group]] prefix stays part of the topic name but may not follow a routing node. An
        // empty level ("a..b") is refused, while a trailing * wildcard is accepted.
        assertEquals("[[g1]]news", new Topic("[[g1]]news").getTopicName());
        assertThrows(InvalidDestinationException.class, () -> new Topic("nodeA::[[g1]]news"));
        assertThrows(InvalidDestinationException.class, () -> new Topic("a..b"));
        assertEquals("sports.*", new Topic("sports.*").getTopicName());
    }
}
