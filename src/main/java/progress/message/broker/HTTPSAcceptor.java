package progress.message.broker;

import java.util.Properties;

import progress.message.net.ESocketConfigException;

/**
 * HTTP tunnelling acceptor over SSL: an HTTP acceptor on the "https" protocol, whose SSL settings
 * come from the acceptor properties.
 */
public class HTTPSAcceptor extends HTTPAcceptor
{
	/** Construct an HTTPS acceptor for the given URL. */
	public HTTPSAcceptor(String name, String url, String externalUrl, Properties properties) throws ESocketConfigException
	{
		// Differs from HTTPAcceptor only in passing "https" as the protocol. Name, URLs and
		// properties go through unchanged.
		super(name, url, externalUrl, "https", properties);
	}
}
