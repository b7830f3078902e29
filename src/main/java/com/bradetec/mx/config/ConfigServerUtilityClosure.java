/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.bradetec.mx.config;

class ConfigServerUtilityClosure
{
}
