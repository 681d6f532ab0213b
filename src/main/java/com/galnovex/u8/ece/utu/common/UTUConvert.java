/*
 * Converts values between Boolean, numeric, char, Date and String forms through static overloads.
 * ChangeType is the entry point that takes a target class and a fallback value. It picks one To*
 * method by the target class, and each Object-typed To* method branches on the argument's runtime
 * class, casting before it calls an overload. Overloads for pairs they do not support throw
 * UTUConvertException, and ChangeType catches that exception and returns its fallback instead. The
 * class keeps no state, so its methods can be called in any order.
 */
package com.galnovex.u8.ece.utu.common;

import java.util.Date;

public class UTUConvert  
{
    // Methods
	public static Object ChangeType(Object from, Class<?> toType,Object defaultValue)
	{
		// A null source skips every conversion and returns defaultValue unchanged; toType is never
		// inspected in that case.
		if(from != null)
		{
			// getClass always yields a wrapper or reference class, so a primitive toType such as
			// int.class never equals it and goes on to the conversion branches instead of this
			// shortcut.
			Class<?> fromType = from.getClass();
			// An identical runtime class returns the very same object without conversion.
			if(fromType==toType)
				return from;
			
			// Each branch overwrites defaultValue only when its conversion returns normally, so
			// the variable doubles as the result. Only UTUConvertException is caught here; runtime
			// failures such as NumberFormatException from parsing a String propagate to the
			// caller.
			try
			{
				// The target is matched as wrapper or primitive alike, so Integer.class and
				// int.class both reach ToInt32, and the primitive result is boxed when it is
				// assigned. Targets that are not listed, such as Date or Character, match no
				// branch and leave defaultValue as the result.
				if (toType == Boolean.class || toType == boolean.class)
		        {
		            defaultValue = ToBoolean(from);
		        }
		        else if (toType == Byte.class || toType == byte.class)
		        {
		            defaultValue = ToByte(from);
		        }
		        else if (toType == Float.class || toType == float.class)
		        {
		            defaultValue = ToFloat(from);
		        }
		        else if (toType == Double.class || toType == double.class)
		        {
		            defaultValue = ToDouble(from);
		        }
		        else if (toType == Short.class || toType == short.class)
		        {
		            defaultValue = ToInt16(from);
		        }
		        else if (toType == Integer.class || toType == int.class)
		        {
		            defaultValue = ToInt32(from);
		        }
		        else if (toType == Long.class || toType == long.class)
		        {
		            defaultValue = ToInt64(from);
		        }
		        else if (toType == String.class)
		        {
		            // from is statically Object here, so this call binds to ToString(Object), and
		            // the text comes from the runtime class's own toString.
		            defaultValue = ToString(from);
		        }
			}
			catch(UTUConvertException ex)
			{
				
			}
		}
		return defaultValue;
	}

    /**
     * Branches on the runtime class, casting first so that Boolean, Byte and String inputs reach
     * ToBoolean(Boolean), ToBoolean(Byte) and ToBoolean(String); a class that is not listed ends
     * in the final throw.
     */
    static Boolean ToBoolean(Object from) throws UTUConvertException
    {
        // Called from ChangeType this check never fires, because ChangeType tests for null first;
        // it covers direct callers in the package.
        if (from == null)
        {
            throw new UTUConvertException("null", "Boolean");
        }
        Class<?> fromType = from.getClass();
        if (fromType == Boolean.class || fromType == boolean.class)
        {
            return ToBoolean((Boolean)from);
        }
        else if (fromType == Byte.class || fromType == byte.class)
        {
            return ToBoolean((Byte)from);
        }
        else if (fromType == Float.class || fromType == float.class)
        {
            return ToBoolean((Float)from);
        }
        else if (fromType == Double.class || fromType == double.class)
        {
            return ToBoolean((Double)from);
        }
        else if (fromType == Short.class || fromType == short.class)
        {
            return ToBoolean((Short)from);
        }
        else if (fromType == Integer.class || fromType == int.class)
        {
            return ToBoolean((Integer)from);
        }
        else if (fromType == Long.class || fromType == long.class)
        {
            return ToBoolean((Long)from); 
        }
        else if (fromType == String.class)
        {
            return ToBoolean((String)from);
        }
        else
            throw new UTUConvertException("Object", "Boolean");
    }

