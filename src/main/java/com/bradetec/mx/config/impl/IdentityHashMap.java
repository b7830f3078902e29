package com.bradetec.mx.config.impl;

/**
 * Keys compare by reference (==), not equals(); code in this package naming IdentityHashMap gets
 * this class.
 */
class IdentityHashMap extends java.util.IdentityHashMap {}
