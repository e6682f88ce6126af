/*
 * A Parcelable holder for an Intent, a request code and the cls flag, so the three can travel
 * together in a Bundle or Intent. writeToParcel writes them in that order and CREATOR reads them
 * back in the same order, which both sides must keep.
 */
package com.talvalia.android.agriculture.agent;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class Agent implements Parcelable {

    public static final Creator<Agent> CREATOR = new Creator<Agent>() {
		@Override
		public Agent createFromParcel(Parcel in) {
		    // Java evaluates the arguments left to right, matching the write order. Reordering
		    // them would read the wrong types.
		    return new Agent((Intent) in.readValue(Intent.class.getClassLoader()), in.readInt(), (boolean) in.readValue(Boolean.class.getClassLoader()));
		}
		
		@Override
		public Agent[] newArray(int size) {
		    return new Agent[size];
		}
    };
    
    private Intent intent;
    private int requestCode;
    private boolean cls;
    
    public Agent(Intent intent, int requestCode, boolean cls) {
    	this.intent = intent;
    	this.requestCode = requestCode;
    	this.cls = cls;
    }
    
    public Intent getIntent() {
    	return this.intent;
    }
    
    public int getRequestCode(){
    	return this.requestCode;
    }

    public boolean isCls() {
		return cls;
	}

	@Override
    public int describeContents() {
    	
    	// 0 means no file descriptors are flagged in the contents.
    	return 0;
    }

    // 写数据进行保存
	@Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.intent);
		dest.writeInt(this.requestCode);
		// The boolean is boxed and written with a type tag, which readValue in CREATOR expects.
		dest.writeValue(this.cls);
    }
}
