/*
 * Checked exception that carries only a message; it is marked deprecated.
 */
package com.brivarex.android.badge;

@Deprecated
public class ShortcutBadgeException extends Exception {
    public ShortcutBadgeException(String message) {
        super(message);
    }
}
