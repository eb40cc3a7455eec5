package com.pelbetor.seattle.servlet.example;

import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.servlet.AbstractServlet;
import com.pelbetor.seattle.servlet.SuperHttpServletRequest;
import com.pelbetor.seattle.servlet.security.AbstractUserCookieFilter;
import com.pelbetor.seattle.util.PelbetorUser;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The example web application's servlet, the part a caller of the library writes. It answers
 * every request with plain text: the method and path, the signed-in user, each parameter, and
 * each uploaded file with its saved path and size. "fail=<text>" makes dispatch throw, which
 * shows the error page.
 */
public class ExampleServlet extends AbstractServlet {

	public static final String FAIL = "fail";

	@Override
	public String getServletURLBase() {
		return "/";
	}

	/** The service that "?register=test" registers with ServiceStation. */
	@Override
	public BioinfoService getService() {
		return BioinfoService.SEQ_FINDER;
	}

	@Override
	public void initServlet() {
	}

	@Override
	protected boolean shouldHitBeLogged(HttpServletRequest request) {
		return true;
	}

	@Override
	public void dispatch(HttpServletRequest request, HttpServletResponse response) throws Throwable {
		if (request.getParameter(FAIL) != null) {
			throw new IllegalStateException(request.getParameter(FAIL));
		}
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println(request.getMethod() + " " + request.getRequestURI());
		PelbetorUser user = (PelbetorUser)request.getSession().getAttribute(AbstractUserCookieFilter.SESSION_USER);
		out.println("user: " + (user != null ? user.getUID() : null));
		List<String> names = new ArrayList<String>();
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements(); ) {
			names.add((String)e.nextElement());
		}
		Collections.sort(names);
		for (String name : names) {
			File file = ((SuperHttpServletRequest)request).getParameterFile(name);
			if (file != null) {
				out.println("file " + name + ": " + file.getPath() + " (" + file.length() + " bytes)");
			} else {
				out.println("param " + name + ": " + String.join(", ", request.getParameterValues(name)));
			}
		}
		if (user != null) {
			out.println("name: " + user.getFullName() + ", staff id: " + user.getStaffId());
		}
	}
}
