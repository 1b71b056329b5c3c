/*
 * Describes one app update entry and bases equality and hashing on appPackage alone. Two entries
 * for the same package with different versions or URLs therefore count as equal and collapse to
 * one in a hash set.
 */
package com.caldevex.market.client.entity;

/**
 * @describe 更新应用列表信息
 */
public final class UpdateInfo {
	public String appId;
	public String appIcon;
	public String appName;
	public String appVersion;
	public String appPackage;
	public int appVersionCode;
	public String appUrl;
	public long appFilesize;
	public String appFilename;

	@Override
	public String toString() {
		return "UpdateInfo [appPackage=" + appPackage + ", appVersionCode="
				+ appVersionCode + ", appUrl=" + appUrl + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null package hashes to 31 (31 * 1 + 0).
		result = prime * result
				+ ((appPackage == null) ? 0 : appPackage.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UpdateInfo other = (UpdateInfo) obj;
		if (appPackage == null) {
			if (other.appPackage != null)
				return false;
		} else if (!appPackage.equals(other.appPackage))
			return false;
		return true;
	}

}
