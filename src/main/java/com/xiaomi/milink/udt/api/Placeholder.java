/*
 * Empty public class with no fields or methods.
 */
package com.xiaomi.milink.udt.api;

public class Placeholder {}
