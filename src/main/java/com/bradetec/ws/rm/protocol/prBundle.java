/*
 * Supplies localizable text for WS-RM protocol faults as one fixed table. Keys starting with
 * REASON_ map to fault reason sentences, and keys starting with CODE_ map to the Sender and
 * Receiver fault code words. Each value is a TranslatableString tagged WS-RM, and the table is
 * exposed through getContents.
 */
package com.bradetec.ws.rm.protocol;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {
	double versionNumber = 1.0;
	Locale theLocale;

	/**
	 * Returns the shared static array itself rather than a copy, so any write to its rows by a
	 * caller changes the table for every later lookup.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Each row is a two-element {key, value} pair. The first argument of each TranslatableString
	 * is the English text of the message.
	 */
	static final Object[][] contents = {
		{"REASON_TERMINATED", new TranslatableString("The Sequence has been terminated due to an unrecoverable error.","WS-RM",60, "", true)},
		{"REASON_UNKNOWN_SEQUENCE", new TranslatableString("The value of wsrm:Identifier is not a known Sequence identifier.","WS-RM",60, "", true)},
		{"REASON_INVALID_ACKNOWLEDGEMENT", new TranslatableString("The SequenceAcknowledgement violates the cumulative acknowledgement invariant.","WS-RM",60, "", true)},
		{"REASON_MESSAGE_NUMBER_ROLLOVER", new TranslatableString("The maximum value for wsrm:MessageNumber has been exceeded.", "WS-RM",60, "", true)},
		{"REASON_LAST_MESSAGE_NUMBER_EXCEEDED", new TranslatableString("The value for wsrm:MessageNumber exceeds the value of the MessageNumber accompanying a LastMessage element in this Sequence.","WS-RM",60, "", true)},
		{"REASON_TERMINATE_REFUSED", new TranslatableString("The Sequence cannot be terminated until all messages have been acknowledged.","WS-RM",60, "", true)},
		{"REASON_SEQUENCE_REFUSED", new TranslatableString("The create sequence request has been refused by the RM Destination.","WS-RM",60, "", true)},
		{"REASON_WSRM_POLICY_REQUIRED", new TranslatableString("The RM Destination requires the use of WSRM.","WS-RM",60, "", true)},
		{"CODE_SENDER", new TranslatableString( "Sender", "WS-RM", 10, "", true )},
		{"CODE_RECEIVER", new TranslatableString( "Receiver", "WS-RM", 10, "", true )}
	};
}
