/*
 * Keeps the elements of one HttpSession in memory and serves them by position or by id, registered
 * with Spring as the bean httpSessionElementDao. The httpSession field is the only shared state.
 * The constructor fills it, and init and reset replace it after emptying the old one. Every other
 * method reads or changes whichever session it currently holds, and positions are indexes into
 * that session's element list.
 */
package com.prinorio.desktop.dataaccess;

import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.HttpSession;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository(value = "httpSessionElementDao")
public class InMemoryHttpSessionElementDaoImpl implements HttpSessionElementDao
{
    /**
     * The session every method acts on; set by the constructor and swapped only by init and reset.
     */
    private HttpSession httpSession;

    /**
     * Constructor. NOTE: There is no @Autowired annotation here! The call to this Constructor does not specify any parameter!
     */
    public InMemoryHttpSessionElementDaoImpl ()
    {
        // Create an initial dummy session.
        this.init ("The intial dummy session", "");
    }

    @Override
    public void init (String name, String description)
    {
        // The old session's variables and elements are cleared before the field is reassigned,
        // because deleteAll works on whatever httpSession holds at that moment; doing it after the
        // assignment would empty the new session instead.
        if (this.httpSession != null)
        {
            this.httpSession.getVariablesMap().deleteAllVariables();
            this.deleteAll();
        }
        this.httpSession = new HttpSession (name,description);
    }

    @Override
    public void reset (HttpSession httpSession)
    {
        // Same clean-up as init, then the caller's session object is adopted as is rather than a
        // new one being built.
        if (this.httpSession != null)
        {
            this.httpSession.getVariablesMap().deleteAllVariables();
            this.deleteAll();
        }
        this.httpSession = httpSession;
    }

    @Override
    public AbstractSessionElement find (int position)
    {
        return this.httpSession.getSessionElementByIndex (position);
    }

    @Override
    public List<AbstractSessionElement> findAll ()
    {
        // Callers get a read-only view, so changes must go through save, delete and the other
        // methods here.
        return Collections.unmodifiableList (this.httpSession.getSessionElementList());
    }

    @Override
    public void save (AbstractSessionElement httpSessionElement)
    {
        this.httpSession.addSessionElement (httpSessionElement);
    }

    @Override
    public void delete (long httpSessionElementId)
    {
        this.httpSession.removeSessionElement (httpSessionElementId);
    }

    @Override
    public void deleteAll ()
    {
        // Clears only the element list the session hands back, not its variables, which is why
        // init and reset clear those separately.
        this.httpSession.getSessionElementList().clear();
    }

    @Override
    public int getPosition (long httpSessionElementId)
    {
        return this.httpSession.getSessionElementIndex (httpSessionElementId);
    }

    @Override
    public void saveBefore (AbstractSessionElement httpSessionElement, int beforePosition)
    {
        this.httpSession.insertSessionElement (beforePosition, httpSessionElement);
    }

    @Override
    public void saveAfter (AbstractSessionElement httpSessionElement, int afterPosition)
    {
        // Inserts one past the given index: with afterPosition 2 the element goes to index 3,
        // directly after the element at 2, whereas saveBefore passes its index through unchanged.
        this.httpSession.insertSessionElement (afterPosition + 1, httpSessionElement);
    }

    @Override
    public int count ()
    {
        return this.httpSession.getNumberOfSessionElements();
    }

    @Override
    public String exportToJson ()
    {
        return (this.httpSession.getJsonObject (false)).toString();
    }

}
