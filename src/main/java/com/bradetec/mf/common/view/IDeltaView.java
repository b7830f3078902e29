package com.bradetec.mf.common.view;

/**
 * The changes made to the view in one update, sent to the directory service to be stored.
 */
public interface IDeltaView
{
}
