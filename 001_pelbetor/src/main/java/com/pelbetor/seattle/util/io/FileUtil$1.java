/*
 * Declares an empty package-private class that holds no state and defines no behavior.
 */
package com.pelbetor.seattle.util.io;

class FileUtil$1
{
}
