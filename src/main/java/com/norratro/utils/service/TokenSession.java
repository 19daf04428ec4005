/*
 * Abstract view of a token session that reports request status, whether a tweet can be sent, and
 * whether the token is valid.
 */
package com.norratro.utils.service;

abstract public class TokenSession {
    abstract public int getRequestStatus();
    abstract public boolean canTweet();
    abstract public boolean isTokenValid();
}
