/*
 * Wraps an ArrayList of StaffDetail in one Serializable holder object.
 */
package com.galnovex.u8.ece.utu.contacts.publicfunction;

import java.io.Serializable;
import java.util.ArrayList;

public class SerialiableListContent implements Serializable{
    public ArrayList<StaffDetail> content;
}
