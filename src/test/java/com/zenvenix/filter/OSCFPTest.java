package com.zenvenix.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvenix.Database;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSCFPTest {
    @TempDir File dir;

    /** A plain class made persistence-capable stores and loads its fields. */
    @Test
    void enhancedClassStoresAndLoads() throws Exception {
        File src = new File(dir, "zq/Item.java");
        src.getParentFile().mkdirs();
        Files.writeString(src.toPath(), "package zq; public class Item { String name; long big; Item next;"
                + " public Item(String n, long b, Item x) { name = n; big = b; next = x; }"
                + " public String name() { return name; } public long big() { return big; }"
                + " public Item next() { return next; } public void setBig(long b) { big = b; } }");
        File plain = new File(dir, "plain");
        File out = new File(dir, "out");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-d", plain.getPath(), src.getPath()));
        // Zero means success; the enhanced class and a generated ItemClassInfo go under out.
        assertEquals(0, new OSCFP().filter(new String[] {"-pc",
                new File(plain, "zq/Item.class").getPath(), "-dest", out.getPath()}));
        assertTrue(new File(out, "zq/ItemClassInfo.class").isFile());

        // The parent is the test's loader, so persistence classes are the same ones the test uses;
        // the context loader is set so class-name lookups reach zq classes.
        ClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()}, getClass().getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> item = loader.loadClass("zq.Item");
        Object second = item.getConstructors()[0].newInstance("pear", 4L, null);
        // 3000000000 is beyond int range, so the check at the end shows the long field is stored
        // in full.
        Object first = item.getConstructors()[0].newInstance("apple", 3000000000L, second);
        assertTrue(first instanceof IPersistent);

        String path = new File(dir, "e.odb").getPath();
        Session s = Session.create(null, null);
        s.join();
        Database db = Database.create(path, Database.allRead | Database.allWrite);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        db.createRoot("items", first);
        t.commit();
        db.close();
        db = Database.open(path, ObjectStore.OPEN_UPDATE);
        t = Transaction.begin(ObjectStore.UPDATE);
        // A change to a non-root object reached through next, in a new transaction after
        // reopening, must also be written at commit.
        Object root = db.getRoot("items");
        Object next = item.getMethod("next").invoke(root);
        item.getMethod("setBig", long.class).invoke(next, 9L);
        t.commit();
        t = Transaction.begin(ObjectStore.READONLY);
        root = db.getRoot("items");
        assertEquals("apple", item.getMethod("name").invoke(root));
        assertEquals(3000000000L, item.getMethod("big").invoke(root));
        assertEquals(9L, item.getMethod("big").invoke(item.getMethod("next").invoke(root)));
        t.commit();
        db.close();
        s.terminate();
    }
}