    public static Boolean ToBoolean(Boolean value)
    {
        return value;
    }

    public static Boolean ToBoolean(char value) throws UTUConvertException
    {
        throw new UTUConvertException("char", "Boolean");
    }

    public static Boolean ToBoolean(Date value) throws UTUConvertException
    {
    	throw new UTUConvertException("Date", "Boolean");
    }

    /**
     * Any nonzero value gives true, NaN included, because NaN is unequal to every number; both
     * 0.0f and -0.0f compare equal to 0 and give false.
     */
    public static Boolean ToBoolean(float value)
    {
        return (value != 0) ? true : false;
    }

    /**
     * Same rule as the float overload: NaN gives true, while 0.0 and -0.0 give false.
     */
    public static Boolean ToBoolean(double value)
    {
        return (value != 0) ? true : false;
    }

    public static Boolean ToBoolean(short value)
    {
        return (value != 0) ? true : false;
    }

    public static Boolean ToBoolean(int value)
    {
        return (value != 0) ? true : false;
    }

    public static Boolean ToBoolean(long value)
    {
        return (value != 0) ? true : false;
    }
    /**
     * The Byte is auto-unboxed for the comparison, so a null Byte throws NullPointerException
     * rather than giving false.
     */
    public static Boolean ToBoolean(Byte value)
    {
        return (value != 0) ? true : false;
    }
    /**
     * Boolean.parseBoolean ignores case and accepts only "true": "TRUE" gives true, while "yes",
     * "1" and "" all give false. Null is caught first and also gives false.
     */
    public static Boolean ToBoolean(String value)
    {
        if (value == null)
            return false;
        return Boolean.parseBoolean(value);
    }

    /**
     * Branches on the runtime class the way ToBoolean(Object) does; Boolean and String inputs
     * reach ToByte(Boolean) and ToByte(String).
     */
    static Byte ToByte(Object from) throws UTUConvertException
    {
        if (from == null)
        {
            throw new UTUConvertException("null", "Boolean");
        }
        Class<?> fromType = from.getClass();
        if (fromType == Boolean.class || fromType == boolean.class)
        {
            return ToByte((Boolean)from);
        }
        if (fromType == Byte.class || fromType == byte.class)
        {
            return ToByte((Byte)from);
        }
        if (fromType == Float.class || fromType == float.class)
        {
            return ToByte((Float)from);
        }
        if (fromType == Double.class || fromType == double.class)
        {
            return ToByte((Double)from);
        }
        if (fromType == Short.class || fromType == short.class)
        {
            return ToByte((Short)from);
        }
        if (fromType == Integer.class || fromType == int.class)
        {
            return ToByte((Integer)from);
        }
        if (fromType == Long.class || fromType == long.class)
        {
            return ToByte((Long)from);
        }
        if (fromType == String.class)
        {
            return ToByte((String)from);
        }
        throw new UTUConvertException("Object", "Byte");
    }

    /**
     * The cast unboxes, so true gives 1, false gives 0, and a null Boolean throws
     * NullPointerException.
     */
    public static byte ToByte(Boolean value)
    {
        return ((boolean)value) ? (byte)1: (byte)0;
    }
    public static byte ToByte(byte value)
    {
        return value;
    }
    public static byte ToByte(char value)
    {
        if (value > '\u0100')
        {
        	throw new OutOfMemoryError("Overflow_Byte");
        }
        return (byte)value;

    }

    public static byte ToByte(Date value) throws UTUConvertException
    {
        throw new UTUConvertException("Date", "byte");
    }

    public static byte ToByte(float value)
    {
        return (byte)Float.floatToIntBits(value);
    }

