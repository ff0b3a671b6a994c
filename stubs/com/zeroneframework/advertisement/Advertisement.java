/*
 * Stand-in for the zeroneframework advertisement class, an ad service that is not rebuilt here:
 * the fragments only declare a field of this type.
 */
package com.zeroneframework.advertisement;

public class Advertisement {
}
