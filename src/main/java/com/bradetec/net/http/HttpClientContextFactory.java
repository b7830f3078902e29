/*
 * Builds HTTP client contexts only for security contexts whose app id starts with the HTTP handler
 * prefix; creating the factory enables the context manager.
 */
package com.bradetec.net.http;

import progress.message.broker.AgentConnection;
import progress.message.broker.ClientContextFactory;
import progress.message.broker.IClientContext;
import progress.message.zclient.ClientSecurityContext;

public class HttpClientContextFactory implements ClientContextFactory {

  public HttpClientContextFactory() {
    HttpClientContextManager.getInstance().enable();
  }

  public IClientContext createContext(long clientId,
				      ClientSecurityContext csc,
				      AgentConnection conn) {
    String appid = csc.getAppid();
    // Any other app id, or a null one, yields null.
    if (appid != null && appid.startsWith(HttpProtocolHandler.getAppIdPrefix()))
      return new HttpClientContext(clientId, csc, null);
    else
      return null;
  }
}
