/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.jalratra.kiss.controllers

class ManagerNotInitException(message: String) : RuntimeException(message)
