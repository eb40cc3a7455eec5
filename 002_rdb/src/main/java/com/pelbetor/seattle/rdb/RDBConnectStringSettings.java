/*
 * A String-to-String HashMap that adds no members of its own, only a distinct type.
 */
package com.pelbetor.seattle.rdb;

import java.util.HashMap;

public class RDBConnectStringSettings extends HashMap<String, String> {

}
