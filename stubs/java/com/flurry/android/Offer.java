/*
 * An offer's fields, set once by AppCircle; link has no getter, so AppCircle reads it directly.
 */
package com.flurry.android;

/**
 * Stand-in for Flurry's AppCircle SDK: one offer as the offer server lists it.
 */
public class Offer {

	final long id;
	final String name;
	final String description;
	final int price;
	final AdImage image;
	final String link;

	Offer(long id, String name, String description, int price, AdImage image, String link) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.price = price;
		this.image = image;
		this.link = link;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getPrice() {
		return price;
	}

	public AdImage getImage() {
		return image;
	}
}
