/*
 * Tests the signed user cookie: a PelbetorUser is written through UserCookie.write into a proxy
 * response, and UserCookie.extract reads it back from a proxy request. The cookie value is Base64
 * of the user's fields joined by "^_^", followed by a Base64 DSA signature, as the last test
 * builds by hand. Write and extract both use the static default key dir, so every test first gets
 * fresh keys in its own temporary folder, and the default is reset afterwards. Cookies that were
 * altered, signed with another key, checked with no keys present or not valid Base64 all come back
 * as null.
 */
package com.pelbetor.seattle.servlet.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelbetor.seattle.security.DSAKeyGenerator;
import com.pelbetor.seattle.security.DSASignature;
import com.pelbetor.seattle.util.PelbetorUser;

/** The DSA-signed user cookie, with keys that DSAKeyGenerator writes into a key_dir. */
public class UserCookieTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mKeyDir;

    /**
     * setDefaultKeyDir is static and shared by every UserCookie, so it has to be set before any
     * write or extract.
     */
    @Before
    public void writeKeys() throws Exception {
        mKeyDir = keyDir();
        UserCookie.setDefaultKeyDir(mKeyDir);
    }

    @After
    public void resetKeyDir() {
        // Resetting keeps the static key dir from pointing at this test's temporary folder once
        // that folder is deleted.
        UserCookie.setDefaultKeyDir(new File(System.getProperty("user.home")));
    }

    private File keyDir() throws Exception {
        File dir = mTemp.newFolder();
        // The key files are named from the "DSAKey" base; the private key is "DSAKey.private",
        // which the last test signs with.
        new DSAKeyGenerator().generateKeyFiles(new File(dir, "DSAKey").getPath());
        return dir;
    }

    /** The cookies the response was given. */
    private static HttpServletResponse response(List<Cookie> added) {
        // The proxy records each addCookie argument and returns null for every other method, so
        // the code under test may only call methods that return void or an object; a primitive
        // return type would throw when null is unboxed.
        return (HttpServletResponse) Proxy.newProxyInstance(UserCookieTest.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                if (method.getName().equals("addCookie")) {
                    added.add((Cookie) args[0]);
                }
                return null;
            });
    }

    private static UserCookie extract(String value) {
        // The user cookie is second among the request's cookies, so extract must find it by name.
        // getRequestURL gives a host under corp.example, and every other method gives null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
            UserCookieTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> method.getName().equals("getCookies")
                ? new Cookie[] {new Cookie("other", "x"), new Cookie(UserCookie.COOKIE_NAME, value)}
                : method.getName().equals("getRequestURL") ? new StringBuffer("http://app.corp.example/") : null);
        return UserCookie.extract(request);
    }

    /**
     * The order matches the setters in the first test: index 0 is the staff id, 1 the uid, 8 the
     * department number and 14 the client host.
     */
    private static String[] fields(PelbetorUser u) {
        return new String[] {u.getStaffId(), u.getUID(), u.getCommonName(), u.getPreferredName(),
            u.getSurname(), u.getTitle(), u.getEmail(), u.getDepartment(), u.getDepartmentNumber(),
            u.getOrganizationalStatus(), u.getPhoneExtension(), u.getMailStop(), u.getRoomNumber(),
            u.getLocation(), u.getClientHost(), u.getMgrCtrName()};
    }

    private static String written(PelbetorUser user) {
        List<Cookie> added = new ArrayList<Cookie>();
        new UserCookie(user).write(response(added));
        return added.get(0).getValue();
    }

    @Test
    public void signedCookieGivesBackEveryFieldAndRemoveAddressesTheSameCookie() {
        PelbetorUser user = new PelbetorUser();
        String[] values = {"1001", "jdoe", "Doe, John", "Johnny", "Doe", "Scientist", "jdoe@mail.example",
            "Bioinformatics", "1234", "Active", "51001", "29-2-B", "2141", "SEA", "client.corp.example",
            "Research Informatics"};
        user.setStaffId(values[0]);
        user.setUID(values[1]);
        user.setCommonName(values[2]);
        user.setPreferredName(values[3]);
        user.setSurname(values[4]);
        user.setTitle(values[5]);
        user.setEmail(values[6]);
        user.setDepartment(values[7]);
        user.setDepartmentNumber(values[8]);
        user.setOrganizationalStatus(values[9]);
        user.setPhoneExtension(values[10]);
        user.setMailStop(values[11]);
        user.setRoomNumber(values[12]);
        user.setLocation(values[13]);
        user.setClientHost(values[14]);
        user.setMgrCtrName(values[15]);

        // Write and then remove add to the same list, so index 0 holds the signed cookie and index
        // 1 the removal.
        List<Cookie> added = new ArrayList<Cookie>();
        new UserCookie(user).write(response(added));
        UserCookie.remove(response(added));
        Cookie cookie = added.get(0);
        Cookie removal = added.get(1);
        // The domain is the one the filter accepts requests from; removal addresses the same cookie.
        assertArrayEquals(new String[] {UserCookie.COOKIE_NAME, ".corp.example", "/"},
            new String[] {cookie.getName(), cookie.getDomain(), cookie.getPath()});
        assertArrayEquals(new String[] {cookie.getName(), cookie.getDomain(), cookie.getPath()},
            new String[] {removal.getName(), removal.getDomain(), removal.getPath()});
        // A max age of -1 makes a cookie that lasts only for the browser session; 0 tells the
        // browser to delete it.
        assertEquals(-1, cookie.getMaxAge());
        assertEquals(0, removal.getMaxAge());

        assertArrayEquals(values, fields(extract(cookie.getValue()).getUserObj()));
    }

    /** The user of the LDAP fallback has no staff id: its fields must not move up by one. */
    @Test
    public void uidOnlyUserKeepsItsFieldsInPlace() {
        PelbetorUser user = new PelbetorUser();
        user.setUID("svc-batch");
        user.setClientHost("client.corp.example");
        String[] back = fields(extract(written(user)).getUserObj());
        // The unset staff id comes back as "" in its own slot, so the uid and the client host keep
        // their positions.
        assertEquals("", back[0]);
        assertEquals("svc-batch", back[1]);
        assertEquals("client.corp.example", back[14]);
    }

    @Test
    public void alteredForeignUnsignedOrUnreadableCookiesAreRefused() throws Exception {
        PelbetorUser user = new PelbetorUser();
        user.setStaffId("1001");
        user.setUID("jdoe");
        String value = written(user);
        String text = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        // Swapping jdoe for bboss changes the signed text, so the signature check fails and
        // extract gives null.
        assertNull(extract(Base64.getEncoder().encodeToString(
            text.replace("^_^jdoe^_^", "^_^bboss^_^").getBytes(StandardCharsets.UTF_8))));
        // Input that is not Base64 gives null instead of throwing.
        assertNull(extract("not base-64!"));

        // New keys in the key dir do not match the old signature.
        UserCookie.setDefaultKeyDir(keyDir());
        assertNull(extract(value));
        // An empty folder has no key files, and the cookie is refused.
        UserCookie.setDefaultKeyDir(mTemp.newFolder());
        assertNull(extract(value));
    }

    /** A cookie signed with fewer fields leaves the later ones unset. */
    @Test
    public void shorterSignedCookieFillsOnlyTheFieldsItHas() throws Exception {
        String text = "1001^_^jdoe^_^Doe, John^_^Johnny^_^Doe^_^Scientist^_^jdoe@mail.example^_^Bioinformatics^_^1234";
        byte[] signature = DSASignature.sign(text.getBytes(), new File(mKeyDir, "DSAKey.private"));
        String signed = text + "^_^" + Base64.getEncoder().encodeToString(signature);
        // The nine fields fill indices 0 to 8.
        String[] back = fields(extract(Base64.getEncoder().encodeToString(signed.getBytes())).getUserObj());
        assertEquals("1234", back[8]);
        // new String[7] is seven nulls, so fields 9 to 15 stay unset.
        assertArrayEquals(new String[7], Arrays.copyOfRange(back, 9, 16));
    }
}
