#!/usr/bin/env bash
# Builds Security and runs its tests in every flavour: the whole suite in premium (the default), and in
# free and fet the test classes whose job depends on the flavour (named *FlavorTest).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B test
for flavor in free fet; do
    mvn -B test -Dflavor="$flavor" -Dtest='*FlavorTest' -Dsurefire.failIfNoSpecifiedTests=false
done
