/*
 * Escapes text by putting a backslash before each character found in a fixed set of reserved
 * punctuation; the set is filled once when the class loads and is only read afterwards.
 */
package com.pelbetor.seattle.rdb.oracle;

import java.util.HashSet;
import java.util.Set;

public class OracleText_Util {

  private static Set<Character> sReservedCharacters = new HashSet<Character>();
  
  static{
    sReservedCharacters.add(Character.valueOf(','));
    sReservedCharacters.add(Character.valueOf('&'));
    sReservedCharacters.add(Character.valueOf('='));
    sReservedCharacters.add(Character.valueOf('?'));
    sReservedCharacters.add(Character.valueOf('('));
    sReservedCharacters.add(Character.valueOf(')'));
    sReservedCharacters.add(Character.valueOf('{'));
    sReservedCharacters.add(Character.valueOf('}'));
    sReservedCharacters.add(Character.valueOf('\\'));
    sReservedCharacters.add(Character.valueOf('['));
    sReservedCharacters.add(Character.valueOf(']'));
    sReservedCharacters.add(Character.valueOf('-'));
    sReservedCharacters.add(Character.valueOf(';'));
    sReservedCharacters.add(Character.valueOf('~'));
    sReservedCharacters.add(Character.valueOf('|'));
    sReservedCharacters.add(Character.valueOf('$'));
    sReservedCharacters.add(Character.valueOf('!'));
    sReservedCharacters.add(Character.valueOf('>'));
    sReservedCharacters.add(Character.valueOf('*'));
    sReservedCharacters.add(Character.valueOf('%'));
    sReservedCharacters.add(Character.valueOf('-'));   
  }
  
  /**
   * Works on a copy of the input: a null value makes the StringBuilder constructor throw
   * NullPointerException, and an empty string comes back empty.
   */
  public static String escapeReservedCharacters(String value){
    StringBuilder newval = new StringBuilder(value);
    for(int i=0; i< newval.length(); i++){
      if(sReservedCharacters.contains(Character.valueOf(newval.charAt(i)))){
        // Inserting at i shifts the matched character to i+1, and the extra increment steps onto
        // it so the loop moves past it; without this the loop would meet the same character again
        // and insert without end. Example: "a,b" becomes "a\,b".
        newval.insert(i, '\\');
        i++;
      }
    }
    return newval.toString();
  }
}
