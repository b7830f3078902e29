#!/bin/sh
# Starts the container in its working directory; its exit code is the container's.
@SONIC_HOME@
@WORKING_DIRECTORY@
@SONIC_LAUNCHER_JRE@
@SONIC_LAUNCHER_VERSION@
@CONTAINER_CLASSPATH@
cd "$WORKING_DIRECTORY" || exit 1
PASSWORDPROPERTY=
if [ -f ./set_encryption_pwd.sh ]; then . ./set_encryption_pwd.sh; fi
# exit code 14 (the cache made, or a restart): the container starts again
while :; do
"$SONIC_LAUNCHER_JRE" $PASSWORDPROPERTY -Dbradetec.home="$SONIC_HOME" -Dbradetec.mf.launcher.version="$SONIC_LAUNCHER_VERSION" -cp "$CONTAINER_CLASSPATH" com.bradetec.mf.framework.agent.ci.LaunchContainer "$@"
rc=$?; [ $rc -eq 14 ] || exit $rc
done