    /**
     * Rounds with ToInt32(double), ties to even, then keeps the low 8 bits. For example, 2.5
     * rounds to 2, and 300.0 rounds to 300, which wraps to 44.
     */
    public static byte ToByte(double value)
    {
        return ToByte(ToInt32(value));
    }

    public static byte ToByte(short value)
    {
        return (byte)value;
    }

    /**
     * Narrowing keeps the low 8 bits as a signed byte, so 200 gives -56 and 256 gives 0; the short
     * and long overloads behave the same way.
     */
    public static byte ToByte(int value)
    {
        return (byte)value;
    }

    public static byte ToByte(long value)
    {
        return (byte)value;
    }

    /**
     * Null gives 0. Otherwise parseByte accepts only decimal text in -128..127, so "200" or "abc"
     * throw NumberFormatException.
     */
    public static byte ToByte(String value)
    {
        return value == null ? 0 : Byte.parseByte(value);
    }

    /**
     * ChangeType has no char branch, so this dispatcher is reached only by callers in the package;
     * a String input is passed on to ToChar(String).
     */
    static char ToChar(Object from) throws UTUConvertException
    {
        if (from == null)
        {
            throw new UTUConvertException("null", "Boolean");
        }
        Class<?> fromType = from.getClass();
        if (fromType == Boolean.class || fromType == boolean.class)
        {
            return ToChar((Boolean)from);
        }
        if (fromType == Byte.class || fromType == byte.class)
        {
            return ToChar((Byte)from);
        }
        if (fromType == Float.class || fromType == float.class)
        {
            return ToChar((Float)from);
        }
        if (fromType == Double.class || fromType == double.class)
        {
            return ToChar((Double)from);
        }
        if (fromType == Short.class || fromType == short.class)
        {
            return ToChar((Short)from);
        }
        if (fromType == Integer.class || fromType == int.class)
        {
            return ToChar((Integer)from);
        }
        if (fromType == Long.class || fromType == long.class)
        {
            return ToChar((Long)from);
        }
        if (fromType == String.class)
        {
            return ToChar((String)from);
        }
        throw new UTUConvertException("Object", "Char");
    }

    public static char ToChar(boolean value) throws UTUConvertException
    {
        throw new UTUConvertException("boolean", "char");
    }

    public static char ToChar(byte value)
    {
        return (char)value;
    }
    public static char ToChar(char value)
    {
        return value;
    }

    public static char ToChar(Date value) throws UTUConvertException
    {
        throw new UTUConvertException("Date", "char");
    }

    public static char ToChar(float value) throws UTUConvertException
    {
        throw new UTUConvertException("float", "char");
    }

    public static char ToChar(double value) throws UTUConvertException
    {
        throw new UTUConvertException("double", "char");
    }

    public static char ToChar(short value)
    {
        return (char)value;
    }

    /**
     * Keeps the low 16 bits as an unsigned char: 65601 gives 'A', because 65601 - 65536 = 65. The
     * short and long overloads truncate the same way.
     */
    public static char ToChar(int value)
    {
        return (char)value;
    }

    public static char ToChar(long value)
    {
        return (char)value;
    }

    public static char ToChar(String value)
    {
        // Only the first character is returned. An empty string throws
        // StringIndexOutOfBoundsException and null throws NullPointerException.
        return value.charAt(0);
    }

    /**
     * ChangeType has no Date branch either; a String input is passed on to ToDateTime(String).
     */
    static Date ToDateTime(Object from) throws UTUConvertException
    {
        if (from == null)
        {
            throw new UTUConvertException("null", "Boolean");
        }
        Class<?> fromType = from.getClass();
        if (fromType == Boolean.class || fromType == boolean.class)
        {
            return ToDateTime((Boolean)from);
        }
        if (fromType == Byte.class || fromType == byte.class)
        {
            return ToDateTime((Byte)from);
        }
        if (fromType == Float.class || fromType == float.class)
        {
            return ToDateTime((Float)from);
        }
        if (fromType == Double.class || fromType == double.class)
        {
            return ToDateTime((Double)from);
        }
        if (fromType == Short.class || fromType == short.class)
        {
            return ToDateTime((Short)from);
        }
        if (fromType == Integer.class || fromType == int.class)
        {
            return ToDateTime((Integer)from);
        }
        if (fromType == Long.class || fromType == long.class)
        {
            return ToDateTime((Long)from);
        }
        if (fromType == String.class)
        {
            return ToDateTime((String)from);
        }
        throw new UTUConvertException("Object", "Date");
    }

