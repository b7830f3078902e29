package progress.message.resources;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BundleTest {
    @Test
    void accessorReadsItsPackageBundleAndFallsBackToTheKey() {
        assertEquals("The session is closed", progress.message.client.prAccessor.getString("SESSION_CLOSED"));
        // A missing key gives back the key itself rather than failing.
        assertEquals("NO_SUCH_KEY", progress.message.client.prAccessor.getString("NO_SUCH_KEY"));
        assertEquals("Invalid compression factory: zip",
            prMessageFormat.format(progress.message.client.prAccessor.getString("INVALID_COMPRESSION_FACTORY"), new Object[] {"zip"}));
        assertEquals("can't open q1", prMessageFormat.format("can't open {0}", new Object[] {"q1"}));
        // A placeholder that is not closed is left as written, not an error.
        assertEquals("bad {x", prMessageFormat.format("bad {x", new Object[] {"q1"}));
    }
}
