#!/usr/bin/env bash
# Stand-in for the counter and hall displays (a device, not rebuilt here): a pseudo-terminal from
# socat, linked at the serial port name that the display library opens, whose far end is captured
# to a file. Every byte the library writes to the port is appended to the capture file.
#
#   stubs/display-standin.sh [PORT] [CAPTURE]     (defaults: /dev/ttyUSB0 /tmp/eqms-display.bin)
#
# The Java side finds the port when it is named in -Dgnu.io.rxtx.SerialPorts=PORT.
set -eu
port=${1:-/dev/ttyUSB0}
capture=${2:-/tmp/eqms-display.bin}
mkdir -p "$(dirname "$capture")"
: > "$capture"
[ -L "$port" ] && rm -f "$port"
nohup socat -u "PTY,link=$port,raw,echo=0,ignoreeof" "OPEN:$capture,creat,append" >/dev/null 2>&1 &
for i in $(seq 1 50); do [ -e "$port" ] && exit 0; sleep 0.1; done
echo "display stand-in did not come up at $port" >&2
exit 1
