/*
 * Mutable data holder with three public fields and no logic; callers set and read them directly.
 */
package com.zalnodor.cenianling.external;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	
	public CharSequence title;//应用的名字
	
	public Drawable icon;//应用的图标
	
	public Intent appIntent;//用这个就可以启动其他的应用

}
