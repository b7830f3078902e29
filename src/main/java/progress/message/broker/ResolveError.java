/*
 * Resolves an error id into localized text for a client. The request names a language, an error
 * id, whitespace-separated arguments and a file prefix. The handler finds the per-language message
 * file and looks up the id's byte offset in a cached table. It reads the entry's $text, $cause,
 * $action and $severity lines from that offset and substitutes %n markers in the text with the
 * arguments. The reply carries severity, cause, action, text and a status code, with configured
 * defaults filling empty parts; when an IOException escapes, nothing is sent.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

final class ResolveError implements IMessageHandler 
{	static Hashtable 	language_lookuptables = new Hashtable();
	static ErrorFileWidget LanguageErrorFile = new ErrorFileWidget();
	/**
	 * Protocol version the client must send; any other value sets status -1.
	 */
	static  int error_wp_version = 1;
	private AgentRegistrar m_reg;


	ResolveError(AgentRegistrar reg)
	{
		m_reg         = reg;
	}

	public void handleMessage(Session s, Envelope env) 
	{
		String currentline = new String();
		try { 
				char tchar = 'I'; 
				StringBuffer tcause = new StringBuffer();
				StringBuffer taction = new StringBuffer();
				StringBuffer rtext = new StringBuffer();
				int Error_Code = 0;
				Message req = env.getMessage();
	        	// Request layout, read in this order: short version, UTF language, int error id,
	        	// UTF argument string, UTF file prefix.
	        	int client_version = req.readShort();
		    	String error_language = req.readUTF();
				Integer error_id = new Integer(req.readInt());
		    	String message_args = req.readUTF();
				String error_prefix = req.readUTF();

				// A mismatch does not stop the handler, but the lookup below requires a zero
				// status, so the reply then carries only the defaults and -1.
				if (error_wp_version != client_version)
					Error_Code = -1; // Incompatible Version Negotiation 
				
				//	If processing pattern matching
				boolean pattern_matching = true;
				Hashtable patterns = new Hashtable();
				if(message_args == null || message_args == "")
					pattern_matching = false;
				
				if(pattern_matching)
				{
					int numtokens = 1;
					// Arguments are split on whitespace and numbered from 1, so "disk full" maps 1
					// to "disk" and 2 to "full".
					StringTokenizer tokenargs = new StringTokenizer(message_args);
					while(tokenargs.hasMoreTokens())
					{
						String text_token = tokenargs.nextToken();
						Integer tempInt = new Integer(numtokens);
						patterns.put(tempInt,text_token);
						numtokens++;
					}
				}

				//		- Get the database for that language
				String fl_filename = error_prefix + error_language + ".msg";
				// This table will store link to the error numbers in the errorfile and a seek pointer.
				Hashtable alanguage_table = (Hashtable) language_lookuptables.get(fl_filename);
				if(alanguage_table == null)
				{
					// Read the error file using the lang and reconstruct the error table
					Hashtable fl_lookuptable = new Hashtable();
					// A positive count caches the table; zero maps to status -2, and a negative
					// count is passed to the client as the status.
					int fl_errors_read = LanguageErrorFile.readErrorFile(fl_filename,fl_lookuptable);
					if(0 < fl_errors_read)
					{
						language_lookuptables.put(fl_filename,fl_lookuptable);
						alanguage_table = (Hashtable) language_lookuptables.get(fl_filename);
					}
					else if(0 == fl_errors_read) // File not present or empty
						Error_Code = -2; // File does not exist
					else
						Error_Code = fl_errors_read; // Some other error -- pass it to client
				}

				RandomAccessFile defaultRAfile = LanguageErrorFile.getRandomAccessFile(fl_filename);
				// Without an open file the status becomes -2 even when a table was found, which
				// also blocks the lookup below.
				if(defaultRAfile == null)
					Error_Code = -2;

				// 		- Get the lang table specific to that language
				// 	Lookup the table and get to the correct file pointer & pattern specific to language
				if(alanguage_table != null && Error_Code == 0) 
				{
					// Table keys are the id's decimal string and values are byte offsets into the
					// file; an unknown id gives -3. An IOException from the seek leaves the
					// handler without sending a reply.
					Long newFilePointer = 	(Long)alanguage_table.get(error_id.toString());
					if(newFilePointer == null)
						Error_Code = -3; // error id not found in the language table
					else
					{
						//Read the file and parse and replace and output the required message
						defaultRAfile.seek(newFilePointer.longValue());	
						boolean readytoprocess = true;
						boolean MinimumInfo = false;
						// Reads lines from the entry's offset until end of file, a read error, or
						// the next line starting with $error, which begins the following entry.
						while(readytoprocess)
						{
							try { currentline = defaultRAfile.readLine();}
							catch (IOException e) { readytoprocess = false; } //EOF or some other error
							if(currentline == null)
							{	readytoprocess = false; }

							if(readytoprocess)
							{
								StringTokenizer stcurrentline = new StringTokenizer(currentline);
								if(stcurrentline.hasMoreTokens())
								{ 
									String aToken = stcurrentline.nextToken();
									if( aToken.compareTo("$error") == 0 )
									{
										readytoprocess = false;
									}
									else if( aToken.compareTo("$text") == 0 )
									{
										while(stcurrentline.hasMoreTokens())
										{
											String text_token = stcurrentline.nextToken();
											// Only the first % in a token is examined, and only
											// the single character after it is used as the index.
											// With arguments "disk full", "(%2)" becomes "(full)",
											// and "%12" becomes argument 1 followed by "2".
											if( text_token.indexOf("%") != -1 && pattern_matching)
											{
												// check for the format
												boolean singletoken = false;
												if(text_token.indexOf("%") == text_token.lastIndexOf("%"))
													singletoken = true;

												// Get the next charcter
												int scloc = text_token.indexOf("%");
												String nextchar = new String();
												boolean islast = false;
												try {
													// A % at the end of the token has no next character;
													// the exception path marks it with a non-digit, so
													// the token is copied unchanged.
													nextchar = text_token.substring(scloc+1,scloc+2);
												} catch (StringIndexOutOfBoundsException siobe) {
													nextchar = "U";	
													islast = true;
												}

												boolean isvalidnumber = true;
												boolean isfirst = false;
												int tindex = -1;
												try {
													Integer tempindex = new Integer(nextchar);
													if(tempindex != null)
														tindex = tempindex.intValue();
													else
														isvalidnumber = false;
												} catch (NumberFormatException nfe) {	 isvalidnumber = false; }

												String prev_char = new String();
												// Check the previous character
												try {
													// A % at index 0 makes substring throw, which marks
													// it as first so nothing precedes the argument.
													prev_char = text_token.substring(scloc-1,scloc);
												} catch (StringIndexOutOfBoundsException siobe) {
													prev_char = "U";	
													isfirst = true;
												}

												if(isvalidnumber)
												{
													// replace the first %n in the token with the matching argument
													Integer tempindex = new Integer(tindex);
													// An index with no matching argument returns null
													// here, and string concatenation then inserts the
													// text "null".
													String argval = (String)patterns.get(tempindex);
													String begin = new String();
													String end = new String();
													if(isfirst || scloc == 0)
														begin = "";
													else
														begin = text_token.substring(0,scloc); 
													if(islast || scloc+2 == text_token.length())
														end = "";
													else
														end = text_token.substring(scloc+2,text_token.length());

													String replacement = begin + argval +end ; 
													rtext.append(replacement);
													// Tokens are rejoined with single spaces, so runs of
													// whitespace collapse, and a later $text line is
													// appended with no separator.
													if(stcurrentline.hasMoreTokens()) 
														rtext.append(" ");
												}
												else
												{
													rtext.append(text_token);
													if(stcurrentline.hasMoreTokens()) 
														rtext.append(" ");
												}
											}
											else
											{
												rtext.append(text_token);
												if(stcurrentline.hasMoreTokens()) 
													rtext.append(" ");
											}
										}
										MinimumInfo = true;
									}
									else if( aToken.compareTo("$severity") == 0 )
									{
										while(stcurrentline.hasMoreTokens())
										{	String severe_token = stcurrentline.nextToken();
											// The severity is the first character of the last
											// token on the line; it stays 'I' when no $severity
											// line is read.
											tchar = severe_token.charAt(0); }
									}
									else if( aToken.compareTo("$cause") == 0 )
									{
										while(stcurrentline.hasMoreTokens())
										{	String cause_token = stcurrentline.nextToken(); 
											tcause.append(cause_token);
											if(stcurrentline.hasMoreTokens()) 
												tcause.append(" ");
										}
										MinimumInfo = true;
									}
									else if( aToken.compareTo("$action") == 0 )
									{
										while(stcurrentline.hasMoreTokens())
										{	String action_token = stcurrentline.nextToken(); 
											taction.append(action_token);
											if(stcurrentline.hasMoreTokens()) 
												taction.append(" ");
										}
										MinimumInfo = true;
									}
								}
							}
						}
						// Status -5 when the entry had none of $text, $cause or $action; a
						// severity line alone does not count.
						if(!MinimumInfo)
							Error_Code = -5; // no text, cause or action read
					}
				}

				// Reply message
				Message rep = new Message();
				// Write the information to the message buffer
				rep.writeChar(tchar);
				// Each empty part is filled with its configured default before being written.
				if((tcause == null) || (tcause.toString().compareTo("") == 0))
					tcause.append(Config.DEFAULT_ERROR_CAUSE);
				rep.writeUTF(tcause.toString());
				if((taction == null) || (taction.toString().compareTo("") == 0))
					taction.append(Config.DEFAULT_ERROR_ACTION);
				rep.writeUTF(taction.toString());
				if((rtext == null) || rtext.toString().compareTo("")==  0)
					rtext.append(Config.DEFAULT_ERROR_TEXT);
				rep.writeUTF(rtext.toString());
				// The status follows the strings: 0 on success, otherwise the last negative code
				// set above, which may be the file reader's own negative count.
				rep.writeInt(Error_Code);
				s.reply(rep, env);

		} 
		catch (IOException e) 
		{
			if (!Broker.isInShutdown())
			{
				// Logged only in its string form, and skipped during shutdown.
				BrokerComponent.getComponentContext().logMessage(e.toString(), 2);
			}
		}
	}
}
