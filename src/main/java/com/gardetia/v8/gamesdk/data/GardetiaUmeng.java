/*
 * A serializable statistics event with a type, a key, a value and an integer duration that
 * defaults to 0; toString prints all four fields.
 */
package com.gardetia.v8.gamesdk.data;

import java.io.Serializable;

public class GardetiaUmeng implements Serializable {
	public String mType = "";  //统计类型
	public String mKey = "";
	public String mValue = "";
	public int mDuration = 0;
	@Override
	public String toString() {
		return "GardetiaUmeng mType<" + mType + "> "
				+"mKey <" + mKey + " > " 
				+"mValue < " + mValue + " > "
				+"mDuration < " + mDuration + " >";
	}
	
}
