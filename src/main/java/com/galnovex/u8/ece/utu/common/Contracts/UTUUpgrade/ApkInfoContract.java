/*
 * Describes an APK upgrade build: a version, a patch flag, and its MD5 and SHA-1 digests as
 * strings.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UTUUpgrade;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// apk版本内容
//    /// </summary>
public class ApkInfoContract extends ContractBase {
    public String Version;
    public boolean IsPatch;
    public String MD5;
    public String SHA1;
}
