/*
 * Subclass with no changes of its own, so it reacts to package updates exactly as
 * PackageUpdateObserver does.
 */
package com.rennotix.bytesinsight;

public class PackageUpdateObserverLegacy extends PackageUpdateObserver {

}
