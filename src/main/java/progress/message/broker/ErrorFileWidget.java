/*
 * Indexes error message files by scanning a file for lines whose first token is $error and mapping
 * the second token to the file offset just past that line. It keeps the open file in a static
 * table under its name, so later lookups can seek to a message's text. readErrorFile must run for
 * a file before getRandomAccessFile returns it; until then that call returns null.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;

final class ErrorFileWidget
{
    static Hashtable raFileTable = new Hashtable();

    public static RandomAccessFile getRandomAccessFile(String defaultfilename)
    {
	RandomAccessFile tmp_RA_file = (RandomAccessFile)
	    raFileTable.get(defaultfilename);

	return tmp_RA_file;
    }

    public static int readErrorFile(String filename, Hashtable lookuptable)
    {
	String  currentline = new String();
	int errors_read = 0;
	try
	{
	    boolean readytoprocess = true;

	    String path = Config.ERROR_MSG_FILES_DIR + File.separator + filename;

	    RandomAccessFile defaultRAfile = null;

	    try
	    {
		defaultRAfile = new RandomAccessFile(path, "r");
	    }
	    catch (IOException e)
	    {
		BrokerComponent.
			getComponentContext().
			logMessage(prAccessor.getString("STR254") +
				filename + 
			    prAccessor.getString("STR255") +
				Config.ERROR_MSG_FILES_DIR, 
			2);
	    }

	    if (defaultRAfile == null)
	    {
		// A -2 result means the file could not be opened, and that failure has already been
		// logged.
		return -2;
	    }

	    while(readytoprocess)
	    {
		try
		{
		    currentline = defaultRAfile.readLine();
		}
		catch (IOException e)
		{
		    readytoprocess = false;
		    // A read error returns -5 without registering the file in the table.
		    return -5;
		}

		if (currentline == null)
		{
		    readytoprocess = false;
		}

		if (readytoprocess)
		{
		    // The offset is taken after readLine, so it points at the line following the $error
		    // header.
		    Long filepointer = new Long(defaultRAfile.getFilePointer());
		    StringTokenizer stcurrentline = new StringTokenizer(currentline);
		    if (stcurrentline.hasMoreTokens())
		    {
			String aToken = stcurrentline.nextToken();
			if (aToken.compareTo("$error") == 0)
			{
			    if (stcurrentline.hasMoreTokens())
			    {
				String error_number = stcurrentline.nextToken();

				errors_read++;
				lookuptable.put(error_number, filepointer);
			    }
			}
		    }
		}
	    }

	    raFileTable.put(filename, defaultRAfile);		

	    return errors_read;
	}
	catch (IOException e)
	    {
		BrokerComponent.
			getComponentContext().logMessage(e.toString(), 
			2);
	    }

	return errors_read;
    }
}
