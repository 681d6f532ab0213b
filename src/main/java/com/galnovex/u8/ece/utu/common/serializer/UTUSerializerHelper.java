/*
 * Converts objects to and from a tagged binary form: one leading byte holding the ordinal of the
 * SerializerTypeEnum chosen for the object's class, followed by the payload that a per-kind writer
 * produces. GetSerializerTypeEnumByClass is the one classifier both directions rely on; serializer
 * and getBytes dispatch on its result to ByteConvert, ClassSerializer, ListSerializer or
 * DictionarySerializer. Deserialize reads the tag, then GetObject reads the payload through a
 * SerializerOffset that each reader advances in place. When the stored tag and the requested class
 * disagree, the payload is read as the stored kind and then converted with UTUConvert.ChangeType.
 */
package com.galnovex.u8.ece.utu.common.serializer;

import android.util.Base64;

import com.galnovex.u8.ece.utu.common.UTUConvert;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UTUSerializerHelper {
    /**
     * Shared instance; the class has no instance fields, so every caller sharing it shares no
     * state.
     */
    static UTUSerializerHelper instance = new UTUSerializerHelper();
    UTUSerializerHelper()
    {
    	
    }
    public static UTUSerializerHelper getInstance()
    {
    	return instance;
    }
    /**
     * Returns null whenever serializer does; otherwise Base64 text using Android's DEFAULT flags,
     * which insert line breaks in long output, matching the DEFAULT decode in
     * DeserializeFromString.
     */
    public String SerializerToString(Object obj)
    {
    	byte[] info= this.serializer(obj);
    	if (info == null) {
    		return null;
    	}
		String msg = Base64.encodeToString(info, Base64.DEFAULT);
		return msg;
    }
    /**
     * A null object yields the NotSuport tag, so the result is always a one-byte array.
     */
    public static byte[] getSerializerTypeEnumByteByObject(Object obj) {
        if (obj == null) {
            return new byte[] { (byte) SerializerTypeEnum.NotSuport.ordinal() };
        }
        Class<?> instancyType = obj.getClass();
        return getSerializerTypeEnumByteByClass(instancyType);
    }

    public static byte[] getSerializerTypeEnumByteByClass(Class<?> type) {
    	SerializerTypeEnum sType = GetSerializerTypeEnumByClass(type);
        return new byte[] { (byte) sType.ordinal() };
    }

    /**
     * The offset advances by one even for an unknown tag. Java bytes are signed, so a stored value
     * above 127 reads back negative and maps to NotSuport; ordinals must stay within 0..127 to
     * round-trip.
     */
    public static SerializerTypeEnum getSerializerTypeEnum(byte[] info,SerializerOffset offset) {
        int typeOrdinal = info[offset.getOffset()];
        SerializerTypeEnum[] types = SerializerTypeEnum.values();
        SerializerTypeEnum t = (typeOrdinal >= 0 && typeOrdinal < types.length)
                ? types[typeOrdinal] : SerializerTypeEnum.NotSuport;
        offset.addOffset(1);
        return t;
    }

    /**
     * 序列化对象为二进制数据
     * @param obj
     * @return
     */
    public byte[] serializer(Object obj)
    {
    	// Null is returned for null input, for a NotSuport class (arrays other than byte arrays),
    	// and when the writer returns null or zero bytes; only a non-empty payload gets the tag
    	// prefix.
    	byte[] returnInfo = null;
    	if(obj!=null)
    	{
    		Class<?> type = obj.getClass();
    		SerializerTypeEnum sType = GetSerializerTypeEnumByClass(type);
    		if(sType!=SerializerTypeEnum.NotSuport)
    		{
    			byte[] info = this.getBytes(obj,sType);
    			if(info!=null && info.length!=0)
    			{
    				returnInfo = new byte[info.length+1];
    				returnInfo[0] = (byte)sType.ordinal();
    				// Shifts the payload one place right behind the tag, e.g. a 4-byte payload
    				// gives a 5-byte result with the tag at index 0.
    				for(int i=0;i<info.length;i++)
    				{
    					returnInfo[i+1] = info[i];
    				}
    			}
    		}
    	}
    	return returnInfo;
    }
    /**
     * 序列化对象为二进制数据
     * @param obj
     * @return
     */
    public byte[] getBytes(Object obj)
    {
    	// Same classification as serializer but returns the bare payload with no tag byte, and
    	// passes an empty array through instead of turning it into null.
    	byte[] bs = null;
    	if(obj!=null)
    	{
    		Class<?> type = obj.getClass();
    		SerializerTypeEnum sType = GetSerializerTypeEnumByClass(type);
    		if(sType!=SerializerTypeEnum.NotSuport)
    		{
    			return this.getBytes(obj,sType);
    		}
    	}
    	return bs;
    }
    public byte[] getBytes(Object obj,SerializerTypeEnum sType)
    {    	
    	// Each cast unboxes or narrows obj to the type the kind implies, so an object whose class
    	// does not match sType throws ClassCastException; that and any writer exception is printed
    	// and the method returns null. Kinds with no case, such as Decimal or Sbyte, also give
    	// null.
    	byte[] bs = null;
    	if (obj != null) {
    		try
    		{
	    		switch (sType) {
	    			case Enum:
	    				bs = ByteConvert.getBytes((Enum<?>) obj);
	    				break;
	    			case Class:
	    				bs = ClassSerializer.getBytes(obj);
	    				break;
	    			case Int:
	    				bs = ByteConvert.getBytes((int) obj);
	    				break;
	    			// Unsigned kinds reuse the signed writers, so the bytes are the same as for
	    			// the signed kind of equal width; only the tag differs.
	    			case Uint:
	    				bs = ByteConvert.getBytes((int) obj);
	    				break;
	    			case Short:
	    				bs = ByteConvert.getBytes((short) obj);
	    				break;
	    			case Ushort:
	    				bs = ByteConvert.getBytes((short) obj);
	    				break;
	    			case Long:
	    				bs = ByteConvert.getBytes((long) obj);
	    				break;
	    			case Ulong:
	    				bs = ByteConvert.getBytes((long) obj);
	    				break;
	    			case Float:
	    				bs = ByteConvert.getBytes((float) obj);
	    				break;
	    			case Double:
	    				bs = ByteConvert.getBytes((double) obj);
	    				break;
	    			case Byte:
	    				bs = ByteConvert.getBytes((byte) obj);
	    				break;
	    			case Char:
	    				bs = ByteConvert.getBytes((char) obj);
	    				break;
	    			case Bool:
	    				bs = ByteConvert.getBytes((boolean) obj);
	    				break;
	    			case DateTime:
	    				bs = ByteConvert.getBytes((Date) obj);
	    				break;
	    			case String:
	    				bs = ByteConvert.getBytes((String) obj);
	    				break;
	    			case List:
	    				bs = ListSerializer.getBytes((List<?>) obj);
	    				break;
	    			case Dictionary:
	    				bs = DictionarySerializer.getBytes((Map<?,?>) obj);
	    				break;
	    			case ByteArray:
	    				bs = ByteConvert.getBytes((byte[]) obj);
	    				break;
	    			default:
	    				break;
	    		}
    		}
    		catch (Exception e) {
    			e.printStackTrace();
			}
    	}
    	return bs;
    }
    public Object DeserializeFromString(String base64,Class<?> type)
    {
		// Android's Base64.decode throws IllegalArgumentException on malformed input, which
		// escapes this method uncaught.
		byte[] info = Base64.decode(base64, Base64.DEFAULT);
		return this.Deserialize(info, type);
    }
    /**
     * UTU反序列化
     * @param <T>T Class类型
     * @param info byte[] 字节数组
     * @param type 类型
     * @return
     */
    @SuppressWarnings("unchecked")
	public  <T>T Deserialize(byte[] info, Class<T> type) {
    	// The tag is found by matching ordinals; an unmatched or NotSuport tag leaves the result
    	// null. Reading starts at offset 1 to skip the tag. The cast to T is unchecked, so a
    	// mismatched value fails only where the caller assigns it.
    	Object o = null;
        if (info != null && info.length >= 1) {
            // 取类型
            int typeOrdinal = info[0];
            SerializerTypeEnum typeEnum = SerializerTypeEnum.NotSuport;
            for(SerializerTypeEnum t:SerializerTypeEnum.values()) {
            	if(t.ordinal()==typeOrdinal) {
            		typeEnum = t;
            		break;
            	}
            }
            // 取值
            if (typeEnum != SerializerTypeEnum.NotSuport) {
            	SerializerOffset offset = new SerializerOffset();
            	offset.setOffset(1);
                o = GetObject(typeEnum, type, info, offset);
            }
        }
        return (T)o;
    }

    public static Object GetObject(SerializerTypeEnum typeEnum, Class<?> type,
                             byte[] info, SerializerOffset offset) {
    	Object o = null;
    	try
    	{
	        // Three outcomes: an unsupported requested class gives null; a matching kind reads
	        // directly with the requested class, which Enum and Class readers need; a differing
	        // kind reads as the stored kind and converts. Example: stored Int, requested
	        // Long.class, reads via readInt as Integer and ChangeType turns it into a Long.
	        SerializerTypeEnum newTypeEnum = GetSerializerTypeEnumByClass(type);
	        if (newTypeEnum != SerializerTypeEnum.NotSuport) {
	            if (typeEnum == newTypeEnum) {
	            	o = GetObject(type, info, offset);
	            } else {
	            	Class<?> oldType = GetTypeByTypeEnum(typeEnum);
	            	Class<?> newType = GetTypeByTypeEnum(newTypeEnum);
	                // GetTypeByTypeEnum returns null for Enum, Class, List, Dictionary and
	                // ByteArray, so any mismatch involving those kinds yields null without
	                // reading.
	                if (oldType != null && newType != null) {
	                	o = GetObject(oldType, info, offset);
	                	o = UTUConvert.ChangeType(o, newType, null);
	                }
	            }
	        }
    	}
    	catch (Exception e) {
		}
        // Exceptions are swallowed, so a failed read returns null while the offset may already
        // have moved past part of the data.
        return o;
    }

    public static Object GetObject(Class<?> type, byte[] info,SerializerOffset offset) {
    	Object o = null;
    	if (type != null && info != null) {
    		try
    		{
	            // The reader is chosen from the requested class, not the stored tag. List and
	            // Dictionary have no case, so they fall to default and return null without
	            // advancing the offset.
	            SerializerTypeEnum t = GetSerializerTypeEnumByClass(type);
	            if(t!=SerializerTypeEnum.NotSuport) {
	                switch (t) {
		                case Enum:
		                    o = ByteConvert.readEnum(type, info, offset);
		                    break;
		                case Class:
		                	o = ClassSerializer.getObject(type,info,offset);
		                    break;
		                case Int:
		                    o = ByteConvert.readInt(info, offset);
		                    break;
		                case Uint:
		                    o = ByteConvert.readInt(info, offset);
		                    break;
		                case Short:
		                    o = ByteConvert.readShort(info, offset);
		                    break;
		                case Ushort:
		                    o = ByteConvert.readShort(info, offset);
		                    break;
		                case Long:
		                    o = ByteConvert.readLong(info, offset);
		                    break;
		                case Ulong:
		                    o = ByteConvert.readLong(info, offset);
		                    break;
		                case Float:
		                    o = ByteConvert.readFloat(info, offset);
		                    break;
		                case Double:
		                    o = ByteConvert.readDouble(info, offset);
		                    break;
		                case Byte:
		                    o = ByteConvert.readByte(info, offset);
		                    break;
		                case Char:
		                    o = ByteConvert.readChar(info, offset);
		                    break;
		                case Bool:
		                    o = ByteConvert.readBool(info, offset);
		                    break;
		                case DateTime:
		                    o = ByteConvert.readDate(info, offset);
		                    break;
		                case String:
		                    o = ByteConvert.readString(info, offset);
		                    break;
		                case ByteArray:
		                	o = ByteConvert.readBytes(info, offset);
		                	break;
		                default:
		                    break;
	               }
            	}
    		}
    		catch(Exception e)
    		{
    			
    		}
        }
        return o;
    }
    /**
     * Boxed class per scalar kind: unsigned kinds share their signed boxes, Decimal maps to Double
     * and Sbyte to Byte; all other kinds give null.
     */
    static Class<?> GetTypeByTypeEnum(SerializerTypeEnum typeEnum) {
    	Class<?> result = null;
        switch (typeEnum) {
            case Int:
                result = Integer.class;
                break;
            case Uint:
                result = Integer.class;
                break;
            case Double:
                result = Double.class;
                break;
            case Short:
                result = Short.class;
                break;
            case Ushort:
                result = Short.class;
                break;
            case Decimal:
                result = Double.class;
                break;
            case Long:
                result = Long.class;
                break;
            case Ulong:
                result = Long.class;
                break;
            case Float:
                result = Float.class;
                break;
            case Byte:
                result = Byte.class;
                break;
            case Sbyte:
                result = Byte.class;
                break;
            case Char:
                result = Character.class;
                break;
            case Bool:
                result = Boolean.class;
                break;
            case DateTime:
                result = Date.class;
                break;
            case String:
                result = String.class;
                break;
            default:
            	break;
        }
        return result;
    }

    /**
     * Exact class checks come first, then enums, byte arrays, lists and maps. A null type passes
     * every equality test and throws NullPointerException at isEnum.
     */
    public static SerializerTypeEnum GetSerializerTypeEnumByClass(Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return SerializerTypeEnum.Int;
        } else if (type == Double.class || type == double.class) {
            return SerializerTypeEnum.Double;
        } else if (type == Short.class  || type == short.class) {
            return SerializerTypeEnum.Short;
        } else if (type  == Long.class || type ==long.class) {
            return SerializerTypeEnum.Long;
        } else if (type ==  Float.class ||type == float.class) {
            return SerializerTypeEnum.Float;
        } else if (type == Byte.class || type == byte.class) {
            return SerializerTypeEnum.Byte;
        } else if (type == Character.class || type == char.class) {
            return SerializerTypeEnum.Char;
        } else if (type == Boolean.class || type == boolean.class) {
            return SerializerTypeEnum.Bool;
        } else if (type == Date.class) {
            return SerializerTypeEnum.DateTime;
        } else if (type == String.class) {
            return SerializerTypeEnum.String;
        } else if(type.isEnum()) {
            return SerializerTypeEnum.Enum;
        }else if(type==byte[].class || type == Byte[].class) {
        	return SerializerTypeEnum.ByteArray;
        }else if(type.isAssignableFrom(List.class) ||
        		type.isAssignableFrom(ArrayList.class)) {
			return SerializerTypeEnum.List;
		}else if(type.isAssignableFrom(Map.class) ||
				type.isAssignableFrom(HashMap.class)) {
			return SerializerTypeEnum.Dictionary;
		}else if(type.isArray()) {
			return SerializerTypeEnum.NotSuport;
		}else {
			return SerializerTypeEnum.Class;
		}
    }
}
