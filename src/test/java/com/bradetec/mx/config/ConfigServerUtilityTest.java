package com.bradetec.mx.config;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

/**
 * The ConfigAdmin operations on a directory service (a mock here): import a type and a bean
 * document, export the bean back, and refuse a second import of the same bean.
 */
class ConfigServerUtilityTest
{
    /**
     * JUnit 5 makes a new instance for each test, so every test starts with fresh mocks.
     */
    final IDirectoryFileSystemService ds = mock(IDirectoryFileSystemService.class, withSettings().extraInterfaces(IDirectoryAdminService.class));
    final IDSTransaction txn = mock(IDSTransaction.class);

    ConfigServerUtility connect() throws Exception
    {
        when(ds.createTransaction()).thenReturn(txn);
        // Null meta attributes mean no element exists at any path. Imports are then allowed, and
        // exports find nothing.
        when(ds.getMetaAttributes(anyString())).thenReturn(null);
        ConfigServerUtility csu = new ConfigServerUtility();
        csu.connect(ds, true);
        return csu;
    }

    @Test
    void importTypeImportAndExportBean(@TempDir Path dir) throws Exception
    {
        ConfigServerUtility csu = connect();

        IConfigType[] types = csu.importType(getClass().getResource("/schema/mq/mq.xsd").getPath(), "urn:mq:config", false);
        // Only a lower bound on the number of types the MQ schema yields.
        assertTrue(types.length > 30);
        Path bean = dir.resolve("queues.xml");
        Files.write(bean, ("<MQ_QUEUES name=\"/Brokers/b1/Queues\" version=\"105\"><QUEUES>"
            + "<queue name=\"orders\"><QUEUE_NAME>orders</QUEUE_NAME><QUEUE_MAX_SIZE>500</QUEUE_MAX_SIZE></queue>"
            + "</QUEUES></MQ_QUEUES>").getBytes(StandardCharsets.UTF_8));
        IConfigBean imported = csu.importBean(bean.toString(), false);
        assertEquals("MQ_QUEUES", imported.getConfigType().getName());
        // Exactly one element is created in the transaction for the imported bean.
        verify(txn).addCreateElement(any());

        Path out = dir.resolve("out.xml");
        csu.exportBean("/Brokers/b1/Queues", out.toString());
        String xml = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<QUEUE_MAX_SIZE>500</QUEUE_MAX_SIZE>"), xml);

        // Non-null meta attributes now mark the bean as present, so a second import is refused
        // with this key.
        when(ds.getMetaAttributes("/Brokers/b1/Queues")).thenReturn(new HashMap());
        assertEquals("csu-import-bean-exists",
                     assertThrows(ConfigServiceException.class, () -> csu.importBean(bean.toString(), false)).getKey());
    }

    @Test
    void exportOfAMissingBeanIsRefused(@TempDir Path dir) throws Exception
    {
        ConfigServerUtility csu = connect();
        // With the meta attributes stubbed to null, the bean counts as missing.
        assertEquals("cs-export-cb-does-not-exist", assertThrows(ConfigServiceException.class,
                     () -> csu.exportBean("/Brokers/b1/Queues", dir.resolve("out.xml").toString())).getKey());
    }

    @Test
    void referencesToMissingBeansAreRemovedAfterImport(@TempDir Path dir) throws Exception
    {
        ConfigServerUtility csu = connect();
        csu.importType(getClass().getResource("/schema/mf/mf.xsd").getPath(), "urn:mf:config", false);
        // CONFIG_REF names /nowhere/HM, which is never created.
        Files.write(dir.resolve("c1.xml"), ("<MF_CONTAINER name=\"/Containers/c1\" version=\"105\"><COMPONENTS>"
            + "<entry name=\"HM\"><AUTO_START>true</AUTO_START><CONFIG_REF>/nowhere/HM</CONFIG_REF></entry>"
            + "</COMPONENTS></MF_CONTAINER>").getBytes(StandardCharsets.UTF_8));
        csu.importBeanPath(dir.toString(), false);
        ArgumentCaptor<IDirElement> created = ArgumentCaptor.forClass(IDirElement.class);
        verify(txn).addCreateElement(created.capture());
        // Loading c1 returns a clone of the element just created, so the repair sees the stored
        // reference.
        when(ds.getFSElement(eq("/Containers/c1"), anyBoolean(), anyBoolean())).thenAnswer(i -> created.getValue().createWritableClone());
        // Exactly one dangling reference is found, and its repair is written as one update.
        assertEquals(1, csu.repairDanglingBeanReferences());
        verify(txn).addUpdateElement(any(), eq(true));
        IAttributeMap entry = (IAttributeMap) csu.getConfigServer().loadConfigElement("/Containers/c1")
            .getAttribute(ConfigFactory.createConfigPath("COMPONENTS.HM"));
        // Only the reference is dropped. Its sibling AUTO_START stays.
        assertNull(entry.get("CONFIG_REF"));
        assertEquals(Boolean.TRUE, entry.get("AUTO_START"));
    }
}
