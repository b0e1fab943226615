package com.priravia.access.withings;

/**
 * A user of a Withings account as the service lists it: the scale's user id, first and last
 * name, the public key that reads its measures, and its ispublic flags.
 */
public class User {
	public long id;
	public String name;
	public String publicKey;
	public int isPublic;

	public User(long aId, String aName, String aPublicKey, int aIsPublic) {
		id = aId;
		name = aName;
		publicKey = aPublicKey;
		isPublic = aIsPublic;
	}
}
