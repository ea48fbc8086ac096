// Stand-in for the marker class of a Gradle installation: Gradle takes the parent of the lib/ folder
// of the jar holding this class as its home. ProjectBuilder needs one; these machines have no Gradle install.
package org.gradle.internal.installation.beacon;

public class InstallationBeacon {
}
