package com.bradetec.mf.framework.agent;

import java.lang.reflect.InvocationTargetException;

import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 * Converts a throwable into an exception fit for a JMX management call. throwMappedException
 * always throws and never returns normally.
 */
final class ExceptionMapper 
{
	static void throwMappedException(Throwable throwable)throws Exception
	{
		throwMappedException( throwable, true, true );
	}
	static void throwMappedException(Throwable throwable, boolean mapRTExceptions, boolean mapErrors) throws Exception
	{	
		//
		// An InvocationTargetException is unwrapped and its target exception
		// is mapped instead.
		//
		
		if( throwable instanceof InvocationTargetException)
		{
			InvocationTargetException ite = (InvocationTargetException)throwable;
			Throwable baseCause = ite.getTargetException();
			// The recursive call always throws, so the checks below never see the wrapper. The
			// target is mapped with the flags this call was given.
			ExceptionMapper.throwMappedException(baseCause, mapRTExceptions, mapErrors);
		}

		//
		// JMX SPECIFICATION issues section
		//

		//
		// First catch and re-throw any Java Reflection exceptions wrapped in a ReflectionException  
		//  
		//    
		if( throwable instanceof ReflectionException )
		{ 
			throw (Exception)throwable;   //select ReflectionException to re-throw
		}
		else if (throwable instanceof ClassNotFoundException)
		{						
			throw new ReflectionException((Exception)throwable);  //wrap Java Reflection Exception in ReflectionException		
		}
		else if (throwable instanceof InstantiationException)
		{						
			throw new ReflectionException((Exception)throwable);  //wrap Java Reflection Exception in ReflectionException		
		}
		else if (throwable instanceof IllegalAccessException)
		{						
			throw new ReflectionException((Exception)throwable);  //wrap Java Reflection Exception in ReflectionException		
		}
		else if (throwable instanceof NoSuchMethodException)
		{						
			throw new ReflectionException((Exception)throwable); //wrap Java Reflection Exception in ReflectionException		
		}


		//
		// Handle unchecked Runtime* and Error and Exceptions.
		//	
		if( throwable instanceof RuntimeOperationsException)
		{
			throw (Exception)throwable;   //select RuntimeOperationException to rethrow  
		}
				
		// These three map to RuntimeOperationsException; any other RuntimeException maps to
		// RuntimeMBeanException.
		if (throwable instanceof IllegalArgumentException )			
		{
			if( mapRTExceptions )
			{
				throw new RuntimeOperationsException((RuntimeException) throwable);			
			}
			else
			{
				throw (IllegalArgumentException) throwable; 
			}
			
		}
		else if (throwable instanceof IndexOutOfBoundsException )		
		{
			if( mapRTExceptions ) 
			{
				throw new RuntimeOperationsException((RuntimeException) throwable);	
			}
			else
			{
				throw (IndexOutOfBoundsException)throwable;
			}
		}
		else if (throwable instanceof NullPointerException )		
		{
			if( mapRTExceptions )
			{	
				throw new RuntimeOperationsException((RuntimeException) throwable);	
			}
			else
			{
				throw (NullPointerException) throwable;
			}
		}

		if( throwable instanceof RuntimeMBeanException )
		{
			throw (Exception)throwable;    //select RuntimeMBeanException to rethrow
		}

		if( throwable instanceof RuntimeException  )
		{
			if( mapRTExceptions ) //some have preference for not mapping to runtime* exceptions
			{
				throw new RuntimeMBeanException((RuntimeException) throwable);
			}
			else
			{
				throw (RuntimeException) throwable;
			}
		}
		
		if (throwable instanceof RuntimeErrorException)
		{
			throw (Exception)throwable; //select RuntimeErrorException to rethrow
		}
		else if ( throwable instanceof Error)
		{
			// With mapErrors false the Error is rethrown unchanged.
			if( mapErrors )
			{
				throw new RuntimeErrorException((Error) throwable); //wrap Error in RuntimeErrorException
			}
			else
			{
				throw (Error) throwable;  //throw dodge Error
			}
	    }

	    //
	    //The other JMX exceptions are all OK to return from a management operation
	    //call.  So catch them and rethrow them
	    //Catch all other JMX Exceptions
	    //
		else if ((throwable instanceof JMException)		)
		{
			// Any JMException passes through as is; anything not matched above ends up wrapped in
			// MBeanException.
			throw (Exception)throwable; //select some dodge Exception (JMException) to return
		} 

	    //
	    //catch any residual unknown dodge Exceptions
		//then wrap it in a MBeanException
	    //
		throw new MBeanException( (Exception)throwable );
	} 	

}
