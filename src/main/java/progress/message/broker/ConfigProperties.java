package progress.message.broker;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Properties;

import progress.message.crypto.PBETool;

/** 
 * This class provides configuration manangement on top of a Java properties
 * object. A file name must be specified via the set() method. Then after
 * calling getPropertyObject() this Properties object will be returned and
 * populated with the properties loaded from the configuration file, so that
 * the clients can manage the properties loaded from the file in a generic
 * fashion.
 * 
 */
public class ConfigProperties extends Properties implements IBrokerConfig
{   

	/** Name of the config file; empty until set() is called */	
	private static String configFile = "";

    /** This is the optional password for decrypting the config file */    
    private static String configPwd = null;

	/** Specifies the name of the config file to load properties from */
	public void set(String s) {
		// configFile is static, so this changes the file for every instance.
		configFile = s;
	}

	/** Specifies the name of the config file to load properties from */
	public void set(String s, String pwd) {
		// Both values are static. A password set here stays in effect for later loads by any
		// instance.
		configFile = s;
        configPwd = pwd;
	}
    
	/** Loads the properties from the specified file into a properties object */
	public Properties getPropertyObject() throws Exception {	    
	    
		try {			
			// Get an input stream for the specified file, decrypting it if a password is set
		    InputStream fis = null;
            // With a password the whole file is decrypted into memory. Any decryption failure,
            // including a missing file, becomes a plain Exception rather than
            // FileNotFoundException.
            if (configPwd != null) {
                try {
                    byte[] inidata = PBETool.readPBEStream(configFile, configPwd);
                    fis = new ByteArrayInputStream(inidata);
                }
                catch (Exception e) {
                    throw new Exception("Unable to decrypt configuration file: " + e.getMessage());
                }
            }
            else {               
                fis = new FileInputStream(configFile);
            }            
			// The reader uses the platform default charset.
			InputStreamReader fin = new InputStreamReader(fis);
			
			// Call our extended Properties load() method to load the
			// file properties into this object.
			load(fin);

			// Close the stream.
			fin.close();   
			
			// Return this object to the caller.
			return this;

		} catch (FileNotFoundException ex1) {
			// A missing plain file is rethrown with a localized message naming the file.
			String mf = prAccessor.getString("STR044");			
			Object[] ob = {configFile};
			throw new FileNotFoundException(MessageFormat.format(mf,ob));
		} catch (Exception ex2) {
			throw ex2;
		}		
	}
	
	/** Loads the properties from the specified reader into this object.
     * Property names are kept case-sensitive. Leading whitespace on lines
     * is skipped, which allows indentation of property names to clarify
     * nesting. */
	public synchronized void load(InputStreamReader in) throws IOException {
		// Hand-written parser with no escapes or line continuations. Leading whitespace and blank
		// lines are skipped. A line whose first non-blank character is '#' or '!' is a comment.
		for (int ch = in.read(); ch >= 0;) {
			switch (ch) {
				case '\n': // fall through
				case '\r':
				case ' ':
				case '\t':
					ch = in.read();
					continue;
				case '#': // fall through
				case '!':
					do {
						ch = in.read();
					} while ((ch >= 0) && (ch != '\n') && (ch != '\r'));
					continue;
				// The key ends at '=', ':', space, tab or end of line. The value is the rest of
				// the line verbatim, including trailing spaces. For example, "  a.b = x y " gives
				// key "a.b" and value "x y ". A key with no value gets "". A later duplicate key
				// replaces the earlier one.
				default: {
						StringBuffer key = new StringBuffer();
						for ( ; (ch >= 0) && (ch != '=') && (ch != ':') && (ch != ' ')
								&& (ch != '\t') && (ch != '\n') && (ch != '\r'); 
								 ch = in.read()) {
							key.append((char)ch);
						}
						
						while ((ch == ' ') || (ch == '\t')) {
							ch = in.read();
						}
						
						// Only one separator is consumed, so "a==b" gives the value "=b".
						if ((ch == '=') || (ch == ':')) {
							ch = in.read();
						}
						
						while ((ch == ' ') || (ch == '\t')) {
							ch = in.read();
						}							
						
						StringBuffer val = new StringBuffer();
						for (; (ch >= 0) && (ch != '\n') && (ch != '\r');
							 ch = in.read()) {
							val.append((char)ch);
						}
										
						// Case-sensative implementation
						put(key.toString(), val.toString());

					}
			}
		}
	}
}