    public static Date ToDateTime(boolean value) throws UTUConvertException
    {
    	throw new UTUConvertException("boolean", "Date");
    }

    public static Date ToDateTime(byte value) throws UTUConvertException
    {
    	throw new UTUConvertException("byte", "Date");
    }

    public static Date ToDateTime(char value) throws UTUConvertException
    {
        throw new UTUConvertException("char", "Date");
    }

    public static Date ToDateTime(Date value)
    {
    	return value;
    }

    public static Date ToDateTime(float value) throws UTUConvertException
    {
        throw new UTUConvertException("float", "Date");
    }

    public static Date ToDateTime(double value) throws UTUConvertException
    {
        throw new UTUConvertException("double", "Date");
    }

    public static Date ToDateTime(short value) throws UTUConvertException
    {
        throw new UTUConvertException("short", "Date");
    }

    public static Date ToDateTime(int value) throws UTUConvertException
    {
        throw new UTUConvertException("int", "Date");
    }

    public static Date ToDateTime(long value) throws UTUConvertException
    {
        throw new UTUConvertException("long", "Date");
    }

    public static Date ToDateTime(String value)
    {
    	// Null maps to the epoch, new Date(0). Other text goes through the Date(String)
    	// constructor, which parses it with Date.parse and throws IllegalArgumentException when
    	// the text cannot be parsed.
    	if(value == null)
    		return new Date(0);
    	else
    		return new Date(value);
    }

    /**
     * Branches on the runtime class; a String input reaches ToFloat(String).
     */
    static float ToFloat(Object from) throws UTUConvertException
    {
        if (from == null)
        {
            throw new UTUConvertException("null", "Boolean");
        }
        Class<?> fromType = from.getClass();
        if (fromType == Boolean.class || fromType == boolean.class)
        {
            return ToFloat((Boolean)from);
        }
        if (fromType == Byte.class || fromType == byte.class)
        {
            return ToFloat((Byte)from);
        }
        if (fromType == Float.class || fromType == float.class)
        {
            return ToFloat((Float)from);
        }
        if (fromType == Double.class || fromType == double.class)
        {
            return ToFloat((Double)from);
        }
        if (fromType == Short.class || fromType == short.class)
        {
            return ToFloat((Short)from);
        }
        if (fromType == Integer.class || fromType == int.class)
        {
            return ToFloat((Integer)from);
        }
        if (fromType == Long.class || fromType == long.class)
        {
            return ToFloat((Long)from);
        }
        if (fromType == String.class)
        {
            return ToFloat((String)from);
        }
        throw new UTUConvertException("Object", "Float");
    }

    public static float ToFloat(boolean value)
    {
        return (float)(value?1:0);
    }

    public static float ToFloat(byte value)
    {
        return (float)value;
    }

    public static float ToFloat(char value) throws UTUConvertException
    {
        throw new UTUConvertException("char", "float");
    }

    public static float ToFloat(Date value) throws UTUConvertException
    {
    	throw new UTUConvertException("Date", "float");
    }

    public static float ToFloat(double value)
    {
        // Narrowing rounds to the nearest float, and magnitudes beyond the float range become
        // infinity, so 1e40 gives Infinity.
        return (float) value;
    }

    public static float ToFloat(short value)
    {
        return (float)value;
    }

    public static float ToFloat(int value)
    {
        return (float)value;
    }

    public static float ToFloat(long value)
    {
        // Precision can be lost above 2^24: 16777217L gives 16777216.0f.
        return (float)value;
    }

    public static float ToFloat(float value)
    {
        return value;
    }

