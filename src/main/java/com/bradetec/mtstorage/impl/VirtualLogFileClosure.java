/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.bradetec.mtstorage.impl;

class VirtualLogFileClosure
{
}
