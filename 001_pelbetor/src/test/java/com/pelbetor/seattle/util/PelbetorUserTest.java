/*
 * Tests PelbetorUser built from a directory search result, its round trip through a JsObjMap, and
 * its equality, hashing and ordering when no staff id is set.
 */
package com.pelbetor.seattle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelbetor.PelbetorLDAP;
import com.pelbetor.seattle.util.javascript.JsObjMap;
import com.pelbetor.seattle.util.ldap.LDAPRecord;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import org.junit.Test;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PelbetorUserTest
{
    /** An employee read from a directory entry, copied through a JsObjMap. */
    @Test
    public void fromLdapRecordAndJsObjMap()
    {
        // The true flag makes attribute ids case-insensitive, as the JNDI BasicAttributes contract
        // defines.
        BasicAttributes attrs = new BasicAttributes(true);
        attrs.put("uniqueIdentifier", "0012345");
        attrs.put("uid", "jdoe");
        attrs.put("sn", "Doe");
        attrs.put("pelbetor-comPreferredName", "Jane");
        attrs.put("pelbetor-comCostCenterName", "Research");
        BasicAttribute mail = new BasicAttribute("mail");
        mail.add("jane.doe@corp.example");
        mail.add("jd@corp.example");
        // mail has two values; the expected email is the first one added.
        attrs.put(mail);
        PelbetorUser user = new PelbetorUser(new LDAPRecord(new SearchResult("uid=jdoe", null, attrs)));
        assertEquals("0012345", user.getStaffId());
        // The full name is the preferred name, then the surname.
        assertEquals("Jane Doe", user.getFullName());
        assertEquals("jane.doe@corp.example", user.getEmail());
        assertEquals("Research", user.get(PelbetorLDAP.PELBETOR_COM_COST_CENTER_NAME));
        assertNull(user.getTitle());

        // The client host is not a directory attribute, yet it must survive the copy through the
        // map.
        user.setClientHost("client1");
        JsObjMap map = user.toJsObjMap();
        assertEquals("jdoe", map.get("uid"));
        PelbetorUser copy = new PelbetorUser(map);
        assertEquals(user, copy);
        assertEquals(user.toString(), copy.toString());
        assertEquals("client1", copy.getClientHost());
    }

    /** Users without a staff id hash alike when equal, and sort even when one lacks a name. */
    @Test
    public void usersWithoutStaffIdHashAndSort()
    {
        PelbetorUser jane = new PelbetorUser();
        jane.setSurname("Doe");
        jane.setPreferredName("Jane");
        jane.setUID("jdoe");
        PelbetorUser sameName = new PelbetorUser();
        sameName.setSurname("Doe");
        sameName.setPreferredName("Jane");
        sameName.setUID("jdoe2");
        // With no staff id, users with the same names are expected to be equal though their UIDs
        // differ, and equal users must share a hash code.
        assertEquals(jane, sameName);
        assertEquals(jane.hashCode(), sameName.hashCode());
        PelbetorUser uidOnly = new PelbetorUser();
        uidOnly.setUID("zz");
        List<PelbetorUser> users = new ArrayList<PelbetorUser>(Arrays.asList(uidOnly, jane));
        Collections.sort(users);
        // uidOnly has no name at all; sorting must not fail on it and places it after jane.
        assertEquals(Arrays.asList(jane, uidOnly), users);
    }
}