    public static float ToFloat(String value)
    {
        // Null gives 0. Otherwise parseFloat trims surrounding whitespace, so " 1.5 " gives 1.5f,
        // and throws NumberFormatException on text it cannot read.
        return (value==null)?0:Float.parseFloat(value);
    }

    static double ToDouble(Object from) throws UTUConvertException
    {
        if (from == null)
        {
            throw new UTUConvertException("null", "Boolean");
        }
        Class<?> fromType = from.getClass();
        if (fromType == Boolean.class || fromType == boolean.class)
        {
            return ToDouble((Boolean)from);
        }
        if (fromType == Byte.class || fromType == byte.class)
        {
            return ToDouble((Byte)from);
        }
        if (fromType == Float.class || fromType == float.class)
        {
            return ToDouble((Float)from);
        }
        if (fromType == Double.class || fromType == double.class)
        {
            return ToDouble((Double)from);
        }
        if (fromType == Short.class || fromType == short.class)
        {
            return ToDouble((Short)from);
        }
        if (fromType == Integer.class || fromType == int.class)
        {
            return ToDouble((Integer)from);
        }
        if (fromType == Long.class || fromType == long.class)
        {
            return ToDouble((Long)from);
        }
        if (fromType == String.class)
        {
            return ToDouble((String)from);
        }
        throw new UTUConvertException("Object", "Double");
    }

    public static double ToDouble(boolean value)
    {
        return value ? 1.0d : 0.0d;
    }

    public static double ToDouble(byte value)
    {
        return (double)value;
    }
    public static double ToDouble(char value) throws UTUConvertException
    {
        throw new UTUConvertException("char", "double");
    }

    public static double ToDouble(Date value) throws UTUConvertException
    {
        throw new UTUConvertException("Date", "double");
    }

    public static double ToDouble(double value)
    {
        return  value;
    }

    public static double ToDouble(short value)
    {
        return (double)value;
    }

    public static double ToDouble(int value)
    {
        return (double)value;
    }

    public static double ToDouble(long value)
    {
        // A long above 2^53 in magnitude may not fit a double exactly and is rounded to the
        // nearest representable value.
        return (double)value;
    }

    public static double ToDouble(float value)
    {
        // Widening float to double is exact, so 0.1f becomes 0.10000000149011612, not 0.1.
        return value;
    }

    public static double ToDouble(String value)
    {
        // Null gives 0.0. Otherwise parseDouble trims whitespace and throws NumberFormatException
        // on text it cannot read.
        return (value==null)?0:Double.parseDouble(value);
    }

    /**
     * Branches on the runtime class; a String input reaches ToInt16(String).
     */
    static short ToInt16(Object from) throws UTUConvertException
    {
        if (from == null)
        {
            throw new UTUConvertException("null", "Boolean");
        }
        Class<?> fromType = from.getClass();
        if (fromType == Boolean.class || fromType == boolean.class)
        {
            return ToInt16((Boolean)from);
        }
        if (fromType == Byte.class || fromType == byte.class)
        {
            return ToInt16((Byte)from);
        }
        if (fromType == Float.class || fromType == float.class)
        {
            return ToInt16((Float)from);
        }
        if (fromType == Double.class || fromType == double.class)
        {
            return ToInt16((Double)from);
        }
        if (fromType == Short.class || fromType == short.class)
        {
            return ToInt16((Short)from);
        }
        if (fromType == Integer.class || fromType == int.class)
        {
            return ToInt16((Integer)from);
        }
        if (fromType == Long.class || fromType == long.class)
        {
            return ToInt16((Long)from);
        }
        if (fromType == String.class)
        {
            return ToInt16((String)from);
        }
        throw new UTUConvertException("Object", "Int16");
    }

    public static short ToInt16(boolean value)
    {
        return (short)(value ? 1 : 0);
    }

    public static short ToInt16(byte value)
    {
        return (short)value;
    }

    public static short ToInt16(char value)
    {
        return (short)value;
    }

    public static short ToInt16(Date value) throws UTUConvertException
    {
        throw new UTUConvertException("Date", "short");
    }

