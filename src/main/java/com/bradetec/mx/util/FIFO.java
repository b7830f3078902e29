package com.bradetec.mx.util;

import java.util.ArrayList;

/**
 * First-in first-out list: add at the end, remove(0) from the front. Callers synchronize on the
 * instance themselves.
 */
public class FIFO extends ArrayList
{
    /**
     * Fixed, so the serialized form does not depend on a hash computed from the class.
     */
    private static final long serialVersionUID = 1L;
}
