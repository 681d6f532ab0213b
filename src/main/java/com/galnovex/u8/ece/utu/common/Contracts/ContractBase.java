/*
 * Base for the contract classes, turning an instance into bytes through the shared
 * UTUSerializerHelper and back. serialize runs the helper, optionally encrypts with Key,
 * optionally compresses, and then prefixes one flag byte that records which steps were applied.
 * getInstance reads that flag and undoes the steps. Subclasses opt in to encryption, compression
 * or result caching by overriding the three hooks, all of which are false here. Cached bytes are
 * kept per instance.
 */
package com.galnovex.u8.ece.utu.common.Contracts;

import android.util.Base64;

import com.galnovex.u8.ece.utu.common.Utils;
import com.galnovex.u8.ece.utu.common.serializer.ByteConvert;
import com.galnovex.u8.ece.utu.common.serializer.UTUSerializerHelper;

import java.io.Serializable;

/**
 * 数据访问基类
 */
public class ContractBase implements Serializable {
    /**
     * Passed to both Utils.Encrypt and Utils.Decrypt, so data must be read back with the same
     * value it was written with.
     */
    final static String Key = "YOUR_CONTRACT_KEY";
    /**
     * One helper shared by all contracts, fetched once when the class loads.
     */
    final static UTUSerializerHelper helper = UTUSerializerHelper.getInstance();

    /**
     * 序列化后是否加密，默认不加密
     */
    protected boolean getIsSerializeEncrypt() {
        return false;
    }

    /**
     * 序列化后是否压缩，默认不压缩
     */
    protected boolean getIsSerializeCompress() {
        return false;
    }

    /**
     * 是否缓存序列化结果，默认不缓存
     */
    protected boolean getIsCacheSerializeResult() {
        return false;
    }

    /**
     * 序列化结果
     */
    byte[] SerializResult;
    /**
     * 是否缓存
     */
    boolean isCache;

    /**
     * 清除缓存
     */
    public void ClearSerializeResultCache() {
        // Call this after changing fields when caching is on; otherwise serialize keeps returning
        // the stored bytes.
        SerializResult = null;
        isCache = false;
    }

    /**
     * 序列化 过程：底层序列器序列化=》加密=》压缩
     */
    public byte[] serialize() {
        byte[] result;
        {
            // The cache is used only when the subclass enables caching and an earlier call stored
            // a result. A stored null is returned as null.
            if (getIsCacheSerializeResult() && isCache) {
                return SerializResult;
            }
            result = GetSerializeBytes();
            // Null or empty helper output returns null with no flag byte, and that null is cached
            // when caching is on.
            if (result == null || result.length == 0) {
                if (getIsCacheSerializeResult()) {
                    this.isCache = true;
                    this.SerializResult = null;
                }
                return null;
            }
            // Flag bits: 0x01 means encrypted and 0x02 means compressed. CopyByteInfo writes the
            // flag as byte 0.
            byte temp = 0;
            if (getIsSerializeEncrypt()) {
                //加密
                result = Utils.Encrypt(result, Key);
                temp = 1;
            }
            if (getIsSerializeCompress()) {
                //压缩
                byte[] temp1 = Utils.Compress(result);
                // Compression is kept only if it does not enlarge the data. For example, 100 bytes
                // that compress to 60 keep the 60, but 100 that grow to 110 keep the original 100.
                // In that case the data is encrypted here if it was not encrypted already, which
                // sets the flag to 1.
                if (result.length < temp1.length) {
                    //压缩后的不合适
                    if (!(getIsSerializeEncrypt())) {
                        //并且都没有加密，应该先加密
                        result = Utils.Encrypt(result, Key);
                        temp = 1;
                    }
                    //压缩前的数据写入数据值
                } else {
                    result = temp1;
                    // The OR keeps an earlier encrypt bit, so data that is both encrypted and
                    // compressed gets the flag 0x03.
                    temp = (byte) (temp | 0x02);
                }

            }
            // The output is one byte longer than the payload: 60 compressed bytes become 61, with
            // the flag at index 0.
            result = ContractBase.CopyByteInfo(result, temp);
            if (getIsCacheSerializeResult()) {
                this.isCache = true;
                this.SerializResult = result;
            }
            return result;
        }
    }

    /**
     * Prepends the flag in a new array and returns null for null or empty input.
     */
    static byte[] CopyByteInfo(byte[] info, byte flag) {
        if (info == null || info.length == 0) {
            return null;
        }
        byte[] temp = new byte[info.length + 1];
        temp[0] = flag;
        ByteConvert.BlockCopy(info, 0, temp, 1, info.length);
        return temp;
    }

    /**
     * 执行数据序列化,底层序列器
     *
     * @return 序列化后的数据
     */
    protected byte[] GetSerializeBytes() {
        // Subclasses may override this; serialize treats a null or empty result as nothing to
        // encode.
        byte[] temp = helper.serializer(this);

        return temp;
    }

    /**
     * 序列化到一个字符串
     */
    public String serializeToString() {
        // Encodes the flagged bytes from serialize with Android Base64 DEFAULT;
        // getInstanceFromString decodes with the same flag.
        return Base64.encodeToString(serialize(), Base64.DEFAULT);
    }

    /**
     * 从数据获取一个实例
     *
     * @param inClass 目标类型
     * @param info    序列化数据，首字节为加密/压缩标志
     * @return T 泛型的实例，如果内容为空或非法返回空
     */
    static public <T extends ContractBase> T getInstance(Class<T> inClass, byte[] info) {
        T result = null;
        if (info == null || info.length == 0 || inClass == null) {
            return null;
        }
        byte flag = info[0];
        int len = info.length;
        // Strips the flag byte; a one-byte input leaves an empty buffer for the helper.
        byte[] buf = new byte[len - 1];

        ByteConvert.BlockCopy(info, 1, buf, 0, len - 1);
        // Undoes the steps in reverse order to match serialize's encrypt-then-compress: decompress
        // first, then decrypt.
        if ((flag & 0x02) == 0x02) {
            //压缩了
            buf = Utils.Decompress(buf);
        }
        if ((flag & 0x01) == 0x01) {
            //加密的
            buf = Utils.Decrypt(buf, Key);
        }
        result = helper.Deserialize(buf, inClass);
        return result;

    }

    /**
     * 从一个序列化的字符串恢复对象
     *
     * @param inClass 目标类型
     * @param info    Base64 编码的序列化字符串
     * @return T 泛型的实例，如果内容为空或非法返回空
     */
    static public <T extends ContractBase> T getInstanceFromString(Class<T> inClass, String info) {
        T result = null;
        // The first decoded byte must be the flag byte that getInstance expects.
        byte[] temp = Base64.decode(info, Base64.DEFAULT);
        result = ContractBase.getInstance(inClass, temp);
        return result;
    }

}
