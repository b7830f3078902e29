package com.zenvenix;

/** A persistent class written by hand the way the postprocessor writes one. */
public class TestPerson extends Persistent {
    public String name;
    public int age;

    public TestPerson(String name, int age) { this.name = name; this.age = age; }
    /**
     * Leaves the fields at their defaults; initializeContents fills them.
     */
    public TestPerson(ClassInfo ci) { }

    /**
     * fetch before every read and dirty before every write, so loaded fields are present and
     * changes are stored at commit.
     */
    public String getName() { fetch(this); return name; }
    public void setName(String n) { dirty(this); name = n; }
    /** Hashed collections keep the hash code, so it must not change across sessions. */
    public int hashCode() { fetch(this); return age; }

    private static ClassInfo ci() { return ClassInfo.get(TestPerson.class); }
    /**
     * Field numbers 1 and 2 must be the same here and in flushContents.
     */
    public void initializeContents(GenericObject go) { name = go.getStringField(1, ci()); age = go.getIntField(2, ci()); }
    public void flushContents(GenericObject go) { go.setStringField(1, name, ci()); go.setIntField(2, age, ci()); }
    /**
     * Resets the fields to the same values a Java default would give.
     */
    public void clearContents() { name = null; age = 0; }
}
