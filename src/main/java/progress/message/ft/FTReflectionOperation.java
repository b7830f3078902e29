/*
 * Records an ordered list of method calls aimed at broker components, packs them into an operation
 * mgram, rebuilds them from such an mgram and replays them by reflection. A component is named by
 * an int code, and its target object is looked up only when the call runs. The sender calls
 * addMethod for each call and then createFTReflectionMgram. The receiver builds the operation from
 * the mgram and calls execute. The payload holds a version byte and a method count, then for each
 * method its component int, its name as UTF, a parameter count, and for each parameter a primitive
 * flag, a class name and the serialized value.
 */
package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.prAccessor;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.dd.NoDupDetectDb;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

public class FTReflectionOperation
{
    /**
     * Component codes stored in each ReflectionMethod and written to the stream. getObjectInstance
     * turns them into target objects; TEST means the object handed to execute(Object).
     */
    public static final int TEST = 0;
    public static final int REGDBQ = 1;
    public static final int QREGDBQ = 2;
    public static final int ROUTINGDBQ = 3;
    public static final int PTPDBQ = 4;
    public static final int PUBSUBDBQ = 5;
    public static final int BROKERDATABASE = 6;
    public static final int DUPDETECTDBQ = 7;

    /**
     * Written as the first payload byte. The reading constructor reads it and throws it away
     * without checking it.
     */
    public static final byte VERSION = 0;

    /**
     * ReflectionMethod entries in insertion order. Both serialization and execute keep this order.
     */
    private ArrayList m_methodList = new ArrayList();

    /**
     * Builds an empty operation on the sending side, to be filled through addMethod.
     */
    FTReflectionOperation() {}

    /**
     * Rebuilds the methods in the order they were written. Each entry is read by the
     * ReflectionMethod stream constructor, so a bad class name or a short stream throws out of
     * here.
     */
    FTReflectionOperation(IMgram reflectionMgram) 
        throws IOException, ClassNotFoundException
    {
        int subType = reflectionMgram.getOperationHandle().getOperationType();
        // 22 is the reflection operation type
        if (subType != 22)
        {
            throw new EAssertFailure("Attempt to create reflection op from non-reflection mgram");
        }
        ObjectInput input = reflectionMgram.getPayloadInputStreamHandle();
        // Skips the VERSION byte so that the stream is positioned at the count.
        input.readByte();
        // A count of zero or less leaves the list empty.
        int methodSize = input.readInt();
        for (int count = 0;count < methodSize;count++)
        {
            FTReflectionOperation.ReflectionMethod m =
                new ReflectionMethod(input);
            m_methodList.add(m);
        }
    }
    
    /**
     * The arrays are stored as given. When parameters is non-null, paramTypes must be at least as
     * long, because writeMethod indexes both arrays up to parameters.length.
     */
    public void addMethod(int component, 
                          String method, 
                          Class[] paramTypes, 
                          Object[] parameters)
    {
        FTReflectionOperation.ReflectionMethod m =
            new ReflectionMethod(component, 
                                 method, 
                                 paramTypes, 
                                 parameters);
        m_methodList.add(m);
    }
    
    /**
     * Builds a type-22 operation mgram and writes VERSION, the method count and then each method,
     * in the same order the reading constructor reads them back.
     */
    public IMgram createFTReflectionMgram()
        throws IOException, ClassNotFoundException
    {
        IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(22);
        ObjectOutput output = result.getPayloadOutputStreamHandle();
        output.writeByte(VERSION);
        m_methodList.size();
        output.writeInt(m_methodList.size());
        Iterator methodIter = m_methodList.iterator();
        while (methodIter.hasNext())
        {
            FTReflectionOperation.ReflectionMethod m =
                (FTReflectionOperation.ReflectionMethod)methodIter.next();
            m.writeMethod(output);
        }
        return result;
    }
    
    
    public void execute()
        throws NoSuchMethodException, 
               IllegalAccessException
    {
        execute(null);
    }

    /**
     * Runs the methods in list order. A non-null testObject is given to every method, but only
     * TEST components use it. An exception thrown by an invoked method is swallowed, so the rest
     * still run. NoSuchMethodException or IllegalAccessException ends the loop, and later methods
     * are then not run.
     */
    public void execute(Object testObject)
        throws NoSuchMethodException, 
               IllegalAccessException
    {
        Iterator methodIter = m_methodList.iterator();
        while (methodIter.hasNext())
        {
            FTReflectionOperation.ReflectionMethod m =
                (FTReflectionOperation.ReflectionMethod)methodIter.next();
            if (testObject != null)
            {
                m.setTestObject(testObject);
            }
            try
            {
                m.execute();
            }
            catch (java.lang.reflect.InvocationTargetException iEx)
            {
                // exceptions thrown by the invoked method are ignored
            }
        }
    }

    /**
     * One recorded call: the component code, the name of a public method, the exact parameter
     * types and the argument values.
     */
    class  ReflectionMethod
    {
        private int m_component;
        private String m_method;
        private Object[] m_parameters;
        private Class[] m_paramTypes;
        /**
         * Used as the target only when m_component is TEST; set through execute(Object).
         */
        private Object m_testObject;

        ReflectionMethod(int component, 
                         String method, 
                         Class[] paramTypes, 
                         Object[] parameters)
        {
            m_component = component;
            m_method = method;
            m_paramTypes = paramTypes;
            m_parameters = parameters;
        }


