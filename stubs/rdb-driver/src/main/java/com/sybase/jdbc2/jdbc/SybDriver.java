// Stand-in for the vendor's JDBC driver class of this name: loading it registers standin.rdb.StandInDriver.
package com.sybase.jdbc2.jdbc;

public class SybDriver extends standin.rdb.StandInDriver
{
}
