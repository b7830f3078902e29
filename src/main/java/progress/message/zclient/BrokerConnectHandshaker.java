package progress.message.zclient;

import com.bradetec.security.pass.broker.ConnectionException;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.broker.UnauthenticatedException;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pcs.CipherSuiteInfo;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.StringUtil;

//=======================================================================
//	
//	Class: 		BrokerConnectHandshaker
//
//	Description:
//		
//		Contains all of the messy details of processing the connect
//		handshake on the broker side. 
//
//=======================================================================

public final class BrokerConnectHandshaker extends ConnectHandshaker
{
	private IAuthentication m_authenticationSPI        = null;
	private boolean m_isAuthenticationSPIEnabled = false;

	public BrokerConnectHandshaker(BaseConnection con)
	{
		super( con );
	}

	public static final IMgram buildBrokerRedirectedReply(String newBrokerURL) 
		throws IOException 
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Subtype 9 marks a redirect; with a null URL the body is only this byte.
		bos.write( 9 );
		DataOutputStream dos = new DataOutputStream( bos );

		if ( newBrokerURL != null )
			dos.writeUTF( newBrokerURL );

	    // Flush so the URL written through dos is in bos before its bytes are taken.
	    dos.flush();

		return MgramFactory.getMgramFactory().buildConnectMgram( bos.toByteArray(), 0 );
	}

	@Override
	public void handleConnectMgram( IMgram m )
		throws EInauthenticClient, EInauthenticBroker,
			   EUnexpectedMgram, EMgramFormatError,
			   EInvalidCipherSuiteException
	{
		switch( m_state )
		{
			// initial state, waiting for client hello
			case 1:
				verifySubtype( m, 3 );

				// all valid client hello mgrams will result in
				// a client hello response mgram
				readClientInfo( m );

				m_pwKey = new byte[ 8 ];

				// With neither a known user nor an SPI to consult, the client is rejected at once.
				if ( m_user == null && m_isAuthenticationSPIEnabled == false )
				{
					String s = prAccessor.getString( "STR121" );
					s += ". " + prAccessor.getString( "STR192" );
					throw new EInauthenticClient( s );
				}
				else if ( m_user != null && m_user.isInternalPrincipal() )
				{
					// internal user: the key is taken from its test pattern
			 		byte[] testPattern = m_user.getTestPattern();
					// Bytes 6 to 13 of the test pattern become the 8-byte key, so the pattern must
					// hold at least 14 bytes.
					System.arraycopy(testPattern, 6, m_pwKey, 0, 8);
				}
				else if ( m_user != null && m_isAuthenticationSPIEnabled )
				{
					// external user: authentication is left to the SPI
					m_user = null;
				}

				// start or continue the security handshake
				if ( m_active )
				{
					// On an active connection the handshake continues in state 2 instead of
					// starting security here.
					m_state = 2;
				}
				else
				{
					if ( m_securityEnabled ) 
					{
						processSecurity();
					}
					else 
					{
						// no security
						m_sender.send( buildSecDisabledMgram() );
						m_state = 5;				
					}
				}
				break;

			// waiting for the password requested from the client
			case 6:
			{
				if ( compareSubtype( m, 11 ) == true )
				{
					//
					// this mgram carries the password as <length, data>
					//
				
					if ( m_isAuthenticationSPIEnabled && m_authenticationSPI != null )
					{
						// Internal users can reach state 6 without taking the SPI path; their
						// password mgram leaves the state unchanged here.
						if ( m_user == null || m_user.isInternalPrincipal() == false )
						{
							// password in <length, data> format
							ByteArrayInputStream bis = new ByteArrayInputStream( m.getRawBody(), 
								1, m.getBodyLength() - 1 );
							DataInputStream dis = new DataInputStream( bis );

							try
							{
								// get password length
								int i = dis.readInt();
								// The length comes from the client, so it is checked against the
								// bytes left in the body before allocating. A negative value or
								// one past the end is rejected, instead of raising an allocation
								// error or leaving a short read.
								if ( i < 0 || i > dis.available() )
								{
									// length does not fit the rest of the mgram
									m_transformedPassword = null;
									throw new EInauthenticClient();
								}
								byte[] psw = new byte[ i ];
								dis.read( psw, 0, i );


								if ( psw != null )
								{
									m_transformedPassword = psw;
								}
							}
							catch( IOException ex )
							{
								// failed to read password
								m_transformedPassword = null;
								throw new EInauthenticClient( ex.getMessage() );
							}
							catch( ArrayIndexOutOfBoundsException ex )
							{
								// failed to read password
								m_transformedPassword = null;
								throw new EInauthenticClient( ex.getMessage() );
							}

							// The SPI sees uids with '.' where the broker keeps '$'; the name is
							// mapped back before the user is built.
							String uid = m_uid.replace( '$', '.' );

							try
							{									
								// the credential follows the first 20 bytes
								int credentialSize = m_transformedPassword.length - 20;
								byte[] credential = new byte[credentialSize];
								System.arraycopy(m_transformedPassword, 20, credential, 0, credential.length);

								IPasswordUser passwordUser = 
									m_authenticationSPI.authenticate( uid, credential, m_peerCertChain );

								String[] externalGroups = null;
								if ( passwordUser != null )
									externalGroups = passwordUser.getGroups(); 
								
								ArrayList newExternalGroups = new ArrayList();
							
								if ( externalGroups != null && externalGroups.length > 0 )
								{
									for ( int i=0; i < externalGroups.length; i++ )
										newExternalGroups.add( externalGroups[i] );
								}

								if ( passwordUser != null )
								{
									// The SPI may return a different name, which replaces the one
									// the client sent.
									m_uid = passwordUser.getName();
								}

								m_uid = m_uid.replace( '.', '$' );
								m_user = new ProgressPasswordUser( m_uid, m_transformedPassword );
								m_user.setInternalPrincipal( false );
								m_user.setExternalGroups( newExternalGroups );
								// The master secret is keyed with the whole password block,
								// including the 20 bytes withheld from the SPI.
								m_sender.send( sendMasterSecret( m_transformedPassword ) );
								m_state = 5;
							}
							catch( ConnectionException e )
							{
								throw new EInauthenticClient( e.getMessage() );
								
							}
							catch( UnauthenticatedException e )
							{
								throw new EInauthenticClient( e.getMessage() );
							}
							catch( Exception e )
							{
								throw new EInauthenticClient( e.getMessage() );
							}
							catch( Throwable e )
							{
								throw new EInauthenticClient( e.getMessage() );
							}
						}
					}
				}
				else if ( compareSubtype( m, 13 ) == true )
				{
					// read the error string
					ByteArrayInputStream bis = new ByteArrayInputStream( m.getRawBody(), 
						1, m.getBodyLength() - 1 );
					DataInputStream dis = new DataInputStream( bis );
					String errorMsg = null;

					try
					{
						errorMsg = dis.readUTF();
					}
					catch( IOException e )
					{
						throw new EInauthenticClient( e.getMessage() );
					}
					// The state is marked failed before throwing, so no later mgram continues this
					// handshake.
					m_state = 8;
					throw new EInauthenticClient( errorMsg );
				}
				else
				{
					super.handleConnectMgram( m );
				}
				
				break;
			}

			default:
				super.handleConnectMgram( m );
				break;
			
		}
	}

	//
	// Builds the hello mgram sent by the broker. The first payload byte
	// marks it as a hello; the second carries the session version.
	//
	public static final IMgram buildBrokerHello( byte sessionVer )
	{
		byte payload[] = new byte[ 2 ];
		payload[0] = 2;
		payload[1] = sessionVer;

		return MgramFactory.getMgramFactory().buildConnectMgram( payload, 0 );
	}

	public final IMgram buildSuccessMgram( ConnectData cd ) 
		throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Subtype 7, then the key bit size, the connect data and, for newer clients, the broker
		// parameters.
		bos.write( 7 );

		DataOutputStream dos = new DataOutputStream( bos );

		// write the expected session key bit size as an integer
		dos.writeInt( SessionConfig.getKeyBits() );

		// write the connect parameters
		cd.writeToStream( dos, (short) -1 );

		// write the broker connect parameters if the client indicated that it could
		// handle them
		if ( m_incomingClientVer >= 27 )
		{
			m_brokerParameters.serialize( dos );
		}
		
		// flush before taking the bytes
		dos.flush();

		return MgramFactory.getMgramFactory().buildConnectMgram( bos.toByteArray(), 0 );
	}

	public ClientConnectParms getClientConnectParms()
	{
		return m_clientParameters;
	}

	public void setBrokerConnectParms( BrokerConnectParms parms )
	{
		m_brokerParameters = parms;
	}

	public final String getAppid()
	{
		return m_appid;
	}

	public final String getClientData()
	{
		return m_clientData;
	}
	
	//
	// Called to check if the first clienthello mgram in the
	// handshake shows up.
	// Return false if the mgram is not a clienthello.
	//
	public final boolean isClientHello( IMgram m )
		throws EBrokerVersionMismatch, EMgramFormatError
	{
		if ( compareSubtype( m, 1 ) == true )
		{
			try
			{
				// Byte 1 of the body is the session version; a body too short to hold it falls
				// into the catch below.
				m_incomingClientVer = m.getRawBody()[1];

				boolean isSupported = false;
				for( int i = SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length - 1; i > -1 ; i-- )
				{
					if ( m_incomingClientVer == SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[i] )
					{
						isSupported = true;
						break;
					}
				}

				// throw if the client version is not supported by the broker
				if ( isSupported == false )
				{
					throw new EBrokerVersionMismatch( 
						32,
						m.getRawBody()[1] );
				}

			}
			catch( ArrayIndexOutOfBoundsException e )
			{
				// the client didn't specify a correct client hello mgram
				throw new EBrokerVersionMismatch( 
					32,
					23 );
			}

			// First byte = 1 indicates clienthello subtype;
			// the second byte is the session version.
			if ( m.getBodyLength() > 2 )
			{
				// the client wants to specify additional connect info
				DataInput dis = m.getPayloadInputStreamHandle();

				try 
				{
					// advance past the constant message type and session version
					dis.readByte();
					dis.readByte();

					// read in the load balancing flags
					short lflags = dis.readShort();

					// Flag bits: 1 load balancing, 2 fault tolerance, 4 resumed connection, 8
					// client data follows, 0x10 client parameters follow.
					m_loadBalancingRequested = (( lflags & 1 ) > 0 );
					m_faultToleranceRequested = (( lflags & 2 ) > 0 );
					m_resumedJMSConnection = (( lflags & 4 ) > 0 );
					boolean clientParametersPresented = (( lflags & 0x10 ) > 0 );
					boolean clientDataPresented = ((lflags & 8 ) > 0 );

					// read in additional connect info for supported clients only
					if ( m_incomingClientVer < 27 )
					{
						try
						{
							// older clients may omit this field, so the read
							// is guarded with try/catch
							m_clientData = dis.readUTF();  // client negotiated data
						}
						catch( IOException e )
						{
							// gobble error
						}
					}
					else
					{
						if( clientDataPresented )
							m_clientData = dis.readUTF();
						if( clientParametersPresented)
							m_clientParameters = ClientConnectParms.unserialize( dis );
					}
				}
				catch( IOException e )
				{
					// mal-formed clienthello mgram
					throw new EMgramFormatError( 
						prMessageFormat.format(
							prAccessor.getString( "STR184" ), 
							new Object[]{ e.toString() } ) );
				}
			}

			return true;		
		}
		return false;
	}

	public final boolean isFaultToleranceRequested()
	{
		return m_faultToleranceRequested;
	}

	public final boolean isLoadBalancingRequested()
	{
		return m_loadBalancingRequested;
	}

	public final byte[] getMasterSecret()
	{
		return m_masterSecret;
	}

	public final String getNewBrokerURL()
	{
		return m_newBrokerURL;
	}        

	public final boolean isResumedConnection()
	{
		return m_resumedJMSConnection;
	}
	
	
	public void setAuthenticationSPI( boolean isAuthenticationSPIEnabled,
		IAuthentication authenticationSPI )
	{
		m_isAuthenticationSPIEnabled = isAuthenticationSPIEnabled;
		// When disabled, the given SPI is ignored and any earlier one is kept.
		if ( m_isAuthenticationSPIEnabled )
			m_authenticationSPI = authenticationSPI;
	}

	public void setCipherSuite( IPluggableCipherSuite cipherSuite )
	{
		m_brokerCipherSuite = cipherSuite;
	}

	public final String getUid() 
	{
		return m_uid;
	}
	
	public final ProgressPasswordUser getUser()
	{
		return m_user;
	}
	
	public final void connectBroker( IUser secbean, boolean active,
		boolean securityEnabled )
	{
		m_iuser = secbean;
		m_active = active;
		m_sender = m_connection.getSender();
		m_client = false;
		m_securityEnabled = securityEnabled;
		m_cert = m_connection.getSocket().getCertificate();

		// wait for client hello.
		m_state = 1;
	}


	/**
	 *  Send challenge if the capability for authentication
	 *  delegation is not present.
	 */
	private final void processSecurity() 
		throws EInauthenticClient, EInauthenticBroker,
			   EUnexpectedMgram, EMgramFormatError
	{
		if ( m_authenticated ) 
		{
			// client has presented SSL certificate and it is recognised
			// by the broker. So send simplified (SSL) Mess 2.
			m_sender.send( buildResponse2() );
			m_state = 5;	
		}
		else if ( m_user == null && m_isAuthenticationSPIEnabled )
		{
			boolean aquireClientCredentials = true;
			if ( m_isAuthenticationSPIEnabled && m_authenticationSPI != null )
			{
				try
				{
					// If the SPI throws here, the default of true is kept and credentials are
					// still requested.
					aquireClientCredentials = m_authenticationSPI.aquireClientCredentials();
				}
				catch (Throwable ex)
				{
					// aquireClientCredentials() is not implemented
				}
			}

			// The SPI authenticates with a null credential, and the client is never asked for a
			// password.
			if ( aquireClientCredentials == false && 
				( m_user == null || m_user.isInternalPrincipal() == false ) )
			{
				// the SPI authenticates without asking the client for credentials
				String uid = m_uid.replace( '$', '.' );

				try
				{
					IPasswordUser passwordUser = m_authenticationSPI.authenticate( uid, null, m_peerCertChain );

					String[] externadlGroups = null;
					
					if ( passwordUser != null )
						externadlGroups = passwordUser.getGroups();

					ArrayList newExternalGroups = new ArrayList();			
				
					if ( externadlGroups != null && externadlGroups.length > 0 )
					{
						for (int j=0; j < externadlGroups.length; j++)
						{
							newExternalGroups.add( externadlGroups[j] );
						}
					}

					if ( passwordUser != null )
					{
						m_uid = passwordUser.getName();
						m_uid = m_uid.replace( '.', '$' );
						byte[] psw = passwordUser.getPassword();
						// The SPI's password is used when it has one. If neither it nor an earlier
						// value exists, an empty array keeps the key passed to sendMasterSecret
						// non-null.
						if ( psw != null )
							m_transformedPassword = psw;
						else if ( psw == null  && m_transformedPassword == null  )
							m_transformedPassword = new byte[0];
					}

					m_user = new ProgressPasswordUser( m_uid, m_transformedPassword );
					m_user.setInternalPrincipal( false );
					m_user.setExternalGroups( newExternalGroups );
					m_sender.send( sendMasterSecret( m_transformedPassword ) );

					m_state = 5;	
				}
				catch( ConnectionException e )
				{
					throw new EInauthenticClient( e.getMessage() );
					
				}
				catch( UnauthenticatedException e )
				{
					throw new EInauthenticClient( e.getMessage() );
				}
				catch( Exception e )
				{
					throw new EInauthenticClient( e.getMessage() );
				}
				catch( Throwable e )
				{
					throw new EInauthenticClient( e.getMessage() );
				}
			}
			else
			{
				// The state moves to 6 before the request goes out, so the password reply is
				// handled by case 6.
				m_state = 6;
				m_sender.send( buildRequestPassword() );
			}
		}
		else
		{
			// send the first challenge to the client
			m_state = 3;
			m_sender.send( buildChallenge1() );
		}
	}

	//
	// Called when receiving clienthello ( mess1 ).
	// Retrieve uid and appid.
	private void readClientInfo( IMgram m )
		throws EInauthenticClient, EMgramFormatError
	{
		try
		{
			// extract uid from clienthello mgram
			m_uid = StringUtil.UTFToString( m.getRawBody(), 1 );
			
			// extract appid from the clienthello mgram
			m_appid = StringUtil.UTFToString( m.getRawBody(), 1 + StringUtil.lengthUTF( m_uid ) );

			// if the client requested a temporary appid, generate one here
			if ( m_appid.equals( SessionConfig.REQUEST_TMP_APPID ) )
			{
				// The counter is static and shared by every handshaker, and the same class lock
				// guards notifyRecoveredTemporaryAppid. With the counter at 5 the appid becomes
				// the prefix followed by "5$", and the counter moves to 6.
				synchronized( ConnectHandshaker.class )
				{
					m_appid = SessionConfig.TMP_APPID_PREFIX + s_tmpAppIdCnt++ + "$";
				}
			}
			else if ( m_appid.equals( "$CONNECTION$" ) )
			{
				synchronized( ConnectHandshaker.class )
				{
					m_appid = SessionConfig.TMP_APPID_PREFIX + s_tmpAppIdCnt++ + "$" + m_appid;
				}
			}
		}
		catch( Exception e )
		{
			// bad clienthello mgram
			throw new EMgramFormatError( 
				prMessageFormat.format(
					prAccessor.getString( "STR010" ), 
					new Object[]{ e.toString() } ) );
		}

		if ( m_securityEnabled )
		{
			// The uid "AUTHENTICATED" means the identity comes from the SSL peer certificate's
			// common name, with '.' mapped to '$' like other uids.
			if ( m_uid.equals( "AUTHENTICATED" ) == false )
			{
				m_user = m_iuser.getUser( m_uid );
			}
			else
			{
				if ( m_peerCert != null )
				{
					m_uid = m_peerCert.getSubjectCommonName();

					m_uid = m_uid.replace( '.', '$' );
					
					// A certificate name known to the user store grants access without a password.
					// An unknown name is rejected unless the SPI is enabled; then m_user stays
					// null and the SPI path takes over.
					if ( m_iuser.getUser( m_uid ) != null )
					{
						// since the client presented a valid SSL certificate,
						// we can allow it access
						m_user = new ProgressPasswordUser( m_uid, "" );
						m_authenticated = true;
					}
					else if ( m_isAuthenticationSPIEnabled == false )
					{
						throw ( new EInauthenticClient() );
					}
				}
			}
		}
		else
		{
			// security is disabled, so all uid/pw grant access;
			// we generate a generic user from this info.
			m_user = new ProgressPasswordUser( m_uid, "" );
		}
	}

	private final IMgram buildRequestPassword()
	{
		// ask for password
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write( 10 );

		return MgramFactory.getMgramFactory().buildConnectMgram( bos.toByteArray(), 0 );
	}

	//
	// Send response2 mgram payload without password.
	//	0 - byte 6
	//	1 - byte[48]: master secret
	//	49 - hash of the handshake
	// everything after the first byte is DES encrypted.
	//
	private IMgram buildResponse2()
		throws EInauthenticClient, EInauthenticBroker, EMgramFormatError
	{
		try
		{
			m_masterSecret = new byte[48];
			ProgressSecureRandom.theSecureRandom().nextBytes( m_masterSecret );

			// Layout: the 48-byte master secret, then the 20-byte hash at offset 48 within the
			// padded hash field.
			m_responseData = new byte[48 + PADDED_HASH_LENGTH];
			// save master secret in the plaintext first
			System.arraycopy( m_masterSecret, 0, m_responseData, 0, 48 );

			// append the hash
			byte[] hash = getHash( 20 );
			System.arraycopy( hash, 0, m_responseData, 48, hash.length);

			// create payload array for a mgram
			byte payload[] = new byte[m_responseData.length + 1];
			payload[0] = 6;
			DESEncrypt( m_responseData, 0, payload, 1, m_responseData.length );

			return MgramFactory.getMgramFactory().buildConnectMgram( payload, 0 );
		}
		catch( IndexOutOfBoundsException e )
		{
			// shouldn't occurr
			throw new EMgramFormatError( prAccessor.getString( "STR013" ) );
		}
	}

	//
	// last message received from client is used to get the 
	// master secret key. it also generate the next message 
	// to send to client. Client uses the secret key to 
	// encrypt data. 
	//
	private IMgram sendMasterSecret( byte[] key ) 
		throws EInauthenticClient, EInauthenticBroker, 
			   EMgramFormatError, EInvalidCipherSuiteException
	{
		// No user means no authenticated identity, so no master secret is sent.
		if ( m_user == null ) throw ( new EInauthenticClient() );

		// the key is padded to the block width
		byte[] paddedKey = new byte[ key.length + computePad( key.length ) ];
		System.arraycopy( key, 0, paddedKey, 0, key.length );
		key = null;
		
		try
		{
			m_masterSecret = new byte[48];
			ProgressSecureRandom.theSecureRandom().nextBytes( m_masterSecret );

			byte[] cipherSuiteInfoInBytes = null;
			// Only pluggable suites add cipher information after the hash, padded to the block
			// width like the key.
			if ( m_brokerCipherSuite.isSonicCipherSuite() ) 
			{
				m_responseData = new byte[48 + PADDED_HASH_LENGTH];
			}
			else 
			{
				// Pluggable ciphers
				// get the cipher suite bytes to send to client
				try 
				{
					CipherSuiteInfo cipherInfo = m_brokerCipherSuite.getCipherSuiteInfo();

					byte[] byteData =null;
										
					// generate the bytes based on client version
					if (m_incomingClientVer < 32)
						byteData = cipherInfo.writeBytesWithoutKeySize();
					else
						byteData = cipherInfo.writeBytes();

					int size = byteData.length + computePad( byteData.length );
					cipherSuiteInfoInBytes = new byte[ size ];
					System.arraycopy( byteData, 0, cipherSuiteInfoInBytes, 0, 
						byteData.length );
				}
				catch ( IOException ex )
				{
					SessionConfig.logMessage( ex, SessionConfig.getLevelWarning() );
					throw new EInvalidCipherSuiteException( 
						"Unable to get Broker side cipher information" );
				}
			
				m_responseData = new byte[48 + PADDED_HASH_LENGTH + cipherSuiteInfoInBytes.length ];
			}


			// save master secret in the plaintext first
			System.arraycopy( m_masterSecret, 0, m_responseData, 0, 48 );

			byte[] hash = new byte[20];

			try 
			{
				// the SHA implementation is loaded by name
				Class c = Class.forName( "progress.message.crypto.SHA" );
				ISHA sha = (ISHA)c.newInstance();

				// contribute part of the hash with byte[] of client secret key
				sha.add( m_masterSecret );
				// The digest covers the master secret and then the padded key; swapping the order
				// gives a different hash.
				sha.add( paddedKey );
				hash = sha.digest();
			}
			catch( Exception e )
			{
				SessionConfig.logMessage( e, SessionConfig.getLevelWarning() );
			}

			// append the hash
			System.arraycopy( hash, 0, m_responseData, 48, 
				20);

			int destPos = 48 + PADDED_HASH_LENGTH;
			// True only in the pluggable case, the only one where cipher info was built.
			if ( m_responseData.length > destPos )
				System.arraycopy( cipherSuiteInfoInBytes, 0, m_responseData, destPos, 
					cipherSuiteInfoInBytes.length);

			// create payload array for a mgram
			byte payload[] = new byte[m_responseData.length + 1];
			payload[0] = 12;

			// encode
			DESEncrypt( m_responseData, 0, payload, 1, m_responseData.length, paddedKey );

			return MgramFactory.getMgramFactory().buildConnectMgram( payload, 0 );
		}
		catch( IndexOutOfBoundsException e )
		{
			// shouldn't occurr
			throw new EMgramFormatError( prAccessor.getString( "STR013" ) );
		}
	}
	
	public static void notifyRecoveredTemporaryAppid( long appid )
	{
		// a recovered temporary appid may already be in use;
		// advance the next temporary appid past it.
		synchronized( ConnectHandshaker.class )
		{
			// The counter only moves forward. With the counter at 10, recovering 12 sets it to 13,
			// while recovering 7 leaves it at 10.
			if ( s_tmpAppIdCnt <= appid )
			{
				s_tmpAppIdCnt = ( appid + 1 );
			}
		}
	}

	/**
	 * DES encryption with the given key.
	 */
	private final void DESEncrypt( byte[] src, int srcOffset, byte[] dest, int destOffset,
								   int length, byte[] key ) 
		throws EInauthenticClient
	{
		IDES des = (IDES)newInstance( "progress.message.crypto.DES" );
		des.init( 1, key );
		des.doFinal( src, srcOffset, length, dest, destOffset );
	}

}
