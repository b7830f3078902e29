package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;

import java.io.File;
import java.util.Date;

import javax.naming.Context;

/**
 * What the container gives a hosted component: its name and configuration, notifications,
 * logging, error state, task scheduling, attribute change handlers and metrics management.
 * Severity and error levels run from 1 (most severe) upward.
 */
public interface IComponentContext
{
    /** A read-only naming context over the directory. */
    public Context getInitialContext();

    public ICanonicalName getComponentName();

    /** The component's own configuration. */
    public IElement getConfiguration(boolean acceptChanges);

    /**
     * With acceptChanges, later changes of this configuration reach the component's
     * handleElementChange.
     */
    public IElement getConfiguration(String configID, boolean acceptChanges);

    public IElement getConfiguration(String configID, boolean acceptChanges, boolean alwaysFromDS);

    /**
     * configIDs and acceptChanges are parallel arrays, one flag per ID.
     */
    public IElement[] getConfigurations(String[] configIDs, boolean[] acceptChanges);

    /** The configurations in a directory. */
    public IElement[] getConfigurations(String dirName, boolean acceptChanges);

    /** A configuration stored as a file of the directory file system. */
    public IElement getFSConfiguration(String path, boolean notify);

    public IElement getFSConfiguration(String path, boolean notify, boolean alwaysFromDS);

    public IElement[] getFSConfigurations(String[] paths, boolean notify);

    /**
     * Returns the file's current configuration; its later changes reach the component's
     * handleFileChange.
     */
    public IElement registerFileChangeInterest(String path);

    /**
     * Ends the file change interest registered for the same path.
     */
    public void unregisterFileChangeInterest(String path);

    public IElement getContainerConfiguration(boolean acceptsChanges);

    public IAttributeSet getDeploymentParameters();

    /** A directory private to the component under the given base directory. */
    public String getPrivateSubDir(String baseDir);

    /** A local copy of a file named by a URL or a directory file system path. */
    public File getLocalFile(String path) throws MFException;

    /**
     * severityLevel uses the scale above, 1 being the most severe.
     */
    public INotification createNotification(short category, String subCategory, String eventName, int severityLevel);

    public void sendNotification(INotification notification);

    public void logMessage(String message, int severityLevel);

    public void logMessage(String message, Throwable exception, int severityLevel);

    public void logMessage(Throwable exception, int severityLevel);

    /**
     * errorLevel uses the same scale as severities, 1 being the most severe.
     */
    public boolean registerErrorCondition(String errorMessage, int errorLevel);

    public void clearErrorCondition();

    public void scheduleTask(Runnable task, Date startTime);

    /**
     * Pass the same Runnable instance that was given to scheduleTask.
     */
    public void cancelTask(Runnable task);

    public void registerAttributeChangeHandler(AttributeName name, IAttributeChangeHandler handler);

    /**
     * Unregistering takes the attribute name only, not the handler.
     */
    public void unregisterAttributeChangeHandler(AttributeName name);

    public void fireAttributeChangeHandlers();

    /** Sets up the metrics manager of the component for the metrics it offers. */
    public IMetricsRegistrar initMetricsManagement(IMetricInfo[] metricInfos);

    /**
     * The connection is passed and returned as Object; any exception may be thrown.
     */
    public Object setFaultDetectionConnection(Object jmsConnection) throws Exception;
}
