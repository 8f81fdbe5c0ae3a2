/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garderen.hpd.cache;

class MruEntry$1 {}
