package com.norratro.sns;

/**
 * One piece of the footer data that AppsDatabaseHelper builds: a footer element of the
 * configuration, the images of a button, or a button made of both.
 */
public abstract class FooterItem {
}
