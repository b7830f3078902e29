/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bradetec.mf.framework.agent;

class ContainerFTClosure
{
}
