/*
 * Stand-in for the peIG client library (the maker's library, not served): only what the app calls.
 */
package com.dralenia.peig.lib2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of one PeigAPI request, handed to the caller's Handler under "result"
 */
public class Result implements Parcelable {

	private final boolean ok;
	private final boolean networkError;
	private final boolean logout;
	private final String redirect;
	private final String content;

	public Result(boolean ok, boolean networkError, boolean logout, String redirect, String content) {
		this.ok = ok;
		this.networkError = networkError;
		this.logout = logout;
		this.redirect = redirect;
		this.content = content;
	}

	public boolean isOK() {
		return ok;
	}

	public boolean isNetworkError() {
		return networkError;
	}

	public boolean isLogout() {
		return logout;
	}

	public boolean doRedirect() {
		return redirect != null;
	}

	public String getRedirect() {
		return redirect;
	}

	public String getContent() {
		return content;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeBooleanArray(new boolean[] { ok, networkError, logout });
		out.writeString(redirect);
		out.writeString(content);
	}

	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
		@Override
		public Result createFromParcel(Parcel in) {
			boolean[] flags = in.createBooleanArray();
			return new Result(flags[0], flags[1], flags[2], in.readString(), in.readString());
		}

		@Override
		public Result[] newArray(int size) {
			return new Result[size];
		}
	};
}
