package com.bradetec.mx.config;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mx.config.impl.ConfigBeanDocument;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeImpl;
import com.bradetec.mx.config.impl.InitialValuesImpl;

import java.io.File;
import java.util.Iterator;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of typed config beans: attributes are checked against the config types parsed from a schema. */
class ConfigTypeRulesTest
{
    static IConfigServer typedServer() throws Exception
    {
        IConfigServer cs = new ConfigServer();
        // TestTypes.xsd is resolved relative to this class's package on the classpath.
        cs.parseConfigTypes("urn:test", new File(ConfigTypeRulesTest.class.getResource("TestTypes.xsd").toURI()).getPath());
        return cs;
    }

    @Test
    void undeclaredAttributesAndFacetViolationsAreRefused() throws Exception
    {
        IConfigBean bean = typedServer().createConfigBean("/c/c1", "MF_CONTAINER", "105");
        // Attributes not declared by the config type are refused with a fixed key and message.
        ConfigAttributeException e = assertThrows(ConfigAttributeException.class, () -> bean.setAttribute("NOPE", "x"));
        assertEquals("config-attr-not-defined", e.getKey());
        assertEquals("NOPE: The attribute NOPE is not defined by the config type", e.getMessage());
        e = assertThrows(ConfigAttributeException.class, () -> bean.setAttribute("MAX_THREADS", Integer.valueOf(0)));
        // The message carries the schema validator's minInclusive error: 0 lies below the type's
        // lower bound.
        assertTrue(e.getMessage().startsWith("MAX_THREADS: cvc-minInclusive-valid: Value '0' is not facet-valid"), e.getMessage());
        bean.setAttribute("MAX_THREADS", Integer.valueOf(5));
        assertEquals(Integer.valueOf(5), bean.getAttribute("MAX_THREADS"));
    }

    @Test
    void requiredAttributesAreCheckedBeforeStoring() throws Exception
    {
        IConfigBean bean = typedServer().createConfigBean("/c/c1", "MF_CONTAINER", "105");
        // CONTAINER_NAME is required, so validateComplete fails until it is set.
        assertEquals("am-validate-complete-req-attr-missing",
                     assertThrows(ConfigAttributeException.class, bean::validateComplete).getKey());
        bean.setAttribute("CONTAINER_NAME", "c1");
        bean.validateComplete();
    }

    @Test
    void hexBinaryDefaultIsTheDecodedValue() throws Exception
    {
        IConfigBean bean = typedServer().createConfigBean("/c/hm", "MF_HOST_MANAGER", "105");
        // The default comes back as decoded bytes, not as its hex text.
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, (byte[]) bean.getAttribute("KEY"));
    }

    @Test
    void aValueMatchingThePatternsOfItsTypeIsAccepted() throws Exception
    {
        IConfigBean bean = typedServer().createConfigBean("/c/hm", "MF_HOST_MANAGER", "105");
        bean.setAttribute("CODE", "ab");
        assertEquals("ab", bean.getAttribute("CODE"));
    }

    @Test
    void removingThroughTheValuesIteratorRemovesThatEntry() throws Exception
    {
        IConfigBean bean = typedServer().createConfigBean("/c/c1", "MF_CONTAINER", "105");
        bean.setAttribute("CONTAINER_NAME", "c1");
        // The values iterator is a live view: its remove deletes the attribute from the bean.
        Iterator values = bean.values().iterator();
        assertEquals("c1", values.next());
        values.remove();
        assertNull(bean.getAttribute("CONTAINER_NAME"));
    }

    @Test
    void beanDocumentRoundTrip() throws Exception
    {
        IConfigServer cs = typedServer();
        IConfigBean bean = cs.createConfigBean("/c/c1", "MF_CONTAINER", "105");
        bean.setAttribute("CONTAINER_NAME", "c1");
        bean.setAttribute("MAX_THREADS", Integer.valueOf(7));
        // Parsed with the same server, so the bean's type resolves from the schema already loaded.
        IConfigBean copy = ConfigBeanDocument.parseContent(bean.toXML(), cs);
        assertEquals("/c/c1", copy.getName());
        assertEquals(Integer.valueOf(7), copy.getAttribute("MAX_THREADS"));
        assertEquals("c1", copy.getAttribute("CONTAINER_NAME"));
    }

    @Test
    void beanDocumentKeepsTheAnnotation() throws Exception
    {
        IConfigServer cs = typedServer();
        IConfigBean bean = cs.createConfigBean("/c/c1", "MF_CONTAINER", "105");
        bean.setAnnotation("made by hand");
        assertEquals("made by hand", ConfigBeanDocument.parseContent(bean.toXML(), cs).getAnnotation());
    }

    @Test
    void typeStaysCachedWhenGivenItsOwnNameAndVersion() throws Exception
    {
        IConfigServer cs = typedServer();
        ConfigTypeImpl type = (ConfigTypeImpl) cs.loadConfigType("MF_CONTAINER", "105");
        // Setting the same name and version again must not drop the type from the cache.
        type.setName("MF_CONTAINER");
        assertSame(type, cs.loadConfigType("MF_CONTAINER", "105"));
        type.setVersion("105");
        assertSame(type, cs.loadConfigType("MF_CONTAINER", "105"));
    }

    @Test
    void initialValuesKeepTheLastValueSetThroughSaveAndRemove(@TempDir Path dir) throws Exception
    {
        IConfigServer cs = typedServer();
        IConfigPath name = ConfigFactory.createConfigPath("CONTAINER_NAME");
        IInitialValues iv = new InitialValuesImpl("MF_CONTAINER", "105", cs);
        iv.set(name, "c1");
        // The second set replaces the first. "a&b" holds an XML special character that must
        // survive the save and load.
        iv.set(name, "a&b");
        iv.saveAs(dir.resolve("c.iv").toFile());
        IInitialValues loaded = new InitialValuesImpl(dir.resolve("c.iv").toFile(), cs);
        assertEquals("a&b", loaded.get(name));
        // Removing a value leaves the type of the initial values intact.
        loaded.remove(name);
        assertEquals("MF_CONTAINER", loaded.getType());
    }
}
