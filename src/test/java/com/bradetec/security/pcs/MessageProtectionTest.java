package com.bradetec.security.pcs;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.msg.v26.MgramCreator;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.Message;
import progress.message.zclient.SecurityLogic;

/**
 * Quality of protection with a pluggable cipher suite (AES/CBC, SHA-256): a client's message to a
 * protected destination is protected as Envelope.syncAll does it (message key, digest, and for
 * PRIVACY the body encrypted), written by the sender's converter, and read back by the receiving
 * side's converter, which decrypts and checks the digest.
 */
class MessageProtectionTest
{
    static final byte[] MASTER = "a master secret of the session, forty-eight byte".getBytes(StandardCharsets.US_ASCII);
    static final String TEXT = "order 42: two boxes of protected tea";

    final IPluggableCipherSuite suite;
    final IMessageProtection send, recv;
    final ClientSecurityContext csc;

    MessageProtectionTest() throws Exception
    {
        suite = AbstractCipherSuite.getCipherSuiteInstance(null, null, "AES/CBC/PKCS5Padding", 128, null, null, "SHA-256");
        send = AbstractCipherSuite.getNewMessageProtectionInstance(suite);
        recv = AbstractCipherSuite.getNewMessageProtectionInstance(suite);
        byte[] session = send.generateSessionKey(MASTER, 128);
        send.init(1, session);
        recv.init(2, session);
        csc = new ClientSecurityContext(null, "alice", "app", 1L, true, true, send.generateDigestKey(MASTER), session, 0L);
    }

    /** The client side: the protected message as the sender writes it on the wire. */
    byte[] wire(int protection) throws Exception
    {
        Connection con = mock(Connection.class);
        when(con.getSecurityContext()).thenReturn(csc);
        when(con.getInternalQop(any())).thenReturn(SecurityLogic.AttribsFromPublic((byte) 1, (byte) protection));
        Envelope env = new Envelope(new Message("orders", TEXT.getBytes(StandardCharsets.UTF_8)));
        env.syncAll(con, send);
        IMgram m = env.getMgram();
        assertEquals(protection, SecurityLogic.getPubAttr(m.getSecurity()));
        return deliver(m);
    }

