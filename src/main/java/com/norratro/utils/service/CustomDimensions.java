/*
 * Holds up to twenty name/value pairs in a flat Vector, two entries per slot, and writes them out
 * through an aq helper. Callers fill slots with setSlot. flushTo records the owner, applies
 * AttributeManager to the given tracker, and then emits each complete pair. clear empties both the
 * owner and every slot.
 */
package com.norratro.utils.service;

import com.google.analytics.tracking.android.aq;

import java.util.Vector;

/**
 *
 * Attribute Container.
 *
 */
final class CustomDimensions {
	final TrackerGA tracker;
	private String ownerId;
	private String ownerTag;
	private int maxSlots;
	// name/value pairs, two entries per slot
	private Vector slots;
	private int reservedSlots;

	CustomDimensions(final TrackerGA tracker) {
		this.tracker = tracker;
		this.ownerId = null;
		this.ownerTag = null;

		this.maxSlots = 20;
		this.slots = new Vector(2 * this.maxSlots);
		this.reservedSlots = 10;
		// The capacity argument alone leaves the size at zero, so setSize pads the Vector to 40
		// nulls; without this, set() at any slot index would fail.
		this.slots.setSize(2 * this.maxSlots);
	}

	private void setOwner(final String id, final String tag) {
		this.ownerId = id;
		this.ownerTag = tag;
	}

	final void clear() {
		setOwner(null, null);
		for (int i = 0; i < this.slots.size(); i++) {
			this.slots.set(i, null);
		}
	}

	final void flushTo(final String id, final String tag, final TrackerGA tracker, final aq util) {
		setOwner(id, tag);

		AttributeManager.apply(tracker);

		for (int i = 0; i < this.maxSlots; i++) {
			final String name = (String) this.slots.get(i * 2 + 0);
			final String value = (String) this.slots.get(i * 2 + 1);
			if (name != null && value != null) {
				util.a(i + 1, name + ":" + value);
			}
		}
	}

	// reserved slots lie below reservedSlots, the others are shifted above it
	final void setSlot(final boolean isReserveSlot, int slot, final String key, final String value) {
		if (isReserveSlot) {
			if (slot < this.reservedSlots){

			} else {
				return;
			}
		} else {
			// Example: non-reserved slot 3 becomes 13. It is stored at indices 26 and 27 and
			// flushed as number 14. Shifted slots of 10 or more fail the bound check and are
			// dropped.
			slot += this.reservedSlots;
		}
		if (slot < this.maxSlots) {
			this.slots.set(slot * 2 + 0, key);
			this.slots.set(slot * 2 + 1, value);
		}
	}
}
