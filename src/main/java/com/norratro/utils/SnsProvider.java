/*
 * Implemented by anything that can supply a SocialGameBridgeTask for the SNS profile.
 */
package com.norratro.utils;

import com.norratro.sns.SocialGameBridgeTask;

public interface SnsProvider {

	public abstract SocialGameBridgeTask getSnsProfile();
}
