package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.UnimplementedMethodException;
import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.security.KTTK;
import com.pelbetor.seattle.util.security.KTTKEntry;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * This class is a less direct but more maintainable and extensible way to get
 * an RDB connection than instantiating a concrete implementation of
 * ImnxRDBConnection directly (say, by calling the RDBVendorX.getConnection()
 * methods). It also handles username and password storage by also integrating
 * with the KTTK system.
 */
public class RDBDataSource implements DataSource {

	private RDBServer mServer;

	private String mDatabase;

	private RDBSchema mSchema;

	private String mUsername;

	private String mPassword;

	private String mKttkEntryName;

	private int mLoginTimeout = ImnxRDBConnection.getDefaultLoginTimeoutInSeconds();

	private PrintWriter mLogWriter;

	/**
	 * Fixed at construction; isExpired measures age from here, not from last use.
	 */
	private long mCreationTime = System.currentTimeMillis();

	private Long mMaxTTL;

	public RDBDataSource() {
	}

	public RDBDataSource(RDBServer server) {
		this();
		setServer(server);
	}

	public RDBDataSource(XMLTag xmlTag) {
		this();
		xmlTag.checkTagName("RDBDataSource");

		// The vendor attribute must name an RDBVendor, or this throws IllegalArgumentException. The
		// connect string is parsed back into a server by that vendor.
		RDBVendor vendor = RDBVendor.valueOf(xmlTag.getAttribute("vendor"));
		if (null == vendor) {
			throw new IllegalArgumentException("Unknown RDB vendor '" + xmlTag.getAttribute("vendor") + "'");
		}
		setServer(vendor.getRDBServerFromJDBCUrl(xmlTag.getAttribute("connectString")));

		String schemaName = xmlTag.getAttribute("schema");
		if (StringUtil.isSet(schemaName)) {
			setSchema(new RDBSchema(schemaName));
		}

		String kttkEntryName = xmlTag.getAttribute("kttkKey");
		if (StringUtil.isSet(kttkEntryName)) {
			setKttkEntryName(kttkEntryName);
		}
	}

	/**
	 * The TTL is the span's milliseconds times maxAge. For example, a 60000 ms span with maxAge 5
	 * gives 300000 ms. If either argument is null, the limit is cleared and the source never
	 * expires.
	 */
	public RDBDataSource setMaxTTL(TimeSpan timeSpan, Long maxAge) {
		mMaxTTL = null;
		if (timeSpan != null && maxAge != null) {
			mMaxTTL = timeSpan.getMilliseconds() * maxAge;
		}
		return this;
	}

	public boolean isExpired() {
		boolean retVal = false;
		// Uses a strict comparison, so at exactly creation + TTL the source is not yet expired.
		if (mMaxTTL != null && System.currentTimeMillis() > mCreationTime + mMaxTTL) {
			retVal = true;
		}
		return retVal;
	}

	@Override
	/**
	 * Returns a connection based on the values set in this RDBDataSource.
	 */
	public ImnxRDBConnection getConnection() throws SQLException {

		// if username and password aren't set but the appropriate KTTK key is,
		// try to connect with that...
		if ((!StringUtil.isSet(getUsername()) || !StringUtil.isSet(getPassword())) && StringUtil.isSet(getKttkEntryName())) {
			// The KTTK entry is read only when username or password is missing, and it then
			// replaces both. The values stay in the fields, so later calls skip the lookup.
			populateLoginFromKttk();
		}

		// now try to connect
		return getConnection(getUsername(), getPassword());
	}

	@Override
	public ImnxRDBConnection getConnection(String username, String password) throws SQLException {
		// Checks run in order: server, then username, then password, and the first missing one
		// decides the message. When a schema is set, its name is used in place of the database.
		if (null == mServer) {
			throw new SQLException("No server has been specified!");
		} else if (!StringUtil.isSet(username)) {
			throw new SQLException("No username has been specified!");
		} else if (!StringUtil.isSet(password)) {
			throw new SQLException("No password has been specified!");
		} else {
			// all of our DB settings are in place so try to connect
			return mServer.getVendor().getConnection(username, password, mServer, (mSchema != null ? mSchema.getName() : mDatabase));
		}
	}

	public XMLTag toXMLTag() {
		XMLTag rootTag = new XMLTag("RDBDataSource");

		// Requires a server to have been set.
		rootTag.setAttribute("vendor", mServer.getVendor().getName());
		// Uses the schema name if set, otherwise the database. Username and password are never
		// written, only the KTTK key.
		rootTag.setAttribute("connectString", mServer.getConnectString(mSchema != null ? mSchema.getName() : mDatabase));

		if (mSchema != null) {
			rootTag.setAttribute("schema", mSchema.getName());
		}

		if (StringUtil.isSet(mKttkEntryName)) {
			rootTag.setAttribute("kttkKey", mKttkEntryName);
		}
		return rootTag;
	}

	@Override
	public String toString() {
		AmgnStringBuilder buf = new AmgnStringBuilder();
		buf.append(mServer.toString());
		if (mSchema != null) {
			buf.appendln("Schema: " + mSchema.getName());
		}
		if (mKttkEntryName != null) {
			buf.appendln("KTTK Key: " + mKttkEntryName);
		}
		return buf.toString();
	}

	public PrintWriter getLogWriter() throws SQLException {
		return mLogWriter;
	}

	public void setLogWriter(PrintWriter logWriter) throws SQLException {
		mLogWriter = logWriter;
	}

	public void setLoginTimeout(int loginTimeout) {
		mLoginTimeout = loginTimeout;
	}

	public int getLoginTimeout() {
		return mLoginTimeout;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Wrapping is not supported: unwrap always throws, in line with isWrapperFor always
		// returning false.
		throw new UnimplementedMethodException();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public void setServer(RDBServer server) {
		mServer = server;
	}

	public RDBServer getServer() {
		return mServer;
	}

	public void setDatabase(String database) {
		mDatabase = database;
	}

	public String getDatabase() {
		return mDatabase;
	}

	public void setSchema(RDBSchema schema) {
		mSchema = schema;
	}

	public RDBSchema getSchema() {
		return mSchema;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * Protected, so the password is readable only within the package and subclasses.
	 */
	protected String getPassword() {
		return mPassword;
	}

	public void setKttkEntryName(String kttkEntryName) {
		mKttkEntryName = kttkEntryName;
	}

	public String getKttkEntryName() {
		return mKttkEntryName;
	}

	private void populateLoginFromKttk() {
		KTTK kttk = new KTTK();
		KTTKEntry entry = kttk.getEntry(mKttkEntryName);

		setUsername(entry.getLogin());
		setPassword(entry.getPassword());
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
