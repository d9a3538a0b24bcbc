#!/usr/bin/env bash
# Starts the app server stand-in (stubs/server) on 127.0.0.1:80, runs the given command, then
# stops the server again. The server's log goes to target/stub-server.log.
cd "$(dirname "$0")/.." || exit 1
mkdir -p target
java stubs/server/StubServer.java stubs/server/data.txt > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 1 100); do
	(exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break
	kill -0 $server 2>/dev/null || { cat target/stub-server.log; exit 1; }
	sleep 0.2
done
"$@"
