/*
 * Builds the avatar info file path by appending platformdata/info.data to the common app directory
 * for "avatar".
 */
package com.norratro.config;

public final class AvatarInfoPath {

	public static String getInfoPath() {
        String infopath = ServiceFacade.getInstance().getCommonAppDir("avatar") + "platformdata/";
        String fullPath = infopath + "info.data";

        return fullPath;
	}

}
