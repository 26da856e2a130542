/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (only
 * the members com.google.FcmPush calls). The token is made on this machine, a random UUID kept in
 * memory until deleteToken; unlike the real SDK it is returned at once rather than as a Task.
 * Nothing is registered outside this machine.
 */
package com.google.firebase.messaging;

import java.util.UUID;

public class FirebaseMessaging {

	private static final FirebaseMessaging m_instance = new FirebaseMessaging();

	private String m_strToken;

	public static FirebaseMessaging getInstance() {
		return m_instance;
	}

	public synchronized String getToken() {
		if (m_strToken == null) {
			m_strToken = UUID.randomUUID().toString().replace("-", "");
		}
		return m_strToken;
	}

	/**
	 * Here this finishes at once and returns nothing; Firebase's deleteToken returns a Task.
	 */
	public synchronized void deleteToken() {
		m_strToken = null;
	}
}
