/*
 * Extends the standard Principal with one accessor for a subject's unique ID.
 */
package se.elnolia.security.corba;

import java.security.Principal;

public interface CSUPrincipal extends Principal
{
    public String getSubjectUniqueID();
}
