package com.bradetec.mx.config;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ConfigAdmin operations on a directory service (a mock here): import a type and a bean
 * document, export the bean back, and refuse a second import of the same bean.
 */
class ConfigServerUtilityTest
{
    @Test
    void importTypeImportAndExportBean(@TempDir Path dir) throws Exception
    {
        IDirectoryFileSystemService ds = mock(IDirectoryFileSystemService.class, withSettings().extraInterfaces(IDirectoryAdminService.class));
        IDSTransaction txn = mock(IDSTransaction.class);
        when(ds.createTransaction()).thenReturn(txn);
        when(ds.getMetaAttributes(anyString())).thenReturn(null);
        ConfigServerUtility csu = new ConfigServerUtility();
        csu.connect(ds, true);

        IConfigType[] types = csu.importType(getClass().getResource("/schema/mq/mq.xsd").getPath(), "urn:mq:config", false);
        assertTrue(types.length > 30);
        Path bean = dir.resolve("queues.xml");
        Files.write(bean, ("<MQ_QUEUES name=\"/Brokers/b1/Queues\" version=\"105\"><QUEUES>"
            + "<queue name=\"orders\"><QUEUE_NAME>orders</QUEUE_NAME><QUEUE_MAX_SIZE>500</QUEUE_MAX_SIZE></queue>"
            + "</QUEUES></MQ_QUEUES>").getBytes(StandardCharsets.UTF_8));
        IConfigBean imported = csu.importBean(bean.toString(), false);
        assertEquals("MQ_QUEUES", imported.getConfigType().getName());
        verify(txn).addCreateElement(any());

        Path out = dir.resolve("out.xml");
        csu.exportBean("/Brokers/b1/Queues", out.toString());
        String xml = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<QUEUE_MAX_SIZE>500</QUEUE_MAX_SIZE>"), xml);

        when(ds.getMetaAttributes("/Brokers/b1/Queues")).thenReturn(new HashMap());
        assertEquals("csu-import-bean-exists",
                     assertThrows(ConfigServiceException.class, () -> csu.importBean(bean.toString(), false)).getKey());
    }
}
