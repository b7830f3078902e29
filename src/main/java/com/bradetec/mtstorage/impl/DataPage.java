package com.bradetec.mtstorage.impl;

/**
 * The data page of the storage.
 */
class DataPage extends AbstractContentPage {

    // in order to prevent fragmentation a data page will be considered full
    // if it's free space is smaller then the percentage below the page.
    // The current percentage is 25%.
    private final static short FULL_THRESHHOLD_FREE_SPACE = (short) (PAGE_LENGTH * 0.25);

    // in order to determine the free percent of a page relative the maximum
    // free space possible on a page.
    private final static short MAX_FREE_SPACE = (short) (PAGE_LENGTH - FULL_THRESHHOLD_FREE_SPACE);

    void createBuffer(boolean recovered, Logger logger) {
        m_contentBuffer = new ObjectsBuffer(m_buffer, this, (short) 27,
                                            CONTENT_BUFFER_CAPACITY, logger,
                                            getPageType(), recovered);
    }

    boolean isFree() {
        return !((ObjectsBuffer) m_contentBuffer).hasUsedSlots();
    }

    /**
     * A page is full when it has no free slot or less than a quarter of the page is free.
     */
    boolean isFull(boolean checkFreePercent, int freePercent) {

        boolean full = !((ObjectsBuffer) m_contentBuffer).hasFreeSlots()
                || ((ObjectsBuffer) m_contentBuffer).getFreeSpace() < FULL_THRESHHOLD_FREE_SPACE;

        if (full) {
            return true;
        }

        // a non-empty page is also considered full if its free percentage is
        // below the given one.
        if (checkFreePercent && freePercent != 0) {

            // Free space is measured against the most a page can have free before it counts as
            // full; 0.5 means half of that is free.
            float freeP = ((float) ((ObjectsBuffer) m_contentBuffer)
                    .getFreeSpace() / (float) MAX_FREE_SPACE);

            // An empty page is never counted as full by the percentage rule.
            boolean emptyPage = isFree();

            if (emptyPage || freeP * 100 >= freePercent) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Integral structure of the page and slot on which a free object can be
     * put.
     */
    static class AvailablePage {
        DataPage m_page;

        byte m_availableSlot;

        AvailablePage(DataPage page) {
            m_page = page;
            // -1 marks that no slot was chosen.
            m_availableSlot = -1;
        }

        AvailablePage(DataPage page, byte availableSlot) {
            m_page = page;
            m_availableSlot = availableSlot;
        }
    }
}
