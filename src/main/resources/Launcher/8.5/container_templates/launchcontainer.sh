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
# exit code 14 (the cache made, or a restart): the container starts again;
# SIGTERM or SIGINT is passed on to it as SIGTERM; it runs in the background, its stdin through fd 3 (& gives /dev/null)
trap 'sig=1; kill $pid 2>/dev/null' TERM INT
while :; do
"$SONIC_LAUNCHER_JRE" $PASSWORDPROPERTY -Dbradetec.home="$SONIC_HOME" -Dbradetec.mf.launcher.version="$SONIC_LAUNCHER_VERSION" -cp "$CONTAINER_CLASSPATH" com.bradetec.mf.framework.agent.ci.LaunchContainer "$@" <&3 3<&- &
pid=$!; sig=1
while [ "$sig" ]; do sig=; wait $pid; rc=$?; done
[ $rc -eq 14 ] || exit $rc
done 3<&0
