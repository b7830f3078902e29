package com.bradetec.net.http.jms;

import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;

/**
 * The interface to handle the JMS commands.
 * 
 */
public interface JmsHttpCommand
{
    /**
     * Parse the http request into JMS Message.
     */
    Message parseRequest(JmsHttpInRequest request, JmsHttpConfig config) 
    	throws PropertyMissingException, PropertyBadValueException, JMSException, MessageHandlingException,
    		UnsupportedEncodingException;
   
    /**
     * Create response.
     */
	void createResponse(JmsHttpInResponse response, Message message);
	
	/**
     * Create response with IMgram as the body content
     */
    void createContentResponse(JmsHttpInResponse response, IMgram mgram);    
    
    /**
     * Create response with IMgram as the body content
     */
    void createEncodedContentResponse(JmsHttpInResponse response, IMgram mgram, String reqEncoding);       	      
}
