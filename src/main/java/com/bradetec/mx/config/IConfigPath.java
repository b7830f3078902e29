package com.bradetec.mx.config;

import java.util.Iterator;

/**
 * An IConfigPath is an ordered collection of component strings used to
 * locate an object.
 */
public interface IConfigPath extends Cloneable
{
    /**
     * Returns a fresh copy of this IConfigPath.
     * @return A fresh copy of this IConfigPath.
     */
    public Object clone();
    
    /**
     * Appends each string of the array as a separate component, in array order, and returns this
     * path.
     */
    public IConfigPath append(String[] appendPath);
    
    /**
     * Appends the given IConfigPath to this IConfigPath, using given delimiter.
     * @param  delimiter   The character sequence which separates each path 
     *                     component contained within this IConfigPath.
     * @return This IConfigPath, with the appended path.
     */
    public IConfigPath append(String delimiter);
    
    /**
     * Appends every component of the given path to this one and returns this path.
     */
    public IConfigPath append(IConfigPath appendPath);
    
    /**
     * Adds an empty placeholder component at the end, to be filled later by substitute.
     */
    public IConfigPath appendPlaceholder();
    
    /**
     * Inserts the delimiter-separated components at the given index, shifting later components
     * right.
     */
    public IConfigPath insert(int idx, String delimiter);
    
    /**
     * Inserts the array's strings as components starting at the given index.
     */
    public IConfigPath insert(int idx, String[] appendPath);

    /**
     * Inserts the given path's components starting at the given index.
     */
    public IConfigPath insert(int idx, IConfigPath appendPath);
    
    /**
     * Returns the component at index zero.
     */
    public String getFirstComponent();

    /**
     * Returns a String representing the path component at the given index.
     * @param index The index of the desired component.
     * @return A String representing the path component at the given index.
     */
    public String getComponent(int index);

    /**
     * Sets the path component at the given index. Index not to be greater
     * than max index of the path.
     * @param index The index of the desired component.
     */
    public void setComponent(int index, String componentStr);

    /**
     * Inserts the path component at the given index.
     * @param index The index of where components is to be inserted.
     */
    public void insertComponent(int index, String componentStr);

    /**
     * Removes the path component from the given index.
     * @param index The index of where components is to be removed.
     */
    public void removeComponent(int index);

    /**
     * Returns a String representing the last path component.
     * @return A String representing the last path component.
     */
    public String getLastComponent();
    
    /**
     * Fills placeholder components with the given value.
     */
    public IConfigPath substitute(String substitute);
    
    /**
     * Fills placeholder components in order with the array's values.
     */
    public IConfigPath substitute(String[] substitute);
    
    /**
     * Returns the components from startComponent to the end as a new path.
     */
    public IConfigPath subPath(int startComponent);
    
    /**
     * Returns the components from startComponent up to endComponent as a new path.
     */
    public IConfigPath subPath(int startComponent, int endComponent);
   
    /**
     * Iterates the components as strings in path order.
     */
    public Iterator iterator();
    
    /**
     * Returns the number of path components in this IConfigPath.
     * @return The number of path components in this IConfigPath.
     */
    public int size();
    
    /**
     * Returns a string representation of path, using "/" as delimiter.
     * @return A string representation of path, using "/" as delimiter.
     */
    public String toString();
}
