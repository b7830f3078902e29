package com.bradetec.mx.config;

/**
 * A free-text annotation kept with a config element.
 */
public interface IAnnotationExtension
{
    /**
     * Any string is accepted; this interface gives the annotation no structure.
     */
    public void setAnnotation(String annotation);

    public String getAnnotation();
}
