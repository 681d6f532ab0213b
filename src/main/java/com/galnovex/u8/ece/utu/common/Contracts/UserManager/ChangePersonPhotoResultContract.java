package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.Date;

//    /// <summary>
//    /// 修改个人头像之后的结果
//    /// </summary>
public class ChangePersonPhotoResultContract extends ContractBase {
    /// <summary>
    /// 据修改图片类型PhotoType而修改对应的头像时间
    /// </summary>
    public Date ModifyTime;
    /// <summary>
    /// 修改结果成功还是失败
    /// </summary>
    public boolean Result;
}
