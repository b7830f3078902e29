// Stand-in for the class of this name in a monitoring agent's interceptor SDK (no registry serves
// it): a plain in-memory model with only the members the project calls; it reports to no agent.
package com.actional.lg.interceptor.sdk;

/** An interaction on the sending side. */
public class ClientInteraction extends Interaction
{
}
