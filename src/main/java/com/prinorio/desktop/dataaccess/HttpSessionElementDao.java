/*
 * The store of the session being edited. The file converters call init, then save for each element
 * in order, then findAll. The proxy converter calls reset with a whole converted HttpSession
 * instead, then findAll.
 */
package com.prinorio.desktop.dataaccess;

import com.galnemex.server.httpsession.AbstractSessionElement;
import com.galnemex.server.httpsession.HttpSession;

import java.util.List;

/**
 * Keeps the session elements of the one session the program edits.
 */
public interface HttpSessionElementDao
{
    void init (String name, String description);

    void reset (HttpSession httpSession);

    AbstractSessionElement find (int position);

    List<AbstractSessionElement> findAll ();

    void save (AbstractSessionElement httpSessionElement);

    void delete (long httpSessionElementId);

    void deleteAll ();

    int getPosition (long httpSessionElementId);

    void saveBefore (AbstractSessionElement httpSessionElement, int beforePosition);

    void saveAfter (AbstractSessionElement httpSessionElement, int afterPosition);

    int count ();

    String exportToJson ();
}
