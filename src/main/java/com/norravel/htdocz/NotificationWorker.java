package com.norravel.htdocz;

/**
 * Declares an empty class with no fields, methods or declared supertype.
 */
public class NotificationWorker { }
