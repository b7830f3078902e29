package com.bradetec.mtstorage.impl;

import java.io.File;
import java.util.HashMap;

/**
 * This is a utility that scrolls a log starting at a given position.
 */
public final class LogScrollerUtility
{
    public static void main(String argv[]) throws Exception
    {
        Logger[] logMgrs = new Logger[1];
        logMgrs[0] = new Logger(null);
        logMgrs[0].open(new File(argv[0]), null, new HashMap());
        // Starts at the first note after page 0's header and loops until getNext throws, for
        // example at the end of the log.
        LogReader scrollerR = logMgrs[0].getNewReader(LogPageHeader.HEADER_LENGTH);
        for (;;) {
            INote note = scrollerR.getNext();
            System.out.println("Page " + note.getPageNum() + " " + note);
        }
    }

}