    /** The sender's converter writes a secure mgram on the wire. */
    byte[] deliver(IMgram m) throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        MgramCreator writer = new MgramCreator();
        Hashtable props = new Hashtable();
        props.put(MgramConstants.MESSAGE_PROTECTION, send);
        props.put(MgramConstants.SECURE_OUTPUT_STREAM, new PluggableSecureOutputStream(os, send));
        writer.initializeConverter(props);
        writer.secureDeliver(m, 3, csc, os, null);
        return os.toByteArray();
    }

    /** The receiving side: reads the mgram through the secure input stream and the digest check. */
    IMgram read(byte[] wire) throws Exception
    {
        ByteArrayInputStream is = new ByteArrayInputStream(wire);
        MgramCreator reader = new MgramCreator();
        Hashtable props = new Hashtable();
        props.put(MgramConstants.MESSAGE_PROTECTION, recv);
        props.put(MgramConstants.SECURE_INPUT_STREAM, new PluggableSecureInputStream(is, recv, new byte[8192]));
        props.put(MgramConstants.CLIENT_SECURITY_CONTEXT, csc);
        reader.initializeConverter(props);
        return reader.createMgram(is);
    }

    @Test
    void privacyAndIntegrityRoundTripAndTamperedDataIsRefused() throws Exception
    {
        assertFalse(send.isSonicCipherSuite());
        byte[] text = TEXT.getBytes(StandardCharsets.UTF_8);

        // INTEGRITY: the body travels in clear with its digest; one changed byte is refused
        byte[] integrity = wire(1);
        assertArrayEquals(text, read(integrity.clone()).getRawBody());
        int at = indexOf(integrity, "protected tea".getBytes(StandardCharsets.UTF_8));
        assertTrue(at > 0);
        integrity[at] ^= 0x20;
        assertThrows(ESecurityGeneralException.class, () -> read(integrity));

        // PRIVACY: the body is not on the wire in clear, and comes back whole
        byte[] privacy = wire(2);
        assertEquals(-1, indexOf(privacy, "protected tea".getBytes(StandardCharsets.UTF_8)));
        IMgram back = read(privacy);
        assertEquals("orders", back.getSubject().getSubjectString());
        assertArrayEquals(text, back.getRawBody());

        // the broker's delivery to a client (session key): the payload goes through the pluggable
        // secure streams, encrypted and digested with the session's keys
        IMgram d = progress.message.msg.MgramFactory.getMgramFactory().createMgram(true);
        d.setType((byte) 2);
        d.setSubject(new progress.message.zclient.Subject("orders"), 0);
        d.setBody(text);
        d.setMgramSecure(send);
        d.setSecurityAttribute(SecurityLogic.AttribsFromPublic((byte) 4, (byte) 2));
        byte[] delivered = deliver(d);
        assertEquals(-1, indexOf(delivered, "protected tea".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(text, read(delivered).getRawBody());

        // a changed encrypted byte is refused too (bad padding or a digest mismatch)
        privacy[privacy.length - 20] ^= 0x01;
        assertThrows(ESecurityGeneralException.class, () -> read(privacy));
    }

    @Test
    void secureInputStreamTakesAnArrayReadFirst() throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PluggableSecureOutputStream out = new PluggableSecureOutputStream(os, send);
        out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        out.doFinal();
        PluggableSecureInputStream in = new PluggableSecureInputStream(new ByteArrayInputStream(os.toByteArray()), recv, null);
        in.bytesExpected(os.size());
        byte[] b = new byte[TEXT.length()];
        assertEquals(b.length, in.read(b));
        assertEquals(TEXT, new String(b, StandardCharsets.UTF_8));
    }

    @Test
    void aSuiteKeepsItsSettingsWhenAnotherSuiteIsBuilt() throws Exception
    {
        SonicCipherSuite.getInstance();
        assertEquals("AES/CBC/PKCS5Padding", suite.getCipherTransformation());
        assertEquals(16, suite.getBlockSize());
        IMessageProtection a = AbstractCipherSuite.getNewMessageProtectionInstance(suite), b = AbstractCipherSuite.getNewMessageProtectionInstance(suite);
        byte[] session = a.generateSessionKey(MASTER, 128);
        a.init(1, session);
        b.init(2, session);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PluggableSecureOutputStream out = new PluggableSecureOutputStream(os, a);
        out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        out.doFinal();
        PluggableSecureInputStream in = new PluggableSecureInputStream(new ByteArrayInputStream(os.toByteArray()), b, null);
        in.bytesExpected(os.size());
        byte[] t = new byte[TEXT.length()];
        assertEquals(t.length, in.read(t));
        assertEquals(TEXT, new String(t, StandardCharsets.UTF_8));
    }

    @Test
    void secureStreamsAgreeOnAMessageKey() throws Exception
    {
        byte[] mk = "a message key 16".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PluggableSecureOutputStream out = new PluggableSecureOutputStream(os, send);
        out.setMessageKey(mk.clone());
        out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        out.doFinal();
        PluggableSecureInputStream in = new PluggableSecureInputStream(new ByteArrayInputStream(os.toByteArray()), recv, null);
        in.setMessageKey(mk.clone());
        in.bytesExpected(os.size());
        byte[] b = new byte[TEXT.length()];
        assertEquals(b.length, in.read(b));
        assertEquals(TEXT, new String(b, StandardCharsets.UTF_8));
    }

    @Test
    void secureInputStreamReadsAPayloadAfterALongOne() throws Exception
    {
        // the long payload is more than the stream's buffer, so the cipher holds a block between reads
        byte[] text = TEXT.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PluggableSecureOutputStream out = new PluggableSecureOutputStream(os, send);
        out.write(new byte[20000]);
        out.doFinal();
        int first = os.size();
        out.write(text);
        out.doFinal();
        PluggableSecureInputStream in = new PluggableSecureInputStream(new ByteArrayInputStream(os.toByteArray()), recv, null);
        in.bytesExpected(first);
        assertEquals(first, in.read(new byte[first]));
        byte[] b = new byte[os.size() - first];
        in.bytesExpected(b.length);
        assertEquals(b.length, in.read(b));
        assertEquals(TEXT, new String(b, 0, text.length, StandardCharsets.UTF_8));
        assertEquals(0, in.available());
    }

    @Test
    void secureInputStreamReadsAPayloadOfTwoWholeBuffers() throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PluggableSecureOutputStream out = new PluggableSecureOutputStream(os, send);
        byte[] body = new byte[2 * 16 * 1024 - 8];
        java.util.Arrays.fill(body, (byte) 'x');
        out.write(body);
        out.doFinal();
        PluggableSecureInputStream in = new PluggableSecureInputStream(new ByteArrayInputStream(os.toByteArray()), recv, null);
        in.bytesExpected(os.size());
        byte[] b = new byte[os.size()];
        assertEquals(b.length, in.read(b));
        assertArrayEquals(body, java.util.Arrays.copyOf(b, body.length));
    }

    static int indexOf(byte[] data, byte[] part)
    {
        outer:
        for (int i = 0; i + part.length <= data.length; i++)
        {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
