/*
 * Declares an empty public class with no fields or methods.
 */
package com.welnotra.atool;

public class DataBindingTriggerClass {
}
