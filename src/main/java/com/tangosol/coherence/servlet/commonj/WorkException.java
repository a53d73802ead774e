/*
 * Checked exception thrown by scheduling and by WorkItem.getResult.
 */
package com.tangosol.coherence.servlet.commonj;

public class WorkException
        extends Exception
    {
    private static final long serialVersionUID = 1L;

    /**
     * The cause may be null when the converted exception had none.
     */
    public WorkException(String sMsg, Throwable cause)
        {
        super(sMsg, cause);
        }

    public WorkException(String sMsg)
        {
        super(sMsg);
        }
    }