        /**
         * Reads the fields in exactly the order writeMethod writes them, with each parameter's
         * type read before its value.
         */
        ReflectionMethod(ObjectInput in)
            throws IOException, ClassNotFoundException
        {
            m_component = in.readInt();
            m_method = in.readUTF();
            int paramSize = in.readInt();
            // A count of 0 gives empty arrays, so execute then looks up a method that takes no
            // arguments.
            m_paramTypes = new Class[paramSize];
            m_parameters = new Object[paramSize];
            for (int count = 0;count < paramSize;count++)
            {
                this.readParamType(in, count);
                m_parameters[count] = in.readObject();
            }
        }

        void setTestObject(Object test)
        {
            m_testObject = test;
        }

        /**
         * When m_parameters is null, a count of 0 is written, and the reader rebuilds the call as
         * one with no arguments.
         */
        void writeMethod(ObjectOutput output)
            throws IOException
        {
            output.writeInt(m_component);
            output.writeUTF(m_method);
            if (m_parameters != null)
            {
                int paramSize = m_parameters.length;
                output.writeInt(paramSize);
                for (int count = 0;count < paramSize;count++)
                {
                    Object param = m_parameters[count];
                    Class paramType = m_paramTypes[count];
                    writeParamType(paramType, output);
                    output.writeObject(param);
                }
            }
            else
            {
                output.writeInt(0);
            }
        }

        /**
         * Names a primitive by comparing the sent name with the names of the eight primitive
         * classes. A primitive flag whose name matches none of them leaves the slot null.
         */
        private void readParamType(ObjectInput in, 
                                   int count) 
            throws IOException, 
                   ClassNotFoundException
        {
            boolean isPrimitive = in.readBoolean();
            String className = in.readUTF();
            if (isPrimitive)
            {
                // This is required because the name of a class that
                // represents a primitive type can not be fed to Class.forName()
                if (className.equals(int.class.getName()))
                {
                    m_paramTypes[count] = int.class;
                }
                else if (className.equals(short.class.getName()))
                {
                    m_paramTypes[count] = short.class;
                }
                else if (className.equals(boolean.class.getName()))
                {
                    m_paramTypes[count] = boolean.class;
                }
                else if (className.equals(long.class.getName()))
                {
                    m_paramTypes[count] = long.class;
                }
                else if (className.equals(byte.class.getName()))
                {
                    m_paramTypes[count] = byte.class;
                }
                else if (className.equals(char.class.getName()))
                {
                    m_paramTypes[count] = char.class;
                }
                else if (className.equals(float.class.getName()))
                {
                    m_paramTypes[count] = float.class;
                }
                else if (className.equals(double.class.getName()))
                {
                    m_paramTypes[count] = double.class;
                }
            }
            else
            {
                // Resolves through Class.forName. An unknown name throws ClassNotFoundException,
                // which propagates out of the stream constructor.
                m_paramTypes[count] = Class.forName(className);
            }
        }

        private void writeParamType(Class paramType, 
                                    ObjectOutput output) 
            throws IOException
        {
            // The flag goes first because readParamType chooses its lookup from it before it reads
            // the name.
            output.writeBoolean(paramType.isPrimitive());
            output.writeUTF(paramType.getName());
        }

        /**
         * getMethod finds only public methods, inherited ones included, with exactly these
         * parameter types, searched on the runtime class of the resolved instance. A null instance
         * is reported as NoSuchMethodException.
         */
        void execute()
            throws NoSuchMethodException, 
                   InvocationTargetException,
                   IllegalAccessException
        {
                
            Object instance = getObjectInstance();
            if (instance != null)
            {
                Method m = instance.getClass().getMethod(m_method, m_paramTypes);
                m.invoke(instance, m_parameters);
            }
            else
            {
                throw new NoSuchMethodException("Component does not exist");
            }
        }

        /**
         * The broker database is fetched only for codes other than TEST. For DUPDETECTDBQ, an
         * EDatabaseException asks the broker to abort and yields null whether or not the abort
         * throws. An EGeneralException is printed and also yields null. Codes with no case,
         * QREGDBQ among them, fall to default and return null.
         */
        private Object getObjectInstance()
        {
            BrokerDatabase database = null;
            if (m_component != TEST)
            {
                database = AgentRegistrar.getAgentRegistrar().getBrokerDatabase();
            }
            switch (m_component)
            {
                case TEST : 
                    return m_testObject;
                case REGDBQ :
                    return database.getIRegDBQ();
                case ROUTINGDBQ :
                    return database.getIRoutingDBQ();
                case PTPDBQ :
                    return database.getIPtpDBQ();
                case PUBSUBDBQ :
                    return database.getIPubSubDBQ();
                case BROKERDATABASE :
                    return database;
                case DUPDETECTDBQ :
                    try
                    {
                        return
                            NoDupDetectDb.getConnection().getDupDetectDBQ();
                    }
                    catch (EDatabaseException dbex)
                    {
                        try
                        {
                            BrokerComponent.getBrokerComponent().abort(prAccessor.getString(prAccessor.getString("DUP_DETECT_ERROR")),
                                                                       dbex,
                                                                       0);
                            break;
                        }
                        catch (EBrokerAborted eba)
                        {
                            return null;
                        }
                    }
                    catch (EGeneralException geex)
                    {
                        geex.printStackTrace();
                        break;
                    }
                default :
                    break;
            }
            return null;
        }

    }
  
}
