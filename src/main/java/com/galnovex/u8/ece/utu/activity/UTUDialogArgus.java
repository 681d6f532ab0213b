/*
 * Serializable dialog texts and flags; defaults give empty texts, two buttons, button images shown
 * and back-cancel allowed.
 */
package com.galnovex.u8.ece.utu.activity;

import java.io.Serializable;

public class UTUDialogArgus implements Serializable {
	public String title="";
	public String leftBtnText="";
	public String rightBtnText="";
	public String msg="";
	public boolean isOutSideCancel=true;
	public boolean showBtnPic = true;
	public int btnCount = 2;
}