    public static short ToInt16(double value)
    {
        // Rounds with ToInt32(double), ties to even, then keeps the low 16 bits: 40000.0 gives
        // 40000, which wraps to -25536. Values that ToInt32 rejects raise the error it throws.
        return ToInt16(ToInt32(value));
    }

    public static short ToInt16(short value)
    {
        return value;
    }

    public static short ToInt16(int value)
    {
        return (short)value;
    }

    public static short ToInt16(long value)
    {
        return (short)value;
    }

    public static short ToInt16(float value)
    {
        // The widening to double is exact, so the rounding sees the float's true value.
        return ToInt16((double)value);
    }

    public static short ToInt16(String value)
    {
        // Null gives 0. Otherwise parseShort accepts only -32768..32767 and throws
        // NumberFormatException outside that range.
        return (value==null)?0:Short.parseShort(value);
    }

    /**
     * Branches on the runtime class; a String input reaches ToInt32(String).
     */
    static int ToInt32(Object from) throws UTUConvertException
    {
        if (from == null)
        {
            throw new UTUConvertException("null", "Boolean");
        }
        Class<?> fromType = from.getClass();
        if (fromType == Boolean.class || fromType == boolean.class)
        {
            return ToInt32((Boolean)from);
        }
        if (fromType == Byte.class || fromType == byte.class)
        {
            return ToInt32((Byte)from);
        }
        if (fromType == Float.class || fromType == float.class)
        {
            return ToInt32((Float)from);
        }
        if (fromType == Double.class || fromType == double.class)
        {
            return ToInt32((Double)from);
        }
        if (fromType == Short.class || fromType == short.class)
        {
            return ToInt32((Short)from);
        }
        if (fromType == Integer.class || fromType == int.class)
        {
            return ToInt32((Integer)from);
        }
        if (fromType == Long.class || fromType == long.class)
        {
            return ToInt32((Long)from);
        }
        if (fromType == String.class)
        {
            return ToInt32((String)from);
        }
        throw new UTUConvertException("Object", "Int32");
    }

    public static int ToInt32(boolean value)
    {
        return value ? 1 : 0;
    }

    public static int ToInt32(byte value)
    {
        return (int)value;
    }

    public static int ToInt32(char value)
    {
        return (int)value;
    }

    public static int ToInt32(Date value) throws UTUConvertException
    {
        throw new UTUConvertException("Date", "int");
    }
    /**
     * Rounds to the nearest int with ties going to the even neighbour. The cast truncates toward
     * zero, and the remainder dif decides whether to step one further from zero.
     */
    public static int ToInt32(double value)
    {
        if (value >= 0)
        {
            // Any value below this bound truncates to at most 2147483647 and, at that top value,
            // leaves a remainder under 0.5, so the increment can never overflow.
            if (value < 2147483647.5d)
            {
                int result = (int)value;
                double dif = value - result;
                // 2.7 truncates to 2 with dif 0.7 and becomes 3. 2.5 stays 2 because 2 is even,
                // and 3.5 becomes 4 because 3 is odd.
                if (dif > 0.5d || dif == 0.5d && ((result & 1)!=0))
                    result++;
                return result;
            }
        }
        else
        {
            // The bound is inclusive: -2147483648.5 truncates to -2147483648, which is even, so
            // the tie leaves it there and the decrement can never underflow.
            if (value >= -2147483648.5d)
            {
                int result = (int)value;
                double dif = value - result;
                // This mirrors the positive side: -2.5 stays -2 and -3.5 becomes -4.
                if (dif < -0.5d || dif == -0.5d && ((result & 1)!=0))
                    result--;
                return result;
            }
        }
        // NaN fails both comparisons and lands here, as do both infinities and every value outside
        // the two bounds.
        throw new OutOfMemoryError("double_ToInt32");
    }
    public static int ToInt32(short value)
    {
        return (int)value;
    }

    public static int ToInt32(int value)
    {
        return value;
    }

    public static int ToInt32(long value)
    {
        // Keeps the low 32 bits: 4294967297L, which is 2^32 + 1, gives 1.
        return (int)value;
    }

