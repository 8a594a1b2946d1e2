// Stand-in for the Facebook Android SDK 3.x (sign-in and sharing are a service, not rebuilt).
package com.facebook.model;

import java.util.Map;

public class GraphUser extends GraphObject {
	public GraphUser(Map<String, Object> properties) {
		super(properties);
	}

	public String getFirstName() {
		return (String) getProperty("first_name");
	}

	public String getLastName() {
		return (String) getProperty("last_name");
	}
}
