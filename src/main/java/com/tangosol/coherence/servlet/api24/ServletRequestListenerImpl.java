package com.tangosol.coherence.servlet.api24;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.coherence.servlet.api23.HttpServletRequestWrapper;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.util.Base;
import com.tangosol.util.Listeners;

import java.util.EventListener;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>The adapter for implementing ServletRequestListener functionality for
 * tracking the reference counts for sessions being joined/left and forwarding
 * the events to the listeners registered with the ServletContext (or the
 * shared SessionHelper).
 */
public class ServletRequestListenerImpl
        extends Base
        implements ServletRequestListener
    {
    // ----- ServletRequestListener interface -------------------------------
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void requestInitialized(ServletRequestEvent evt)
        {
        // EVT_INITIALIZED and EVT_DESTROYED must match the cases in dispatch.
        dispatch(EVT_INITIALIZED, evt);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestDestroyed(ServletRequestEvent evt)
        {
        dispatch(EVT_DESTROYED, evt);
        }


    // ----- accessors ------------------------------------------------------

    /**
     * Return the SessionHelper (root context listener).
     *
     * @return the associated SessionHelper
     */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
     * Return the ServletContext that the adapter is using to acquire log-like
     * and the RequestDispatcher. Note, that this context MUST NOT be used as
     * the source for event objects.
     *
     * @return the ServletContext
     */
    protected ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
     * Return listeners registered with the ServletContext (or the shared
     * SessionHelper).
     *
     * @return the Listeners
     */
    protected Listeners getListeners()
        {
        return m_listeners;
        }

    /**
     * Set up the helper, the wrapped context and the listeners on the first event.
     *
     * @param evt  the initial event to help with the initialization
     */
    protected void init(ServletRequestEvent evt)
        {
        // Runs only on the first event. m_helper is the field tested here, so it is set after the
        // other two; it is volatile, so a thread that sees it set also sees them.
        if (m_helper == null)
            {
            ServletContext ctxOrig          = evt.getServletContext();
            SessionHelper  helper           = SessionHelperManager.ensureSessionHelper(ctxOrig);
            ServletContext ctx              = SessionHelperManager.ensureWrappedServletContext(ctxOrig);
            EventListener[] alistenersAll   = helper.getListeners().listeners();
            Listeners      listeners        = new Listeners();

            // Only ServletRequestListeners are kept, so the cast in dispatch cannot fail. The set
            // is built once, so listeners added to the helper later are never seen by this
            // adapter.
            for (int i = 0, c = alistenersAll.length; i < c; ++i)
                {
                EventListener listener = alistenersAll[i];
                if (listener instanceof ServletRequestListener)
                    {
                    listeners.add(listener);
                    }
                }

            m_listeners = listeners;
            m_ctx       = ctx;
            m_helper    = helper;
            }
        }

    /**
     * Dispatch the provided event to the listeners registered with the
     * ServletContext or the shared SessionHelper.
     *
     * @param nEvent  the event id
     * @param evt     the triggered request event
     */
    protected void dispatch(int nEvent, ServletRequestEvent evt)
        {
        init(evt);

        Listeners listeners = getListeners();

        // With no listeners there is no wrapping and no session enter or exit.
        if (!listeners.isEmpty())
            {
            SessionHelper  helper = getSessionHelper();
            ServletRequest req    = helper.wrapServletRequest(evt.getServletRequest(), null);
            ServletContext ctx    = getServletContext(); // the context of the originating application

            // The event source is the wrapped context and request, not the container's originals.
            evt = new ServletRequestEvent(ctx, req);

            // enter the scope of the session to increment the ref count
            if (req instanceof HttpServletRequest)
                {
                // The requested id is the one sent by the client and is null when none was sent.
                // It is passed to enterSession unchanged.
                String sId = ((HttpServletRequest) req).getRequestedSessionId();
                helper.enterSession(sId);
                }

            // The finally block runs the session exit even when a listener throws or delivery ends
            // early.
            try
                {
                // dispatch described events to the listeners
                RuntimeException eFirst = null;
                // One failing listener does not stop the rest. The first RuntimeException is
                // rethrown after the loop, and later ones are only logged.
                for (EventListener listener : listeners.listeners())
                    {
                    ServletRequestListener l = (ServletRequestListener) listener;
                    try
                        {
                        switch (nEvent)
                            {
                            case EVT_INITIALIZED:
                                l.requestInitialized(evt);
                                break;
                            case EVT_DESTROYED:
                                l.requestDestroyed(evt);
                                break;
                            }
                        }
                    catch (EventDeathException e)
                        {
                        // EventDeathException ends delivery to the remaining listeners and is
                        // neither logged nor rethrown. A failure caught earlier is still rethrown
                        // below.
                        break;
                        }
                    catch (RuntimeException e)
                        {
                        ctx.log(SessionHelper.PRODUCT_BANNER + ": " +
                            "ServletRequestListener encountered an exception "
                            + "while invoking an application listener: " +
                                listener.getClass().getName(), e);

                        if (eFirst == null)
                            {
                            eFirst = e;
                            }
                        }
                    }
                if (eFirst != null)
                    {
                    throw eFirst;
                    }
                }
            finally
                {
                // this request object was used to access the session,
                // so exit the scope of the session
                if (req instanceof HttpServletRequestWrapper)
                    {
                    HttpSession session = ((HttpServletRequestWrapper) req).getSession(false, false);
                    if (session != null)
                        {
                        // Exit is keyed by the id of the session found on the wrapper, not by the
                        // requested id used on entry.
                        helper.exitSession(session.getId(), session.isNew());
                        }
                    }
                }
            }
        }


    // ----- data members ---------------------------------------------------

    /**
     * The SessionHelper (root context listener).
     */
    private volatile SessionHelper m_helper;

    /**
     * The ServletContext that the adapter is using to acquire log-like
     * functionality and the RequestDispatcher. Note, that this context MUST NOT
     * be used as the source for the ServletRequestEvent objects.
     */
    private ServletContext  m_ctx;

    /**
     * The ServletRequestListeners registered with the
     * associated ServletContext (or the shared SessionHelper).
     */
    private Listeners       m_listeners;


    // ----- constants ------------------------------------------------------

    /**
     * Request initialized event.
     */
    public static final int EVT_INITIALIZED = 1;

    /**
     * Request destroyed event.
     */
    public static final int EVT_DESTROYED   = 2;
    }
