/*
 * Stand-in for the MarkAny DRM SDK's LicenseData (com.markany.drm.xsync), not served: what
 * GetLicense found. No licence is ever issued, so it holds no term, domain or key.
 */
package com.markany.drm.xsync;

public class LicenseData {
	private LicenseType licenseType = LicenseType.LICENSE_NO;
	private boolean readable;

	void set(LicenseType licenseType, boolean readable) {
		this.licenseType = licenseType;
		this.readable = readable;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}

	public boolean getReadable() {
		return readable;
	}

	public String getStartDate() {
		return "";
	}

	public String getEndDate() {
		return "";
	}

	public String getLAURL() {
		return "";
	}

	public String getVersion() {
		return "";
	}

	public String getDomain() {
		return "";
	}

	public String getUID() {
		return "";
	}

	public String getDeviceKey() {
		return "";
	}

	public String getDescription() {
		return licenseType.name();
	}

	public void delete() {
	}
}
