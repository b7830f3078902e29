/*
 * Logical notes exposing a dbkey, which DeleteLogicalNote leaves zero when absent.
 */
package com.bradetec.mtstorage.impl;

interface IVisibleDbkLogicalNote {
    public long getDbk();
}
