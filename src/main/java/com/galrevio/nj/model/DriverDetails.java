/*
 * Carries one account's data, whether it is filled by Gson by field name or passed between screens
 * as a Parcelable. writeToParcel and the private Parcel constructor must handle the same 27 fields
 * in the same order and with the same types: 3 ints, 2 doubles and 22 strings. Any field added,
 * removed or moved in one of them must be changed in the other too, or every later field is read
 * into the wrong place.
 */
package com.galrevio.nj.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一个账号（司机或用户）的资料，由Gson按字段名填充
 */
public class DriverDetails implements Parcelable {
	public int id;
	public String loginname;
	public String passwd;
	public String createtime;
	public String ip;
	/**
	 * x and y are the coordinates that the map screen passes to addMarker.
	 */
	public double x;
	public double y;
	public String nickname;
	public String sign;
	public String sex;
	public String chepaihao;
	public String chexing;
	public String jialing;
	public String jiazhaoleixing;
	public String thefile;
	public String vipdate;
	public String appname;
	public String ziwei;
	public String xinji;
	public String daijiacisu;
	public int haoping;
	public String jiazhaohao;
	public String naliren;
	public String telphone;
	/**
	 * The map draws a driver whose value is 1 as busy; every other value is drawn as idle.
	 */
	public int ifbusy;
	public String updatetime;
	public String juli;

	/**
	 * The no-argument constructor is used by Gson and by the test helpers, which then set the
	 * fields directly.
	 */
	public DriverDetails() {
	}

	/**
	 * Reads fields in exactly the order that writeToParcel writes them.
	 */
	private DriverDetails(Parcel in) {
		id = in.readInt();
		loginname = in.readString();
		passwd = in.readString();
		createtime = in.readString();
		ip = in.readString();
		x = in.readDouble();
		y = in.readDouble();
		nickname = in.readString();
		sign = in.readString();
		sex = in.readString();
		chepaihao = in.readString();
		chexing = in.readString();
		jialing = in.readString();
		jiazhaoleixing = in.readString();
		thefile = in.readString();
		vipdate = in.readString();
		appname = in.readString();
		ziwei = in.readString();
		xinji = in.readString();
		daijiacisu = in.readString();
		haoping = in.readInt();
		jiazhaohao = in.readString();
		naliren = in.readString();
		telphone = in.readString();
		ifbusy = in.readInt();
		updatetime = in.readString();
		juli = in.readString();
	}

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(loginname);
		out.writeString(passwd);
		out.writeString(createtime);
		out.writeString(ip);
		out.writeDouble(x);
		out.writeDouble(y);
		out.writeString(nickname);
		out.writeString(sign);
		out.writeString(sex);
		out.writeString(chepaihao);
		out.writeString(chexing);
		out.writeString(jialing);
		out.writeString(jiazhaoleixing);
		out.writeString(thefile);
		out.writeString(vipdate);
		out.writeString(appname);
		out.writeString(ziwei);
		out.writeString(xinji);
		out.writeString(daijiacisu);
		out.writeInt(haoping);
		out.writeString(jiazhaohao);
		out.writeString(naliren);
		out.writeString(telphone);
		out.writeInt(ifbusy);
		out.writeString(updatetime);
		out.writeString(juli);
	}

	/**
	 * Android uses CREATOR to rebuild a driver from an intent extra, as the details screen
	 * receives it under "key".
	 */
	public static final Parcelable.Creator<DriverDetails> CREATOR = new Parcelable.Creator<DriverDetails>() {
		public DriverDetails createFromParcel(Parcel in) {
			return new DriverDetails(in);
		}

		public DriverDetails[] newArray(int size) {
			return new DriverDetails[size];
		}
	};
}
