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
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>The adapter for implementing ServletRequestAttributeListener functionality
 * to forward all events to the listeners registered with the ServletContext
 * (or the shared SessionHelper).
 */
public class ServletRequestAttributeListenerImpl
        extends Base
        implements ServletRequestAttributeListener
    {
    // ----- ServletRequestAttributeListener interface ----------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void attributeAdded(ServletRequestAttributeEvent evt)
        {
        // Event ids 1, 2 and 3 must match the cases in dispatch; a listener gets nothing for any
        // other id.
        dispatch(1, evt);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attributeRemoved(ServletRequestAttributeEvent evt)
        {
        dispatch(2, evt);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attributeReplaced(ServletRequestAttributeEvent evt)
        {
        dispatch(3, evt);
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
     * the source for the ServletContextAttributeEvent/HttpSessionAttributeEvent
     * object.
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
    protected void init(ServletRequestAttributeEvent evt)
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

            // Only ServletRequestAttributeListeners are kept, so the cast in dispatch cannot fail.
            // The set is built once, so listeners added to the helper later are never seen by this
            // adapter.
            for (int i = 0, c = alistenersAll.length; i < c; ++i)
                {
                EventListener listener = alistenersAll[i];
                if (listener instanceof ServletRequestAttributeListener)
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
     * @param nEvent  the event id (1 added, 2 removed, 3 replaced)
     * @param evt     the triggered attribute event
     */
    protected void dispatch(int nEvent, ServletRequestAttributeEvent evt)
        {
        init(evt);

        Listeners listeners = getListeners();

        // With no listeners, the request is not wrapped and no event is built.
        if (!listeners.isEmpty())
            {
            SessionHelper  helper = getSessionHelper();
            ServletRequest req    = helper.wrapServletRequest(evt.getServletRequest(), null);
            ServletContext ctx    = getServletContext(); // the context of the originating application

            // The event is rebuilt with the same name and value, but its source is the wrapped
            // context and request, not the container's originals.
            evt = new ServletRequestAttributeEvent(ctx, req, evt.getName(), evt.getValue());

            // enter the scope of the request's session, as ServletRequestListenerImpl does
            if (req instanceof HttpServletRequest)
                {
                helper.enterSession(((HttpServletRequest) req).getRequestedSessionId());
                }

            try
                {
                // dispatch described events to the listeners
                RuntimeException eFirst = null;
                // One failing listener does not stop the rest. The first RuntimeException is rethrown
                // after the loop, and later ones are only logged.
                for (EventListener listener : listeners.listeners())
                    {
                    ServletRequestAttributeListener l =
                            (ServletRequestAttributeListener) listener;
                    try
                        {
                        switch (nEvent)
                            {
                            case 1:
                                l.attributeAdded(evt);
                                break;
                            case 2:
                                l.attributeRemoved(evt);
                                break;
                            case 3:
                                l.attributeReplaced(evt);
                                break;
                            }
                        }
                    catch (EventDeathException e)
                        {
                        // EventDeathException ends delivery to the remaining listeners and is neither
                        // logged nor rethrown. A failure caught earlier is still rethrown below.
                        break;
                        }
                    catch (RuntimeException e)
                        {
                        ctx.log(SessionHelper.PRODUCT_BANNER + ": " +
                            "ServletRequestAttributeListener encountered an exception "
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
                // leave the session the listeners used or created
                if (req instanceof HttpServletRequestWrapper)
                    {
                    HttpSession session = ((HttpServletRequestWrapper) req).getSession(false, false);
                    if (session != null)
                        {
                        helper.exitSession(session.getId(), session.isNew());
                        }
                    }
                }
            }
        }


    // ----- fields ---------------------------------------------------------

    /**
     * The SessionHelper (root context listener).
     */
    private volatile SessionHelper m_helper;

    /**
     * The ServletContext that the adapter is using to acquire log-like
     * functionality and the RequestDispatcher. Note, that this context MUST NOT
     * be used as the source for the ServletContextAttributeEvent /
     * HttpSessionAttributeEvent objects.
     */
    private ServletContext  m_ctx;

    /**
     * The ServletRequestAttributeListeners registered with the
     * associated ServletContext (or the shared SessionHelper).
     */
    private Listeners       m_listeners;
    }
