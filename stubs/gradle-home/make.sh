#!/usr/bin/env bash
# Lays out a stand-in Gradle home for ProjectBuilder (these machines have no Gradle install):
# <home>/lib holds the beacon jar, an empty plugins/ folder, one gradle-X-<version>.jar a module the
# gradle-api jar describes, and a name for every runtime jar those modules list. All of them link to
# the gradle-api jar: the classes themselves come from the class path.
# Usage: make.sh <home> <gradle-api jar> <gradle version>
set -eu
home=$1; api=$2; version=$3
lib=$home/lib
beacon=$lib/gradle-installation-beacon-$version.jar
[ -f "$beacon" ] && exit 0
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$lib/plugins" "$home/classes"
javac -d "$home/classes" "$here/org/gradle/internal/installation/beacon/InstallationBeacon.java"
for props in $(unzip -Z1 "$api" | grep -E '^gradle-[^/]*-classpath\.properties$'); do
  ln -sf "$api" "$lib/${props%-classpath.properties}-$version.jar"
  for jar in $(unzip -p "$api" "$props" | sed -n 's/^runtime=//p' | tr ',' ' '); do
    [ -e "$lib/$jar" ] || ln -s "$api" "$lib/$jar"
  done
done
jar cf "$beacon" -C "$home/classes" org
