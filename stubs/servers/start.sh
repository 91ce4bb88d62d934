#!/bin/sh
# Stand-in written for this project: starts, stops or reports the local stand-in servers (see README.md).
# Usage: stubs/servers/start.sh [start|stop|status]   Env: STUB_DIR, STUB_PROXY_PORT, STUB_OLLAMA_PORT, STUB_OPENAI_PORT
HERE=$(cd "$(dirname "$0")" && pwd)
STUB_DIR=${STUB_DIR:-$PWD/target/stubs}
export STUB_DIR
PID_FILE=$STUB_DIR/servers.pid

running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }

case "${1:-start}" in
start)
    if running; then
        echo "already running (pid $(cat "$PID_FILE"))"
    else
        mkdir -p "$STUB_DIR"
        rm -f "$STUB_DIR/jvm-options.txt"
        nohup python3 -B "$HERE/main.py" >>"$STUB_DIR/servers.log" 2>&1 </dev/null &
        echo $! >"$PID_FILE"
        i=0
        while [ ! -f "$STUB_DIR/jvm-options.txt" ]; do
            if ! running || [ $i -ge 100 ]; then
                echo "stand-in servers failed to start, see $STUB_DIR/servers.log" >&2
                tail -n 20 "$STUB_DIR/servers.log" >&2
                rm -f "$PID_FILE"
                exit 1
            fi
            i=$((i + 1))
            sleep 0.2
        done
        echo "started (pid $(cat "$PID_FILE")), log $STUB_DIR/servers.log"
    fi
    cat "$STUB_DIR/endpoints.txt"
    echo "JVM options (also in $STUB_DIR/jvm-options.txt):"
    cat "$STUB_DIR/jvm-options.txt"
    ;;
stop)
    if running; then
        pid=$(cat "$PID_FILE")
        kill "$pid"
        i=0
        while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do i=$((i + 1)); sleep 0.1; done
        echo "stopped (pid $pid)"
    else
        echo "not running"
    fi
    rm -f "$PID_FILE"
    ;;
status)
    if running; then echo "running (pid $(cat "$PID_FILE"))"; else echo "not running"; exit 1; fi
    ;;
*)
    echo "usage: $0 [start|stop|status]" >&2
    exit 2
    ;;
esac
