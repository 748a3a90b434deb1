/*
 * Plain holder pairing a user id with a baby id and role.
 */
package net.zendalia.yuntu.baby;

class BabyUser {
	public long uid;
	public long BBId;
	public int role;
}
