/*
 * A serializable command holding a numeric id (default 0) and a data string (default empty);
 * toString prints both.
 */
package com.gardetia.v8.gamesdk.data;

import java.io.Serializable;

public class GardetiaCommand implements Serializable {
	public String mCmd_data = "";    //查询数据	
	public int mCmd_id = 0;		//命令id

	
	@Override
	public String toString() { 
		return "GardetiaCommand < Cmd_id: "+mCmd_id
				+" Cmd_data:  "+ mCmd_data
				+" > ";
	}
	
}
