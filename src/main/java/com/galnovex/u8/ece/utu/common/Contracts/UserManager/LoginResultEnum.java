/*
 * Server login outcome: success, a plain failure, or a failure on the U8 token.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

//    /// <summary>
//    /// 服务器登录枚举
//    /// </summary>
public enum LoginResultEnum {

    Succeed, Failed, FailedByU8Token,
}
