package com.bradetec.mf.framework.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.INotification;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RollingFileLoggerTest
{
    @TempDir
    File dir;

    @Test
    void rolloverKeepsOneReadableLogAndThresholdWarns()
        throws Exception
    {
        IComponentContext context = mock(IComponentContext.class);
        INotification notification = mock(INotification.class);
        // Only the "Threshold" notification is stubbed. The verifies count how often it is sent.
        when(context.createNotification(anyShort(), anyString(), eq("Threshold"), anyInt())).thenReturn(notification);
        RollingFileLogger log = new RollingFileLogger(context, new File(dir, "c.log").getPath(), "c1");
        // Rolls over once the current file holds 5 bytes. Warns when it reaches 10.
        log.setRolloverThreshold(5);
        log.setSizeThreshold(10);
        log.write("abc".getBytes(), 0, 3);
        log.attemptLogFileRollover();                 // below the rollover threshold: stays
        log.write("defgh".getBytes(), 0, 5);
        // The current file holds 3 + 5 = 8 bytes, at least 5, so it rolls over.
        log.attemptLogFileRollover();
        log.write("ijklm".getBytes(), 0, 5);          // 5 in the new file
        // Length and reads span both files: 8 old bytes plus 5 new ones.
        assertEquals(13, log.length());
        assertEquals("abcdefghijklm", new String(log.read(0, -1)));
        // Offset 7 is 'h', the last byte of the old file. The read continues into the new one.
        assertEquals("hij", new String(log.read(7, 3)));
        // An offset of -1 reads from the end.
        assertEquals("klm", new String(log.read(-1, 3)));
        verify(context, never()).sendNotification(notification);
        log.write("nopqrst".getBytes(), 0, 7);        // current file reaches 12 >= 10
        verify(context, times(1)).sendNotification(notification);
        log.write("u".getBytes(), 0, 1);              // 13: the next 10% step above 12
        verify(context, times(2)).sendNotification(notification);
        log.close();
    }
}
