/*
 * Holds a photo, a text view and a delete image for one row.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder  
{  
    ImageView imgvPhoto;  
  
    TextView textView;  
  
    ImageView imgvDelete;  
  
}
