/*
 * Defines a fixed set of comparison operators. Each has a symbol such as >= and a short name such
 * as ge, and the six relational ones can compare pairs of ints, longs, floats or doubles. Every
 * constant registers itself in a shared map under both strings, so valueOf and getFromString find
 * it by either one, regardless of case. ISNULL is in the map but has no evaluate branch, so
 * evaluating it throws ProgrammingException.
 */
package com.pelbetor.seattle.util;

import com.pelbetor.seattle.exception.ProgrammingException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Operator extends Enum {

    private String mName;
    private String mOperator;

    /**
     * sIndex and sMap must stay declared above the constants. Static fields initialize in text
     * order and the constructor uses both, so moving them below would leave sMap null when GT is
     * built. Indices run from GT at 1 to ISNULL at 7.
     */
    private static int sIndex = 1;
    private static Map<String, Operator> sMap = new HashMap<String, Operator>();

    private Operator(String operator, String name) {
        super(sIndex++);
        mName = name;
        mOperator = operator;
        // Both keys point at the same instance. For ISNULL the two keys are equal, so it takes a
        // single map entry.
        sMap.put(mName, this);
        sMap.put(mOperator, this);
    }

    static public final Operator GT = new Operator(">", "gt");
    static public final Operator GE = new Operator(">=", "ge");
    static public final Operator LT = new Operator("<", "lt");
    static public final Operator LE = new Operator("<=", "le");
    static public final Operator EQ = new Operator("==", "eq");
    static public final Operator NE = new Operator("!=", "ne");
    static public final Operator ISNULL = new Operator("isnull", "isnull");

    public boolean evaluate(int arg1, int arg2) {
        // The comparison is chosen by the symbol text on each call.
        if ( mOperator.equals(">") ) {
            return arg1 > arg2;
        }
        else if ( mOperator.equals(">=") ) {
            return arg1 >= arg2;
        }
        else if ( mOperator.equals("<") ) {
            return arg1 < arg2;
        }
        else if ( mOperator.equals("<=") ) {
            return arg1 <= arg2;
        }
        else if ( mOperator.equals("==") ) {
            return arg1 == arg2;
        }
        else if ( mOperator.equals("!=") ) {
            return arg1 != arg2;
        }
        else {
            throw new ProgrammingException("Don't know how to evaluate the '" + mOperator + "' operator!");
        }
    }

    public boolean evaluate(long arg1, long arg2) {
        if ( mOperator.equals(">") ) {
            return arg1 > arg2;
        }
        else if ( mOperator.equals(">=") ) {
            return arg1 >= arg2;
        }
        else if ( mOperator.equals("<") ) {
            return arg1 < arg2;
        }
        else if ( mOperator.equals("<=") ) {
            return arg1 <= arg2;
        }
        else if ( mOperator.equals("==") ) {
            return arg1 == arg2;
        }
        else if ( mOperator.equals("!=") ) {
            return arg1 != arg2;
        }
        else {
            throw new ProgrammingException("Don't know how to evaluate the '" + mOperator + "' operator!");
        }
    }

    public boolean evaluate(float arg1, float arg2) {
        if ( mOperator.equals(">") ) {
            return arg1 > arg2;
        }
        else if ( mOperator.equals(">=") ) {
            return arg1 >= arg2;
        }
        else if ( mOperator.equals("<") ) {
            return arg1 < arg2;
        }
        else if ( mOperator.equals("<=") ) {
            return arg1 <= arg2;
        }
        else if ( mOperator.equals("==") ) {
            return arg1 == arg2;
        }
        else if ( mOperator.equals("!=") ) {
            return arg1 != arg2;
        }
        else {
            throw new ProgrammingException("Don't know how to evaluate the '" + mOperator + "' operator!");
        }
    }

    /**
     * Floating-point comparisons follow Java rules: with NaN on either side every operator gives
     * false, except !=, which gives true.
     */
    public boolean evaluate(double arg1, double arg2) {
        if ( mOperator.equals(">") ) {
            return arg1 > arg2;
        }
        else if ( mOperator.equals(">=") ) {
            return arg1 >= arg2;
        }
        else if ( mOperator.equals("<") ) {
            return arg1 < arg2;
        }
        else if ( mOperator.equals("<=") ) {
            return arg1 <= arg2;
        }
        else if ( mOperator.equals("==") ) {
            return arg1 == arg2;
        }
        else if ( mOperator.equals("!=") ) {
            return arg1 != arg2;
        }
        else {
            throw new ProgrammingException("Don't know how to evaluate the '" + mOperator + "' operator!");
        }
    }

    static public Collection<Operator> getAll() {
        // Most operators sit under two keys, so values() repeats them. The set keeps each instance
        // once, giving the seven constants in no fixed order.
        return new HashSet<Operator>(sMap.values());
    }

    static public Operator getFromString(String aStr) {
        return Operator.valueOf(aStr);
    }

    static public Operator valueOf(String aStr) {
        Operator op = null;

        if (aStr != null) {
            // Lowercasing lets GT, Gt and gt all find GT, and it leaves symbols unchanged. Null or
            // unknown text returns null rather than throwing.
            op = sMap.get(aStr.toLowerCase());
        }

        return op;
    }

    public String getOperator() {
        return mOperator;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        // Returns the symbol, which valueOf maps back to the same constant; for example, GE prints
        // ">=".
        return mOperator;
    }
}
