package com.norratro.ticket.facebook;

/**
 * PictureRequest pairs a friend id with the row views its picture should go into.
 */
public final class PictureRequest {
	final FriendListAdapter adapter;
    public String friendId;       // a picture associated with this Friend
    public PictureViews holder;  // where the picture shall displays                     
    
    public PictureRequest(FriendListAdapter adapter, String friendId, PictureViews holder) {
        this.adapter = adapter;
        this.friendId = friendId;
        this.holder = holder;
    }
}
