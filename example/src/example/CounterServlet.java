package example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* The example application's servlet: counts the visits in its session and
* prints the session ID and the count.
*/
public class CounterServlet
        extends HttpServlet
    {
    /**
    * Count this visit and print the session ID and the count.
    *
    * @param req  the request
    * @param res  the response
    *
    * @throws IOException  if the response cannot be written
    */
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException
        {
        HttpSession session = req.getSession();
        Integer     nCount  = (Integer) session.getAttribute("count");
        nCount = Integer.valueOf(nCount == null ? 1 : nCount.intValue() + 1);
        session.setAttribute("count", nCount);

        res.setContentType("text/plain");
        res.getWriter().println("session " + session.getId() + ": visit " + nCount);
        }
    }
