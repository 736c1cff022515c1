// A stand-in for Unity's UnityPlayer, which the host game brings; it is left out of the library's jar.
// It prints each message it gets and keeps them, so the tests and the example can read what arrived.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static final List<String[]> messages = new CopyOnWriteArrayList<>();

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
		messages.add(new String[] {gameObject, methodName, message});
	}
}
