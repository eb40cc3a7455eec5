package com.pelbetor.seattle.servlet.security;

import com.pelbetor.seattle.service.link.AuthenticationLink;
import com.pelbetor.seattle.service.link.SiteMinderLogoffLink;
import com.pelbetor.seattle.service.link.SiteMinderUserDetectLink;

/**
 * A composite filter to authenticate the user based on the authentication header,
 * and validate a user cookie and set it if it doesn't exist.
 *
 * See <code>AbstractUserCookieFilter</code> for more information.
 *
 * @see AbstractUserCookieFilter
 */
public class UserCookieFilter extends AbstractUserCookieFilter
  {
    /**
     * Default constructor for UserCookieFilter.
     */
    public UserCookieFilter()
      {
        // Each link is a new instance set on this filter when it is constructed.
        setAuthenticationLink(new AuthenticationLink() );
        setSiteMinderUserDetectLink(new SiteMinderUserDetectLink() );
        setSiteMinderLogoffLink(new SiteMinderLogoffLink() );
    }

}