    public static int ToInt32(float value)
    {
        // The widening to double is exact, so the half-even rounding sees the float's true value.
        return ToInt32((double)value);
    }

    public static int ToInt32(String value)
    {
        // Null gives 0. Otherwise parseInt throws NumberFormatException on non-decimal or
        // out-of-range text.
        return (value==null)?0: Integer.parseInt(value);
    }

    /**
     * Branches on the runtime class; a String input reaches ToInt64(String).
     */
    static long ToInt64(Object from) throws UTUConvertException
    {
        if (from == null)
        {
            throw new UTUConvertException("null", "Boolean");
        }
        Class<?> fromType = from.getClass();
        if (fromType == Boolean.class || fromType == boolean.class)
        {
            return ToInt64((Boolean)from);
        }
        if (fromType == Byte.class || fromType == byte.class)
        {
            return ToInt64((Byte)from);
        }
        if (fromType == Float.class || fromType == float.class)
        {
            return ToInt64((Float)from);
        }
        if (fromType == Double.class || fromType == double.class)
        {
            return ToInt64((Double)from);
        }
        if (fromType == Short.class || fromType == short.class)
        {
            return ToInt64((Short)from);
        }
        if (fromType == Integer.class || fromType == int.class)
        {
            return ToInt64((Integer)from);
        }
        if (fromType == Long.class || fromType == long.class)
        {
            return ToInt64((Long)from);
        }
        if (fromType == String.class)
        {
            return ToInt64((String)from);
        }
        throw new UTUConvertException("Object", "long");
    }

    public static long ToInt64(boolean value)
    {
        return value ? 1 : 0;
    }

    public static long ToInt64(byte value)
    {
        return (long)value;
    }

    public static long ToInt64(char value)
    {
        return (long)value;
    }

    public static long ToInt64(Date value) throws UTUConvertException
    {
        throw new UTUConvertException("Date", "long");
    }

    public static long ToInt64(double value)
    {
        // Math.round sends ties toward positive infinity, so 2.5 gives 3 and -2.5 gives -2,
        // whereas ToInt32(double) gives 2 and -2. NaN gives 0, and out-of-range values clamp to
        // Long.MIN_VALUE or Long.MAX_VALUE.
        return Math.round(value);
    }

    public static long ToInt64(short value)
    {
        return value;
    }

    public static long ToInt64(int value)
    {
        return value;
    }

    public static long ToInt64(long value)
    {
        return value;
    }

    public static long ToInt64(float value)
    {
        // The float is widened exactly, then rounded by Math.round.
        return ToInt64((double)value);
    }

    public static long ToInt64(String value)
    {
        // Null gives 0L. Otherwise parseLong throws NumberFormatException on text it cannot read.
        return (value == null)?0L:Long.parseLong(value);
    }

    /**
     * The wrapper overloads call toString on the parameter, so a null argument throws
     * NullPointerException; only ToString(Object) maps null to null.
     */
    public static String ToString(Boolean value)
    {
        return value.toString();
    }
    public static String ToString(Byte value)
    {
        return value.toString();
    }

    public static String ToString(Character value)
    {
        return Character.toString(value.charValue());
    }

    public static String ToString(Date value)
    {
        // Date.toString renders in the JVM's default time zone, so the same Date can give
        // different text on machines with different settings.
        return value.toString();
    }

    public static String ToString(Double value)
    {
        return value.toString();
    }

    public static String ToString(Short value)
    {
        return value.toString();
    }

    public static String ToString(Integer value)
    {
        return value.toString();
    }

    public static String ToString(Long value)
    {
        return value.toString();
    }

    /**
     * Java picks this overload whenever the argument's static type is Object, so the runtime class
     * supplies the text through its own toString.
     */
    public static String ToString(Object value)
    {
        return value == null ? null : value.toString();
    }

    public static String ToString(Float value)
    {
        return value.toString();
    }

    public static String ToString(String value)
    {
        // Returns the same String instance, and null stays null.
        return value;
    }
}
