package com.bradetec.mf.mgmtapi.runtime.impl;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.runtime.impl.RemoteCallResult;
import com.bradetec.mf.common.runtime.impl.RemoteCallResultWithData;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.MFProxyFactory;
import com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy;

import java.nio.file.*;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

class HostManagerProxyTest {

    // putFiles zips the local tree and sends the bytes; getFiles expands bytes it receives.
    @Test
    void putFilesSendsAZipThatGetFilesExpands(@TempDir Path dir) throws Exception {
        JMSConnectorClient connector = mock(JMSConnectorClient.class);
        // The proxy reaches the host manager only through this mocked connector.
        IHostManagerProxy proxy = MFProxyFactory.createHostManagerProxy(connector, new ObjectName("D.C:ID=HOST MANAGER"));
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/a.txt"), "hello");
        // Every bytesToFile call reports success.
        when(connector.invoke(any(), eq("bytesToFile"), any(), any())).thenReturn(new RemoteCallResult(true, null));

        // A missing source fails before anything is sent. The verify below expects exactly one
        // bytesToFile call.
        assertFalse(proxy.putFiles(dir.resolve("missing").toString(), "x", true).isSuccessful());
        assertTrue(proxy.putFiles(dir.resolve("conf").toString(), "remote", true).isSuccessful());
        ArgumentCaptor<Object[]> sent = ArgumentCaptor.forClass(Object[].class);
        verify(connector).invoke(any(), eq("bytesToFile"), sent.capture(), any());

        // The zip bytes are the first argument of bytesToFile.
        byte[] zip = (byte[]) sent.getValue()[0];
        when(connector.invoke(any(), eq("fileToBytes"), any(), any())).thenReturn(new RemoteCallResultWithData(true, null, zip));
        // Entries are stored relative to conf, so a.txt lands directly in copy.
        assertTrue(proxy.getFiles("remote", dir.resolve("copy").toString(), false).isSuccessful());
        assertEquals("hello", Files.readString(dir.resolve("copy/a.txt")));
        // The same call fails the second time, when copy already holds a.txt.
        assertFalse(proxy.getFiles("remote", dir.resolve("copy").toString(), false).isSuccessful());
    }
}
