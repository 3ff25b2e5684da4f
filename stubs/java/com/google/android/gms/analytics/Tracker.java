/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics), which no registry here serves:
 * the app only holds the type.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
