/*
 * A serializable record of login details: type, channel, state, user profile fields, credentials
 * and a query string. Every string defaults to empty rather than null, so toString and readers see
 * "" when a field was never filled in.
 */
package com.gardetia.v8.gamesdk.data;

import java.io.Serializable;

public class GardetiaLoginInfo implements Serializable  {
   public String mType="";   //类型
   public String mChannel="";  // channel数据
   public String mState=""; // state数据
   /**
    * This is the only numeric field, and it defaults to 0 instead of an empty string.
    */
   public long mUserId = 0;
   public String mCommunityId = "";
   public String mDname = "";
   public String mAge = "";
   public String mSex = "";
   public String mStreet = "";
   public String mParams = "";
   public String mId = "";//登录 id
   public String mPassword="";//登录 password
   public String mQuery="";
   
@Override
public String toString() {
	return "GardetiaLoginInfo"
			+" mType<" + mType + "> "
			+"mChannel <" + mChannel + " > " 
			+"mState < " + mState + " > " 
			+"mUserId < " + mUserId + " > "
			+"mCommunityId < " + mCommunityId + " > "
			+"mDname <" + mDname + " > "
			+"mAge < " + mAge + " > "
			+"mSex < " + mSex + " > "
			+"mStreet < " + mStreet + "> "
			+"mParams <" + mParams + " > "
			+"mId < " + mId + " > "
			+"mPassword < " + mPassword + " > "
			+"mQuery < " + mQuery + " > " ;
}
}
