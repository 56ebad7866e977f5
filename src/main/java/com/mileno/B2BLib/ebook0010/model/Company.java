/*
 * Holds a company's code, name, logo and an extra option string, and passes them between Android
 * components as a Parcel. writeToParcel and CREATOR must use the same order, which is id, code,
 * name, logo, then option, because the Parcel holds no field names.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Company implements Parcelable {
	
	private long	_id;
	
    private String	companyCode;		// companyCode
    private String	companyName;		// companyName
    private String	companyLogo;		// companyLogo
    private String	companyLoption;

	/**
	 * Logs the code under EbookLog before writing. Any new field must be written here and read
	 * back at the same position in createFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
        Log.d("EbookLog", "Company.java[writeToParcel][37]["+companyCode+"]");
		out.writeLong(_id);
		out.writeString(companyCode);
		out.writeString(companyName);
		out.writeString(companyLogo);
		out.writeString(companyLoption);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {

		@Override
		public Company[] newArray(int size) {
			return new Company[size];
		}

		@Override
		public Company createFromParcel(Parcel in) {
		    Log.d("EbookLog","createFromParcel");

			// The setter names differ from the field names: setCode fills companyCode, setCpLogo
			// fills companyLogo, and setLoption fills companyLoption.
			Company company = new Company();
            company.setId(in.readLong());
            company.setCode(in.readString());
            company.setName(in.readString());
            company.setCpLogo(in.readString());
            company.setLoption(in.readString());

			return company;
		}
	};


	public void setId(long id) {
		this._id = id;
	}
	public long getId() {
		return _id;
	}

	public void setCode(String companyCode) {
	    // Every call logs the new code under the EbookLog tag, including calls made while
	    // unparcelling.
	    Log.d("EbookLog", "Company.java[setCode][53]["+companyCode+"]");
		this.companyCode = companyCode;
	}

	public void setName(String companyName) {
		this.companyName = companyName;
	}

	public void setCpLogo(String companyLogo) {
		this.companyLogo = companyLogo;
	}

	public String getCode() {
		return companyCode;
	}

	public String getName() {
		return companyName;
	}

	public String getLogo() {
		return companyLogo;
	}

	public void setLoption(String companyLoption) {
		this.companyLoption = companyLoption;
	}

	public String getLoption() {
		return companyLoption;
	}
	
	
}
