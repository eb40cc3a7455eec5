// Stand-in for the vendor's JDBC driver class of this name: loading it registers standin.rdb.StandInDriver.
package com.microsoft.sqlserver.jdbc;

public class SQLServerDriver extends standin.rdb.StandInDriver
{
}
