/*
 * Plain stand-in for the RVS viewer SDK (no registry serves it): only the members this app
 * calls. See ui/ViewerInitHelper for what it does.
 */
package com.taltavik.rvs.viewer.constant;

public enum LoginError {
    NONE
}
