/*
 * Prompts a user on a PrintStream and reads a one-line reply from a BufferedReader. The base ask
 * prints the question followed by ": " and throws EOFException when input ends. The typed
 * overloads show the default in brackets and return it when the reply is empty; the double
 * overload also falls back to it when the reply does not parse.
 */
package com.galletro.blackbird.sys;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;

public class SysInteractive
{
	// Class methods ----------------------------------------------------------

	public static String ask(String q, PrintStream ps, BufferedReader br)
		throws IOException
	{
		ps.print(q + ": ");

		String 	response = br.readLine();
		
		// readLine returns null at end of stream, so throwing here ensures callers never get null
		// and the overloads can call length() on the reply.
		if (response == null) throw new EOFException();
		
		return response;	
	}

	public static String ask(String question, PrintStream ps, BufferedReader br, String default_answer)
		throws IOException
	{
		String	answer = ask(question + " [" + default_answer + "]", ps, br);

		if (answer.length() == 0)
			answer = default_answer;

		return answer;
	}

	public static double ask(String question, PrintStream ps, BufferedReader br, double default_answer)
		throws IOException
	{
		double  answer = default_answer;

		String	answer_str =
			ask(question + " [" + default_answer + "]", ps, br);

		if (answer_str.length() > 0)
		{
			try { answer = Double.parseDouble(answer_str); }
			catch (Exception e) { }
		}

		return answer;
	}

	public static boolean ask(String question, PrintStream ps, BufferedReader br, boolean default_answer)
		throws IOException
	{
		boolean	answer = default_answer;

		String	answer_str = ask(question + " [" + default_answer + "]",
				ps, br);

		if (answer_str.length() > 0)
		{
			try
			{
				// Boolean.valueOf is true only for "true" in any case, so a reply such as "yes"
				// gives false rather than the default.
				answer = Boolean.valueOf(answer_str).booleanValue();
			}
			catch (Exception e)
			{
				System.out.println("Exception [" + e.getMessage() + "]");
			}
		}

		return answer;
	}

	public static boolean askYesNo(
								   String question,
								   PrintStream ps,
								   BufferedReader br,
								   boolean default_answer)
		throws IOException
	{
		boolean	answer = default_answer;

		String	answer_str =
			ask(question + " [" + (default_answer ? "yes" : "no") + "]",
				ps, br);

		if (answer_str.length() > 0)
		{
			try
			{
				// Any non-empty reply other than "yes" in any case, such as "y", gives false.
				answer = (answer_str.compareToIgnoreCase("yes") == 0);
			}
			catch (Exception e)
			{
			}
		}

		return answer;
	}
}
