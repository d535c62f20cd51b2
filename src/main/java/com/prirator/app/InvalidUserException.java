/*
 * Checked exception carrying no message or fields; its type alone signals the condition.
 */
package com.prirator.app;

public class InvalidUserException extends Exception {
}
