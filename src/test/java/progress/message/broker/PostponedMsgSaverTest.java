package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class PostponedMsgSaverTest
{
    @Test
    @Timeout(30)
    void anOperationThatFailsDoesNotHoldUpTheOnesQueuedAfterIt() throws Exception
    {
        MsgSaver saver = mock(MsgSaver.class);
        IPostponedOperation failing = mock(IPostponedOperation.class);
        IPostponedOperation next = mock(IPostponedOperation.class);
        doThrow(new IllegalStateException("failed")).when(saver).performPostponedOperation(failing);
        CountDownLatch performed = new CountDownLatch(1);
        doAnswer(i -> { performed.countDown(); return null; }).when(saver).performPostponedOperation(next);
        PostponedMsgSaver postponed = new PostponedMsgSaver(saver);
        try
        {
            // both are queued before the worker takes the first
            synchronized (postponed)
            {
                postponed.performPostponedOperation(failing);
                postponed.performPostponedOperation(next);
            }
            assertTrue(performed.await(10, TimeUnit.SECONDS));
        }
        finally
        {
            postponed.shutdown();
        }
    }
}
