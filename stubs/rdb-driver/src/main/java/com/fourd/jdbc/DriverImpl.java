// Stand-in for the vendor's JDBC driver class of this name: loading it registers standin.rdb.StandInDriver.
package com.fourd.jdbc;

public class DriverImpl extends standin.rdb.StandInDriver
{
}
