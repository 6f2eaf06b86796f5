// Stand-in for the Facebook Android SDK 3 (com.facebook.model.GraphUser), part of a sign-in
// service that can only sign in against Facebook's servers: a Facebook user (the stand-in account
// or one of its friends). JsonGraphUser is the stand-in's implementation.
package com.facebook.model;

public interface GraphUser extends GraphObject {

	String getId();

	String getName();
}
