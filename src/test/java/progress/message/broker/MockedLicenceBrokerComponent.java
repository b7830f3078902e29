package progress.message.broker;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mq.components.BrokerComponent;

import org.mockito.MockedStatic;

/**
 * The broker component that a test's container loads (its broker element's CLASSNAME) to run the
 * broker behind the test's mocked licence manager: the container (LaunchContainer, in a child JVM)
 * loads it in its own class loader, so the mock is made there, by BrokerTestSupport.mockLicence (the
 * static instance); while init reads the broker's configuration, the licence manager that its control
 * number asks for (BrokerLicenseMgr.createLicenseMgr) is that mock, on the thread that runs init only.
 * Everything else is the broker component's own.
 */
public class MockedLicenceBrokerComponent extends BrokerComponent
{
    @Override
    public void init(IComponentContext context)
    {
        BrokerLicenseMgr lm;
        try
        {
            lm = BrokerTestSupport.mockLicence();
        }
        catch (Exception e)
        {
            // init declares no checked exceptions, so a failure to build the mock is rethrown
            // unchecked and the component never initialises.
            throw new IllegalStateException(e);
        }
        // The static mock lives only inside this try block and only on this thread.
        // CALLS_REAL_METHODS keeps every other static of BrokerLicenseMgr real, so only
        // createLicenseMgr is replaced.
        try (MockedStatic<BrokerLicenseMgr> licences = mockStatic(BrokerLicenseMgr.class, CALLS_REAL_METHODS))
        {
            licences.when(() -> BrokerLicenseMgr.createLicenseMgr(anyString())).thenReturn(lm);
            super.init(context);
        }
    }
}
