package com.pelbetor.seattle.servlet.security;

import com.pelbetor.seattle.security.AWASecurityException;
import com.pelbetor.seattle.security.DSASignature;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.Base64;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;

import java.io.File;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contains the user's directory data and the client host name.
 *
 * <p>
 * The  cookie data is signed with a DSA private key.
 * The cookie is a base-64 encoding of a string with the following fields:
 *
 * 1. Staff ID
 * 2. User ID (UID)
 * 3. Common Name
 * 4. Preferred Name
 * 5. Surname
 * 6. Title
 * 7. Email
 * 8. Department
 * 9. Department Number
 * 10. Organizational Status
 * 11. Phone Extension
 * 12. Mail Stop
 * 13. Room Number
 * 14. Location
 * 15. Client Host
 * 16. Manager Cost Center Name
 *
 * followed by the base-64 encoded signature.
 */
public class UserCookie
  {
    /**
     * extract looks the cookie up by this name and remove reuses it. A browser replaces a stored
     * cookie only when the name, domain and path all match.
     */
    public static final String COOKIE_NAME = "AWABioinfoUserCookie";      //** Cookie name. */
    protected static final String COOKIE_DOMAIN = ".corp.example";    //** Cookie domain. */
    /**
     * An instance with no key directory of its own uses this one. It starts as the home directory
     * of the account running the JVM.
     */
    private static File sDefaultKeyDir =new File(System.getProperty("user.home") );

    //** Field separator for string serialization. */
    private static final String FIELD_SEPARATOR = "^_^";                //** For joining the fields     */
    /**
     * split() takes a regular expression, so each caret is escaped, and this must stay in step
     * with FIELD_SEPARATOR. No field value may contain the separator, or split() shifts every
     * later field by one position.
     */
    private static final String FIELD_SEPARATOR_REGEXP = "\\^_\\^";     //** For the split() function   */

    //** Public key for the DSA crypto. */
    private static final String PUBLIC_KEYFILE = "DSAKey.public";
    //** Private key for the DSA crypto. */
    private static final String PRIVATE_KEYFILE = "DSAKey.private";

    private static Debug debug = Debug.getInstance();

    //** Directory holding the DSA key files. */
    private File mKeyDir;

    /**
     * The field order in the cookie text comes from composeCookieData and is read back by position
     * in validateAndImport. The order of these declarations plays no part.
     */
    private String mStaffId;

    private String mUID;
    private String mCommonName;
    private String mPreferredName;
    private String mSurname;
    private String mTitle;
    private String mEmail;
    private String mDepartment;
    private String mDepartmentNumber;
    private String mMgrCtrName;
    private String mOrganizationalStatus;
    private String mPhoneExtension;
    private String mMailStop;
    private String mRoomNumber;
    private String mLocation;
    private String mClient;

    /**
     * Create an empty UserCookie.
     */
    public UserCookie()
      {
      }

    /**
     * Create a UserCookie with the data of the specified user.
     *
     * @param user            the user object
     */

    public UserCookie(PelbetorUser user)
      {
        // Every field is copied, including the client host, so a cookie written from this object
        // carries all sixteen fields.
        setStaffId(user.getStaffId() );
        setUID(user.getUID() );
        setCommonName(user.getCommonName() );
        setPreferredName(user.getPreferredName() );
        setSurname(user.getSurname() );
        setTitle(user.getTitle() );
        setEmail(user.getEmail() );
        setDepartment(user.getDepartment() );
        setDepartmentNumber(user.getDepartmentNumber() );
        setMgrCtrName(user.getMgrCtrName() );
        setOrganizationalStatus(user.getOrganizationalStatus() );
        setPhoneExtension(user.getPhoneExtension() );
        setMailStop(user.getMailStop() );
        setRoomNumber(user.getRoomNumber() );
        setLocation(user.getLocation() );
        setClient(user.getClientHost() );
      }

    /**
     * Get an Pelbetor user object with all fields
     * copied from this cookie.
     */

    public PelbetorUser getUserObj()
      {
        // Each call returns a new object, so changes made to it do not reach this cookie.
        PelbetorUser user = new PelbetorUser();
        user.setStaffId(getStaffId() );
        user.setUID(getUID() );
        user.setCommonName(getCommonName() );
        user.setPreferredName(getPreferredName() );
        user.setSurname(getSurname() );
        user.setTitle(getTitle() );
        user.setEmail(getEmail() );
        user.setDepartment(getDepartment() );
        user.setDepartmentNumber(getDepartmentNumber() );
        user.setMgrCtrName(getMgrCtrName() );
        user.setOrganizationalStatus(getOrganizationalStatus() );
        user.setPhoneExtension(getPhoneExtension() );
        user.setMailStop(getMailStop() );
        user.setRoomNumber(getRoomNumber() );
        user.setLocation(getLocation() );
        user.setClientHost(getClient() );

        return user;
    }

    /**
     * Set the default key directory.  A null value is ignored;
     * initially the user.home directory is the default.
     *
     * @param defaultKeyDir   the key directory to use as a default
     */
    public static void setDefaultKeyDir(File defaultKeyDir)
      {
        if (defaultKeyDir != null)
          {
            sDefaultKeyDir = defaultKeyDir;
        }
    }

    /**
     * Set the key directory.
     *
     * @param keyDir  the key directory; a null value is ignored
     */
    public void setKeyDir(File keyDir)
      {
        if (null != keyDir)
          {
            mKeyDir = keyDir;
        }

    }

    /**
     * Get the key directory. Uses the default key directory,
     * if <code>setKeyDir</code> was not called.
     *
     * @return the key directory
     */
    public File getKeyDir()
      {
        // The default is read on the first call and then kept. A later setDefaultKeyDir does not
        // move an instance that has already resolved its directory.
        if (null == mKeyDir)
          {
            mKeyDir = sDefaultKeyDir;
        }

        return mKeyDir;
    }

    /**
     * Set the staff ID.
     *
     * @param staffId   the new staff ID string
     */
    public void setStaffId(final String staffId)
      {
        mStaffId = staffId;
    }

    /**
     * Get the staff ID.
     *
     * @return  the current staff ID string, or null if there isn't one
     */
    public String getStaffId()
      {
        return mStaffId;
    }

    /**
     * Set the user ID (UID)
     *
     * @param userId   the UID string
     */
    public void setUID(final String userId)
      {
        mUID = userId;
    }

    /**
     * Get the user ID (UID)
     *
     * @return the UID string
     */
    public String getUID()
      {
        return mUID;
    }

    /**
     * Set the Common Name
     *
     * @param commonName   the Common Name string
     */
    public void setCommonName(final String commonName)
      {
        mCommonName = commonName;
    }

    /**
     * Get the Common Name
     *
     * @return the Common Name string
     */
    public String getCommonName()
      {
        return mCommonName;
    }

    /**
     * Set the Surname
     *
     * @param surname   the Surname string
     */
    public void setSurname(final String surname)
      {
        mSurname = surname;
    }

    /**
     * Get the Surname
     *
     * @return the Surname string
     */
    public String getSurname()
      {
        return mSurname;
    }

    /**
     * Set the Preferred Name
     *
     * @param preferredName   the Preferred Name string
     */
    public void setPreferredName(final String preferredName)
      {
        mPreferredName = preferredName;
    }

    /**
     * Get the Preferred Name
     *
     * @return the Preferred Name string
     */
    public String getPreferredName()
      {
        return mPreferredName;
    }

    /**
     * Set the Title
     *
     * @param title   the Title string
     */
    public void setTitle(final String title)
      {
        mTitle = title;
    }

    /**
     * Get the Title
     *
     * @return the Title string
     */
    public String getTitle()
      {
        return mTitle;
    }

    /**
     * Set the Email
     *
     * @param email   the Email string
     */
    public void setEmail(final String email)
      {
        mEmail = email;
    }

    /**
     * Get the Email
     *
     * @return the Email string
     */
    public String getEmail()
      {
        return mEmail;
    }

    /**
     * Set the Department
     *
     * @param department   the Department string
     */
    public void setDepartment(final String department)
      {
        mDepartment = department;
    }

    /**
     * Get the Department
     *
     * @return the Department string
     */
    public String getDepartment()
      {
        return mDepartment;
    }

    /**
     * Set the Department Number
     *
     * @param departmentNumber   the Department Number string
     */
    public void setDepartmentNumber(final String departmentNumber)
      {
        mDepartmentNumber = departmentNumber;
    }

    /**
     * Get the Department Number
     *
     * @return the Department Number string
     */
    public String getDepartmentNumber()
      {
        return mDepartmentNumber;
    }

    /**
     * Set the Manager Cost Center Name
     *
     * @param mgrCtrName   the Manager Cost Center Name string
     */
    public void setMgrCtrName(final String mgrCtrName)
      { mMgrCtrName = mgrCtrName; }

    /**
     * Get the Manager Cost Center Name
     *
     * @return the Manager Cost Center Name string
     */
    public String getMgrCtrName()
      { return mMgrCtrName; }

    /**
     * Set the Phone Extension
     *
     * @param phoneExtension   the Phone Extension string
     */
    public void setPhoneExtension(final String phoneExtension)
      {
        mPhoneExtension = phoneExtension;
    }

    /**
     * Get the Phone Extension
     *
     * @return the Phone Extension string
     */
    public String getPhoneExtension()
      {
        return mPhoneExtension;
    }

    /**
     * Set the Mail Stop
     *
     * @param mailStop   the Mail Stop string
     */
    public void setMailStop(final String mailStop)
      {
        mMailStop = mailStop;
    }

    /**
     * Get the Mail Stop
     *
     * @return the Mail Stop string
     */
    public String getMailStop()
      {
        return mMailStop;
    }

    /**
     * Set the Organizational Status
     *
     * @param organizationalStatus   the Organizational Status string
     */
    public void setOrganizationalStatus(final String organizationalStatus)
      {
        mOrganizationalStatus = organizationalStatus;
    }

    /**
     * Get the Organization Status
     *
     * @return the Organizational Status string
     */
    public String getOrganizationalStatus()
      {
        return mOrganizationalStatus;
    }

    /**
     * Set the Room Number
     *
     * @param roomNumber   the Room Number string
     */
    public void setRoomNumber(final String roomNumber)
      {
        mRoomNumber = roomNumber;
    }

    /**
     * Get the Room Number
     *
     * @return the Room Number string
     */
    public String getRoomNumber()
      {
        return mRoomNumber;
    }

    /**
     * Set the Location
     *
     * @param location   the Location string
     */
    public void setLocation(final String location)
      {
        mLocation = location;
    }

    /**
     * Get the Location
     *
     * @return the Location string
     */
    public String getLocation()
      {
        return mLocation;
    }

    /**
     * Set the client host name
     *
     * @param client   client host name
     */
    public void setClient(final String client)
      {
        mClient = client;
    }

    /**
     * Get the client host name
     *
     * @return client host name
     */
    public String getClient()
      {
        return mClient;
    }

    /**
     * For the response, write the UserCookie.
     * Set the cookie maxage to -1, so it is deleted by the browser when it quits.
     *
     * @param response the servlet response
     *
     * @see            HttpServletResponse
     *
     * @exception AWASecurityException if the private key file is missing
     */
    public void write(final HttpServletResponse response) 
      {
        // Signing happens here. If the private key file is missing, the AWASecurityException
        // propagates and no cookie is added to the response.
        Cookie cookie = new Cookie(COOKIE_NAME, composeSignedCookieContents() );
        cookie.setMaxAge(-1); //delete on exit
        setCookieDomainInfo(cookie);
        response.addCookie(cookie);
    }

    /**
     * Remove the UserCookie from the client's browser.
     *
     * @param response the servlet response
     *
     * @see            HttpServletResponse
     */
    public static void remove(final HttpServletResponse response)
      {
        // The value does not matter, because max age 0 tells the browser to drop the cookie. The
        // domain and path must equal those used by write, which is why both use the shared helper.
        Cookie cookie = new Cookie(COOKIE_NAME, "deadCookie");
        cookie.setMaxAge(0); //expire immediately.
        setCookieDomainInfo(cookie);
        response.addCookie(cookie);
    }

    /**
     * write and remove both call this, so they address the same stored cookie.
     */
    private static void setCookieDomainInfo(Cookie cookie)
      {
        cookie.setDomain(COOKIE_DOMAIN);
        cookie.setPath("/"); //Need this, otherwise the cookie will be sent for the current URL path only
    }
    
    private static final String ROOT_PATH = "/";


    /**
     * Extract the UserCookie from the Servlet request.
     *
     * @param request  the servlet request
     *
     * @return the validated UserCookie, or null if there is none or it is invalid
     *
     * @see            HttpServletRequest
     */
    public static UserCookie extract(HttpServletRequest request)
      {
        // This stays null when there are no cookies or none with this name.
        UserCookie uc = null;
        Cookie[] cookies = request.getCookies();

        if (null != cookies)
          {
            for (Cookie cookie : cookies)
              {
                // Only the first cookie with this name is checked. The break ends the loop even
                // when that cookie fails validation.
                if (cookie.getName().equals(COOKIE_NAME))
                  {
                    // Any failure here gives null to the caller rather than an exception: bad
                    // base-64, a missing public key, a bad signature or too few fields.
                    try {
                        uc = validateAndImport(cookie.getValue() );
                    }
                    catch (Exception e)
                      {
                        uc = null;
                        if (debug.isDebugOn())
                          {
                            debug.msg(String.format("%s\nURL: %s", e.getMessage(), request.getRequestURL()));
                        }
                    }
                    break;
                }
            }

        }

        return uc;
    }

    //** Decode the cookie value, verify its signature and copy the fields. */
    protected static UserCookie validateAndImport(String data)
                                           throws AWASecurityException
      {
        UserCookie uc = new UserCookie();
        // The value is base-64 of the whole text, signature included, as built by
        // composeSignedCookieContents.
        byte[] decoded = Base64.decode(data.toCharArray() );

        // new String uses the platform default charset, and so does getBytes on the signing side.
        // Both ends must share that charset for non-ASCII fields to verify.
        data = new String(decoded);

        //**  Format of data of the cookie:              */
        //** 1 staffid                                   */
        //** 2 uid                                       */
        //** 3 common name                               */
        //** 4 preferred name                            */
        //** 5 surname                                   */
        //** 6 title                                     */
        //** 7 email                                     */
        //** 8 department                                */
        //** 9 department number                         */
        //** 10 organization status                       */
        //** 11 phone extension                           */
        //** 12 mail stop                                 */
        //** 13 room number                               */
        //** 14 location                                  */
        //** 15 client                                    */
        //** 16 manager cost center name                  */
        //** The signature is always the last field.     */
        String[] values = data.split(FIELD_SEPARATOR_REGEXP);
        // Base-64 text contains no caret, so the last split element is always the signature.
        // Stripping the separator and signature leaves exactly the text that was signed.
        String signature = values[values.length - 1];

        //** Remove the separator and signature to get the signed text.
        String signText = StringUtil.replace(data, FIELD_SEPARATOR + signature, "");

        //** retrieve the public key. */
        File keyFile = new File(uc.getKeyDir(), PUBLIC_KEYFILE);

        if (!keyFile.exists() )
          {
            // The message includes the path, so a wrong key directory can be spotted.
            String keymsg = "The public key file " + StringUtil.singleQuote(keyFile.getPath() ) + " doesn't exist!";
            System.err.println(keymsg);
            throw new AWASecurityException(keymsg);
        }

        //** verify the cookie. */
        if (!DSASignature.verify(signText.getBytes(), Base64.decode(signature.toCharArray() ), keyFile) )
          {
            // A failed check stops before any field is copied, so a partly filled cookie is never
            // returned.
            throw new AWASecurityException("The UserCookie could not be validated!");
        }

        //** Finally, copy all the data over!
        uc.setStaffId(values[0]);
        // Staff ID and UID are read without a length check. All later fields are optional.
        uc.setUID(values[1]);

        //** Common name
        if (values.length > 3)
          {
            // values also holds the signature as its last element, so index i is a data field only
            // when values.length > i + 1. For example, nine data fields plus the signature give
            // length 10, which fills fields up to the department number at index 8. Fields that
            // are absent stay null.
            uc.setCommonName(values[2]);
        }

        //** preferred name
        if (values.length > 4)
          {
            uc.setPreferredName(values[3]);
        }

        //** surname
        if (values.length > 5)
          {
            uc.setSurname(values[4]);
        }

        //** title
        if (values.length > 6)
          {
            uc.setTitle(values[5]);
        }

        //** email
        if (values.length > 7)
          {
            uc.setEmail(values[6]);
        }

        //** dept
        if (values.length > 8)
          {
            uc.setDepartment(values[7]);
        }

        //** deptnum
        if (values.length > 9)
          {
            uc.setDepartmentNumber(values[8]);
        }

        //** OrgStat
        if (values.length > 10)
          {
            uc.setOrganizationalStatus(values[9]);
        }

        //** Phone ext
        if (values.length > 11)
          {
            uc.setPhoneExtension(values[10]);
        }

        //** Mail stop
        if (values.length > 12)
          {
            uc.setMailStop(values[11]);
        }

        //** Room number
        if (values.length > 13)
          {
            uc.setRoomNumber(values[12]);
        }

        //** Location
        if (values.length > 14)
          {
            uc.setLocation(values[13]);
        }

        //** Client host
        if (values.length > 15)
          {
            uc.setClient(values[14]);
        }
        
        //** Manager Cost Center Name
        if (values.length > 16)
          { uc.setMgrCtrName(values[15]); }

        return uc;
    }
    
    /**
     * Compose cookie data with all fields joined by the field separator.
     */
    private String composeCookieData()
      { return composeCookieData(Integer.MAX_VALUE); }

    /**
     * Compose cookie data with the fields joined by the field separator.
     * 
     * @param includefields  the first nine fields are always added; fields
     *                       after those only while their number is at most this count
     */
    private String composeCookieData(final int includefields)
      {
        // includefields counts fields by position. For example, 12 stops after the mail stop,
        // which is field 12.
        AmgnStringBuilder sb = new AmgnStringBuilder();
        sb.setDelimeter(FIELD_SEPARATOR);

        //**  Format of data of the cookie:              */
        //** 1 staffid                                   */
        //** 2 uid                                       */
        //** 3 common name                               */
        //** 4 preferred name                            */
        //** 5 surname                                   */
        //** 6 title                                     */
        //** 7 email                                     */
        //** 8 department                                */
        //** 9 department number                         */
        //** 10 organization status                       */
        //** 11 phone extension                           */
        //** 12 mail stop                                 */
        //** 13 room number                               */
        //** 14 location                                  */
        //** 15 client                                    */
        //** 16 manager cost center name                  */

        // The first separator is written by hand: delimitedAppend writes none while the builder is
        // empty, so a null staff id would otherwise shift every field.
        sb.append(getStaffId() ).append(FIELD_SEPARATOR).append(getUID() );
        sb.delimitedAppend(getCommonName() );
        sb.delimitedAppend(getPreferredName() );
        sb.delimitedAppend(getSurname() );
        sb.delimitedAppend(getTitle() );
        sb.delimitedAppend(getEmail() );
        sb.delimitedAppend(getDepartment() );
        sb.delimitedAppend(getDepartmentNumber() );

        // validateAndImport reads by count, so cutting the fields off here matches its length
        // checks field for field.
        if (includefields > 9)
          { sb.delimitedAppend(getOrganizationalStatus() ); }

        if (includefields > 10)
          { sb.delimitedAppend(getPhoneExtension() ); }

        if (includefields > 11)
          { sb.delimitedAppend(getMailStop() ); }

        if (includefields > 12)
          { sb.delimitedAppend(getRoomNumber() ); }

        if (includefields > 13)
          { sb.delimitedAppend(getLocation() ); }

        if (includefields > 14)
          { sb.delimitedAppend(getClient() ); }

        // The manager cost center name must stay last, as field 16. Moving it would misalign every
        // cookie read by validateAndImport.
        if (includefields > 15)
          { sb.delimitedAppend(getMgrCtrName()); }

        return sb.toString();
    }

    /**
     *  Compose the signed, base-64 encoded contents of the cookie.
     */
    private String composeSignedCookieContents() throws AWASecurityException
      {
        // This builder holds exactly the text to be signed. validateAndImport rebuilds the same
        // text by stripping the final separator and the signature.
        AmgnStringBuilder sb = new AmgnStringBuilder();
        sb.setDelimeter(FIELD_SEPARATOR);
        sb.append(composeCookieData() );

        //** open the private key and digitally sign the cookie */
        //** retrieve the private key. */
        File keyFile = new File(getKeyDir(), PRIVATE_KEYFILE);

        if (!keyFile.exists() )
          {
            String keymsg = "The private key file " + StringUtil.singleQuote(keyFile.getPath() ) + " doesn't exist!";
            System.err.println(keymsg);
            throw new AWASecurityException(keymsg);
        }

        // The signature covers everything appended so far and is added as the last delimited
        // field.
        sb.delimitedAppend(Base64.encode(DSASignature.sign(sb.toString().getBytes(), keyFile) ));

        // The whole string, signature included, is base-64 encoded, so the cookie value holds
        // neither separators nor raw field text.
        return new String(Base64.encode(sb.toString().getBytes() ) );
    }

}
